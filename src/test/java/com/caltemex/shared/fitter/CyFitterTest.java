/*
 * Drives the fitter stages on the small chips from CyTestChip. The mapper turns a logical design
 * into a physical one, and the placer binds each cell to a chip block by location.
 * CyFitChipNetList then collects the placed signals into nets, and CyRouter finds each net a tree
 * of chip resources. The fit helper joins the stages in that order and returns the router's
 * result; resourcesByNet reduces routes to resource names for comparison. The last test checks the
 * fit logger's file output under the CY_TRACE_FITTER property.
 */
package com.caltemex.shared.fitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedState;
import com.caltemex.shared.CyTree;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.fitter.fitlib.CyFitChip;
import com.caltemex.shared.fitter.fitlib.CyFitChipBlock;
import com.caltemex.shared.fitter.fitlib.CyFitChipLocation;
import com.caltemex.shared.fitter.fitlib.CyFitChipNet;
import com.caltemex.shared.fitter.fitlib.CyFitChipNetList;
import com.caltemex.shared.fitter.fitlib.CyFitDesign;
import com.caltemex.shared.fitter.fitlib.CyFitDesignCell;
import com.caltemex.shared.fitter.fitlib.ICyRoutingChipResource;
import com.caltemex.shared.fitter.router.CyRouter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CyFitterTest
{
    /** Maps, places, builds the netlist and routes, as a calling program joins the fitter. */
    static CyRsltOrErr<Map<CyFitChipNet, CyTree<ICyRoutingChipResource>>> fit(CyRouter router, CyFitChip chip,
        Map<String, String> signals)
    {
        final CyFitDesign.Physical physical = new CyFitBasicMapper().map(CyTestChip.design(signals)).getValue();
        final Map<CyFitDesignCell, CyFitChipBlock> placements =
            new CyFitBasicPlacer(chip).place(physical, CyTestChip.locations(physical)).getValue();
        return router.route(CyFitChipNetList.create(physical, placements));
    }

    static Map<String, Set<String>> resourcesByNet(Map<CyFitChipNet, CyTree<ICyRoutingChipResource>> routes)
    {
        final Map<String, Set<String>> names = new HashMap<>();
        // Keyed by net name so expectations can be written as plain strings.
        routes.forEach((net, tree) -> names.put(net.getName(), CyTestChip.resourceNames(tree)));
        return names;
    }

    @Test
    void mapperCopiesAValidDesignAndJoinsTheErrorsOfAnInvalidOne()
    {
        final CyFitDesign.Logical logical = CyTestChip.design(Map.of("src0", "dst0", "src1", "dst1"));
        final CyFitDesign.Physical physical = new CyFitBasicMapper().map(logical).getValue();
        // Two signals between four distinct cells give 4 cells and 2 signals.
        assertEquals(4, physical.getCells().size());
        assertEquals(2, physical.getSignals().size());
        final CyFitDesignCell logicalCell = logical.getCells().iterator().next();
        final CyFitDesignCell copy = physical.getCells().stream()
            .filter(c -> c.getName().equals(logicalCell.getName())).findFirst().get();
        // The physical cell gets its own terminal objects but keeps the logical cell's type.
        assertNotSame(logicalCell.getTerminals().iterator().next(), copy.getTerminals().iterator().next());
        assertEquals(logicalCell.getType(), copy.getType());

        // This signal runs from dst0's input to src0's output, so both of its ends are wrong.
        final CyFitDesign.Logical backwards = CyTestChip.design(Map.of("dst0", "src0"));
        final CyRsltOrErr<CyFitDesign.Physical> failed = new CyFitBasicMapper().map(backwards);
        // Both end errors are joined into one message, with the source error first.
        assertTrue(failed.getError().getMessage().startsWith("Signal 'dst0_src0' has an output for its source 'i'"));
        assertTrue(failed.getError().getMessage().contains("Signal 'dst0_src0' has an input for its target 'o'"));
    }

    @Test
    void placerPutsCellsOnTheirLocationsAndReportsOnesThatDoNotFit()
    {
        final CyFitChip chip = CyTestChip.shared();
        final CyFitDesign.Physical physical = new CyFitBasicMapper().map(CyTestChip.design(Map.of("src0", "dst2"))).getValue();
        final Map<String, CyFitChipLocation> locations = CyTestChip.locations(physical);
        final CyFitBasicPlacer placer = new CyFitBasicPlacer(chip);
        final Map<CyFitDesignCell, CyFitChipBlock> placed = placer.place(physical, locations).getValue();
        assertEquals(2, placed.size());
        // Every placed block sits at the location requested for its cell.
        placed.forEach((cell, block) -> assertEquals(locations.get(cell.getName()), block.getLocation()));

        // A mutable copy, because the next steps replace and remove entries.
        final Map<String, CyFitChipLocation> swapped = new HashMap<>(Map.of(
            "src0", new CyFitChipLocation("dst", 2), "dst2", new CyFitChipLocation("dst", 2)));
        // src0 is asked onto block dst[2], whose type differs from the cell's.
        final CyErr wrongType = placer.place(physical, swapped).getError();
        assertEquals("Cell 'src0' is of type 'src' while the block at location 'dst[2]' is 'dst'", wrongType.getMessage());
        // A parsed location that names no block on the chip is reported by its text.
        swapped.put("src0", CyFitChipLocation.parse("zz[9].src[0]").getValue());
        assertEquals("No block for 'zz[9].src[0]'", placer.place(physical, swapped).getError().getMessage());
        swapped.remove("src0");
        // A cell with no location entry is reported by name.
        assertEquals("No location set for 'src0'", placer.place(physical, swapped).getError().getMessage());
    }

    @Test
    void netListLeavesOutSignalsWithAnUnplacedTerminal()
    {
        final CyFitDesign.Physical physical =
            new CyFitBasicMapper().map(CyTestChip.design(Map.of("src0", "dst0", "src1", "dst1"))).getValue();
        final Map<CyFitDesignCell, CyFitChipBlock> placements = new HashMap<>(
            new CyFitBasicPlacer(CyTestChip.shared()).place(physical, CyTestChip.locations(physical)).getValue());
        // Dropping dst1's placement leaves signal src1_dst1 with an unplaced end.
        placements.keySet().removeIf(cell -> cell.getName().equals("dst1"));
        final CyFitChipNetList nets = CyFitChipNetList.create(physical, placements);
        assertEquals(1, nets.Nets.size());
        // Only src0_dst0 remains: the outer Nets holds one group, and that group's own Nets holds
        // the net.
        assertEquals("src0_dst0", nets.Nets.iterator().next().Nets.iterator().next().getName());
    }

    @Test
    void twoNetsCompetingForOneWireAreBothRouted()
    {
        final CyFitChip chip = CyTestChip.shared();
        final CyRsltOrErr<Map<CyFitChipNet, CyTree<ICyRoutingChipResource>>> routes =
            fit(new CyRouter(chip), chip, Map.of("src0", "dst0", "src1", "dst1"));
        assertTrue(routes.isOk(), routes.toString());
        final Map<String, Set<String>> used = resourcesByNet(routes.getValue());
        // Only s links src1 to dst1, so src0_dst0 gives up the shared wire and takes the path
        // through sw3, w2, sw5, w3 and sw4.
        assertEquals(Set.of("src[0].o[0]", "wsrc0", "sw3", "w2", "sw5", "w3", "sw4", "wdst0", "dst[0].i[0]"),
            used.get("src0_dst0"));
        assertEquals(Set.of("src[1].o[0]", "wsrc1", "swb1", "s", "swb2", "wdst1", "dst[1].i[0]"), used.get("src1_dst1"));
    }

    @Test
    void unroutableNetsAndImpossibleCapacitiesAreReported()
    {
        final CyFitChip chip = CyTestChip.shared();
        // The three factors keep their defaults, and the last argument is 10.
        final CyRouter router = new CyRouter(chip, CyRouter.DEF_HISTORY_FACTOR, CyRouter.DEF_USE_FACTOR_INIT,
            CyRouter.DEF_USE_FACTOR_MULT, 10);
        // No switch reaches wdst3, so routing fails with the net named.
        assertEquals("No route exists for net: src0_dst3",
            fit(router, chip, Map.of("src0", "dst3")).getError().getMessage());
        // src1_dst1 and src2_dst2 both must pass s with no other path, so the error lists the
        // overusing nets, shown by their source pins.
        final String overuse = fit(router, chip, Map.of("src1", "dst1", "src2", "dst2")).getError().getMessage();
        assertTrue(overuse.startsWith("Resource overuse between nets: '"), overuse);
        assertTrue(overuse.contains("src[1].o[0]") && overuse.contains("src[2].o[0]"), overuse);
    }

    @Test
    void fitLoggerWritesStartPhasesAndEnd() throws Exception
    {
        // The property is set before the shared state is created and is cleared in finally, so
        // later tests run without it.
        System.setProperty("CY_TRACE_FITTER", "INFO");
        try (CySharedState state = CySharedState.create())
        {
            // The fitter writes its own file in the logger's log directory.
            final Path log = ICyLogger.getLogFilePath().resolve("cyfitter.log");
            try (CyFitLogger logger = new CyFitLogger(false))
            {
                logger.logStart();
                // logPhase returns the supplier's result unchanged and logs the phase start and
                // its outcome.
                assertEquals(3, logger.logPhase("map", () -> new CyRsltOrErr<>(3)).getValue());
                assertTrue(logger.logPhase("place", () -> new CyRsltOrErr<Integer>(new CyErr("no room"))).isNotOk());
                // At INFO level this DEBUG line is not written.
                logger.log(ICyLogger.Level.DEBUG, "dropped");
                logger.logEnd(new CyErr("place failed"));
            }
            final String text = Files.readString(log);
            assertTrue(text.contains("INFO: Fitter run started at "));
            assertTrue(text.contains("INFO: Fitter phase map started at "));
            assertTrue(text.contains("INFO: Fitter phase map succeeded at "));
            // A failed phase logs its end time followed by the error text.
            assertTrue(text.matches("(?s).*INFO: Fitter phase place failed at [^\\n]*\\. no room.*"), text);
            assertTrue(text.matches("(?s).*INFO: Fitter run failed at [^\\n]*\\. place failed.*"), text);
            assertFalse(text.contains("dropped"));
            // The start and end lines also reach the default log file.
            final String defaultLog = Files.readString(ICyLogger.getLogFilePath().resolve(ICyLogger.DEFAULT_LOG_FILE_NAME));
            assertTrue(defaultLog.contains("Fitter run started at ") && defaultLog.contains("Fitter run failed at "));
            // Deleting the file keeps later runs from matching this run's lines.
            Files.delete(log);
        }
        finally
        {
            System.clearProperty("CY_TRACE_FITTER");
        }
    }
}
