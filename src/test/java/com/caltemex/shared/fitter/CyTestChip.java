package com.caltemex.shared.fitter;

import com.caltemex.shared.CyDirection;
import com.caltemex.shared.CyTree;
import com.caltemex.shared.fitter.fitlib.CyFitChip;
import com.caltemex.shared.fitter.fitlib.CyFitChipBlock;
import com.caltemex.shared.fitter.fitlib.CyFitChipLocation;
import com.caltemex.shared.fitter.fitlib.CyFitChipMux;
import com.caltemex.shared.fitter.fitlib.CyFitChipPort;
import com.caltemex.shared.fitter.fitlib.CyFitChipPortBit;
import com.caltemex.shared.fitter.fitlib.CyFitChipSwitch;
import com.caltemex.shared.fitter.fitlib.CyFitChipWire;
import com.caltemex.shared.fitter.fitlib.CyFitDesign;
import com.caltemex.shared.fitter.fitlib.CyFitDesignCell;
import com.caltemex.shared.fitter.fitlib.CyFitDesignSignal;
import com.caltemex.shared.fitter.fitlib.CyFitDesignTerm;
import com.caltemex.shared.fitter.fitlib.CyFitSignalType;
import com.caltemex.shared.fitter.fitlib.ICyRoutingChipResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Test helper that describes small chips and designs: leaf blocks "src[n]" with an output port
 * "o" and "dst[n]" with an input port "i", chip-level wires joined by physical switches and muxes.
 */
public final class CyTestChip
{
    private final Map<String, CyFitChipBlock> mBlocks = new LinkedHashMap<>();
    private final Map<String, CyFitChipWire> mWires = new LinkedHashMap<>();
    private final List<CyFitChipSwitch> mSwitches = new ArrayList<>();
    private final List<CyFitChipMux> mMuxes = new ArrayList<>();
    private final Map<CyFitChipWire, Collection<CyFitChipPortBit>> mConnections = new HashMap<>();
    private final Map<CyFitChipBlock, Collection<CyFitChipBlock>> mDependencies = new HashMap<>();

    public static CyFitChipPort port(String type)
    {
        final boolean out = type.equals("src");
        return new CyFitChipPort(out ? "o" : "i", null, 1, CyFitSignalType.DIGITAL,
            out ? CyDirection.OUTPUT : CyDirection.INPUT, true);
    }

    /** Adds a leaf block with its port, and a wire named after it that the port connects to. */
    public CyTestChip block(String type, int inst)
    {
        final CyFitChipPort port = port(type);
        final CyFitChipBlock block = new CyFitChipBlock(new CyFitChipLocation(type, inst), type + inst, type + inst,
            Map.of(port.getName(), port), List.of(), List.of(), List.of(), List.of(), Map.of());
        mBlocks.put(block.getId(), block);
        mConnections.put(wire("w" + type + inst), List.of(new CyFitChipPortBit(block.getLocation(), port, 0)));
        return this;
    }

    public CyTestChip add(CyFitChipBlock block)
    {
        mBlocks.put(block.getId(), block);
        return this;
    }

    public CyTestChip depends(String block, String dependency)
    {
        mDependencies.put(mBlocks.get(block), List.of(mBlocks.get(dependency)));
        return this;
    }

    public CyFitChipWire wire(String name)
    {
        return mWires.computeIfAbsent(name, n -> new CyFitChipWire(n, "chip"));
    }

    public CyTestChip sw(String name, String wire1, String wire2)
    {
        mSwitches.add(new CyFitChipSwitch(name, "chip", true, wire(wire1), wire(wire2)));
        return this;
    }

    public CyTestChip mux(String name, int capacity, boolean directed, List<String> inputs, List<String> outputs)
    {
        mMuxes.add(new CyFitChipMux(name, "chip", capacity, directed, true,
            inputs.stream().map(this::wire).collect(Collectors.toList()),
            outputs.stream().map(this::wire).collect(Collectors.toList())));
        return this;
    }

    public CyFitChip build()
    {
        return new CyFitChip("chip", mBlocks.values(), mMuxes, mSwitches, mWires.values(), mConnections, mDependencies);
    }

    /**
     * The chip most tests share: net src0 to dst0 may pass the shared wire s (cheap) or w2 and w3
     * (dear); src1 to dst1 and src2 to dst2 can only pass s; dst3 is reached by nothing.
     */
    public static CyFitChip shared()
    {
        return new CyTestChip().block("src", 0).block("src", 1).block("src", 2)
            .block("dst", 0).block("dst", 1).block("dst", 2).block("dst", 3)
            .sw("sw1", "wsrc0", "s").sw("sw2", "s", "wdst0")
            .sw("sw3", "wsrc0", "w2").sw("sw5", "w2", "w3").sw("sw4", "w3", "wdst0")
            .sw("swb1", "wsrc1", "s").sw("swb2", "s", "wdst1")
            .sw("swc1", "wsrc2", "s").sw("swc2", "s", "wdst2")
            .build();
    }

    /**
     * A logical design with one cell per block named in the signals ("src0" of type "src" and so
     * on) and one signal per entry, from the output of the key's cell to the input of the value's.
     */
    public static CyFitDesign.Logical design(Map<String, String> signals)
    {
        final CyFitDesign.Logical design = new CyFitDesign.Logical();
        final Map<String, CyFitDesignTerm> terms = new HashMap<>();
        for (Map.Entry<String, String> signal : signals.entrySet())
        {
            final CyFitDesignTerm source = terms.computeIfAbsent(signal.getKey(), n -> cell(design, n));
            final CyFitDesignTerm target = terms.computeIfAbsent(signal.getValue(), n -> cell(design, n));
            design.addSignal(new CyFitDesignSignal(signal.getKey() + "_" + signal.getValue(), source, 0, target, 0));
        }
        return design;
    }

    private static CyFitDesignTerm cell(CyFitDesign design, String name)
    {
        final String type = name.substring(0, 3);
        final CyFitChipPort port = port(type);
        final CyFitDesignTerm term = new CyFitDesignTerm(port.getName(), 1, port.getType(), port.getDirection());
        design.addCell(new CyFitDesignCell(name, type, List.of(term), Map.of()));
        return term;
    }

    /** Each cell "src0" is placed at "src[0]". */
    public static Map<String, CyFitChipLocation> locations(CyFitDesign design)
    {
        final Map<String, CyFitChipLocation> locations = new HashMap<>();
        for (CyFitDesignCell cell : design.getCells())
        {
            locations.put(cell.getName(),
                new CyFitChipLocation(cell.getType(), Integer.parseInt(cell.getName().substring(3))));
        }
        return locations;
    }

    /** The names of the resources on a route. */
    public static Set<String> resourceNames(CyTree<ICyRoutingChipResource> route)
    {
        final Set<String> names = new HashSet<>();
        route.forEach(node -> names.add(node.getData().getName()));
        return names;
    }
}
