/*
 * Builds a four-block chip description and a three-cell design, then maps the design, places each
 * cell on a fixed location, turns the result into a netlist and routes it, printing the chip, the
 * placements and the routes. The static wire and connection maps are filled while blocks, switches
 * and muxes are built, so they must be complete before the chip is created from them. Each stage
 * returns a result that is checked before the next stage, and a failure prints its message and
 * ends the run. The shared state opened around the run is closed on every exit path, early returns
 * included.
 */
import com.caltemex.shared.CyDirection;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedState;
import com.caltemex.shared.CyTree;
import com.caltemex.shared.fitter.CyFitBasicMapper;
import com.caltemex.shared.fitter.CyFitBasicPlacer;
import com.caltemex.shared.fitter.fitlib.CyFitChip;
import com.caltemex.shared.fitter.fitlib.CyFitChipBlock;
import com.caltemex.shared.fitter.fitlib.CyFitChipLocation;
import com.caltemex.shared.fitter.fitlib.CyFitChipMux;
import com.caltemex.shared.fitter.fitlib.CyFitChipNet;
import com.caltemex.shared.fitter.fitlib.CyFitChipNetList;
import com.caltemex.shared.fitter.fitlib.CyFitChipPort;
import com.caltemex.shared.fitter.fitlib.CyFitChipPortBit;
import com.caltemex.shared.fitter.fitlib.CyFitChipPrinter;
import com.caltemex.shared.fitter.fitlib.CyFitChipSwitch;
import com.caltemex.shared.fitter.fitlib.CyFitChipWire;
import com.caltemex.shared.fitter.fitlib.CyFitDesign;
import com.caltemex.shared.fitter.fitlib.CyFitDesignCell;
import com.caltemex.shared.fitter.fitlib.CyFitDesignSignal;
import com.caltemex.shared.fitter.fitlib.CyFitDesignTerm;
import com.caltemex.shared.fitter.fitlib.CyFitSignalType;
import com.caltemex.shared.fitter.fitlib.ICyRoutingChipResource;
import com.caltemex.shared.fitter.router.CyRouter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fits a small design on a small chip: an oscillator drives a filter, which drives an LED.
 * Run it with: mvn -B -q compile exec:exec
 */
public class Example
{
    /**
     * Wires by name; every component that names the same wire gets the same object, and that
     * shared object is what joins a switch or mux to a block port.
     */
    private static final Map<String, CyFitChipWire> WIRES = new HashMap<>();
    /**
     * Each block port's wire, mapped to the single port bit it reaches; this map is passed to the
     * chip as its connection table.
     */
    private static final Map<CyFitChipWire, Collection<CyFitChipPortBit>> CONNECTIONS = new HashMap<>();

    private static CyFitChipWire wire(String name)
    {
        // Creates a wire on the first use of a name and returns the cached one afterwards, so
        // block filter 0 and switch sw_led0 both reach the same filter0_o wire.
        return WIRES.computeIfAbsent(name, n -> new CyFitChipWire(n, "chip"));
    }

    private static CyFitChipPort port(String name, CyDirection direction)
    {
        // Every port built here is one bit wide and digital.
        return new CyFitChipPort(name, null, 1, CyFitSignalType.DIGITAL, direction, true);
    }

    /** A block whose ports each connect to the chip wire named after the block and the port. */
    private static CyFitChipBlock block(String type, int instance, CyFitChipPort... ports)
    {
        final Map<String, CyFitChipPort> portMap = new HashMap<>();
        final CyFitChipLocation location = new CyFitChipLocation(type, instance);
        // Each port gets its own wire, named from the type, the instance, an underscore and the
        // port name, so filter 0 yields filter0_i and filter0_o.
        for (CyFitChipPort port : ports)
        {
            portMap.put(port.getName(), port);
            CONNECTIONS.put(wire(type + instance + "_" + port.getName()), List.of(new CyFitChipPortBit(location, port, 0)));
        }
        // Both name strings are type plus instance, such as led1, and the remaining collections
        // are passed empty.
        return new CyFitChipBlock(location, type + instance, type + instance, portMap, List.of(), List.of(), List.of(),
            List.of(), Map.of());
    }

    private static CyFitDesignTerm term(String name, CyDirection direction)
    {
        return new CyFitDesignTerm(name, 1, CyFitSignalType.DIGITAL, direction);
    }

    public static void main(String[] args) throws Exception
    {
        try (CySharedState state = CySharedState.create())
        {
            // The chip: an oscillator, a filter and two LEDs, a bus, a switch and a mux.
            final List<CyFitChipBlock> blocks = List.of(
                block("osc", 0, port("o", CyDirection.OUTPUT)),
                block("filter", 0, port("i", CyDirection.INPUT), port("o", CyDirection.OUTPUT)),
                block("led", 0, port("i", CyDirection.INPUT)),
                block("led", 1, port("i", CyDirection.INPUT)));
            // Among these wires, the oscillator output reaches the filter input only through
            // sw_osc onto bus and then mux_in, and the filter output reaches each LED input
            // through its own switch.
            final List<CyFitChipSwitch> switches = List.of(
                new CyFitChipSwitch("sw_osc", "chip", true, wire("osc0_o"), wire("bus")),
                new CyFitChipSwitch("sw_led0", "chip", true, wire("filter0_o"), wire("led0_i")),
                new CyFitChipSwitch("sw_led1", "chip", true, wire("filter0_o"), wire("led1_i")));
            final List<CyFitChipMux> muxes = List.of(new CyFitChipMux("mux_in", "chip", 1, true, true,
                List.of(wire("bus")), List.of(wire("filter0_i"))));
            // The wire list is a copy taken now, so every wire must already exist through wire()
            // by this point, including bus, which only the switches and the mux name.
            final CyFitChip chip = new CyFitChip("chip", blocks, muxes, switches, new ArrayList<>(WIRES.values()),
                CONNECTIONS, Map.of());
            CyFitChipPrinter.printChip(System.out, chip);

            // The logical design: three cells and two signals.
            final CyFitDesign.Logical design = new CyFitDesign.Logical();
            // Each cell gets its own term objects even where names repeat, as with o for both the
            // oscillator and the filter output; the signals below refer to these objects, not to
            // names.
            final CyFitDesignTerm oscOut = term("o", CyDirection.OUTPUT);
            final CyFitDesignTerm filterIn = term("i", CyDirection.INPUT);
            final CyFitDesignTerm filterOut = term("o", CyDirection.OUTPUT);
            final CyFitDesignTerm ledIn = term("i", CyDirection.INPUT);
            design.addCell(new CyFitDesignCell("clock", "osc", List.of(oscOut), Map.of()));
            design.addCell(new CyFitDesignCell("smooth", "filter", List.of(filterIn, filterOut), Map.of()));
            design.addCell(new CyFitDesignCell("status", "led", List.of(ledIn), Map.of()));
            // Each signal joins bit 0 of a driving output term to bit 0 of an input term.
            design.addSignal(new CyFitDesignSignal("clk", oscOut, 0, filterIn, 0));
            design.addSignal(new CyFitDesignSignal("blink", filterOut, 0, ledIn, 0));

            // Map, place on the given locations, build the netlist and route it.
            final CyRsltOrErr<CyFitDesign.Physical> physical = new CyFitBasicMapper().map(design);
            // Cell names map to chip locations; status goes to led instance 1, so the only chip
            // link for blink is sw_led1 and led0 is left unused.
            final Map<String, CyFitChipLocation> locations = Map.of(
                "clock", new CyFitChipLocation("osc", 0),
                "smooth", new CyFitChipLocation("filter", 0),
                "status", new CyFitChipLocation("led", 1));
            if (physical.isNotOk())
            {
                System.out.println("Mapping failed: " + physical.getError().getMessage());
                return;
            }
            final CyRsltOrErr<Map<CyFitDesignCell, CyFitChipBlock>> placements =
                new CyFitBasicPlacer(chip).place(physical.getValue(), locations);
            if (placements.isNotOk())
            {
                System.out.println("Placement failed: " + placements.getError().getMessage());
                return;
            }
            placements.getValue().forEach((cell, block) ->
                System.out.println("Placed " + cell.getName() + " at " + block.getLocation()));

            // The netlist is built from the mapped design together with the placement map, which
            // is why both results are checked first.
            final CyFitChipNetList nets = CyFitChipNetList.create(physical.getValue(), placements.getValue());
            final CyRsltOrErr<Map<CyFitChipNet, CyTree<ICyRoutingChipResource>>> routes = new CyRouter(chip).route(nets);
            if (routes.isNotOk())
            {
                System.out.println("Routing failed: " + routes.getError().getMessage());
                return;
            }
            for (Map.Entry<CyFitChipNet, CyTree<ICyRoutingChipResource>> route : routes.getValue().entrySet())
            {
                final List<String> path = new ArrayList<>();
                // The route tree is walked depth first, parent before children, so a branching
                // route would list its branches one after another rather than as a single path.
                route.getValue().forEach(node -> path.add(node.getData().getName()));
                System.out.println("Net " + route.getKey().getName() + ": " + String.join(" -> ", path));
            }
        }
    }
}
