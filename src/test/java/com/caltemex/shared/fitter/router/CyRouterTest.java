/*
 * Tests the router that joins a source port bit to target port bits through chip resources such as
 * wires, switches and muxes. Helpers build one-target nets and wrap each net in its own group to
 * form a netlist. The cases cover a target bit built outside the chip, a bit with no wire, picking
 * the cheaper of two paths into a mux, congestion settled by wire history, connectivity queries,
 * and rerouting from an earlier result. Most tests use the shared test chip; two build their own
 * with CyTestChip.
 */
package com.caltemex.shared.fitter.router;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltemex.shared.CyDirection;
import com.caltemex.shared.CyPair;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CyTree;
import com.caltemex.shared.fitter.CyTestChip;
import com.caltemex.shared.fitter.fitlib.CyFitChip;
import com.caltemex.shared.fitter.fitlib.CyFitChipBlock;
import com.caltemex.shared.fitter.fitlib.CyFitChipLocation;
import com.caltemex.shared.fitter.fitlib.CyFitChipNet;
import com.caltemex.shared.fitter.fitlib.CyFitChipNetGroup;
import com.caltemex.shared.fitter.fitlib.CyFitChipNetList;
import com.caltemex.shared.fitter.fitlib.CyFitChipPort;
import com.caltemex.shared.fitter.fitlib.CyFitChipPortBit;
import com.caltemex.shared.fitter.fitlib.CyFitChipSwitch;
import com.caltemex.shared.fitter.fitlib.CyFitChipWire;
import com.caltemex.shared.fitter.fitlib.CyFitSignalType;
import com.caltemex.shared.fitter.fitlib.ICyRoutingChipResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CyRouterTest
{
    /**
     * Unwraps the parse result unchecked, so a bad name fails the test at the call instead of
     * returning null.
     */
    private static CyFitChipPortBit bit(CyFitChip chip, String text)
    {
        return CyFitChipPortBit.parse(chip, text).getValue();
    }

    /**
     * A net with one target and the last two lists empty, the smallest net the router accepts
     * here.
     */
    private static CyFitChipNet net(String name, CyFitChipPortBit source, CyFitChipPortBit target)
    {
        return new CyFitChipNet(name, source, List.of(target), List.of(), List.of());
    }

    /**
     * One group per net, in the order given, so the netlist keeps the caller's net order.
     */
    private static CyFitChipNetList netlist(CyFitChipNet... nets)
    {
        final List<CyFitChipNetGroup> groups = new ArrayList<>();
        for (CyFitChipNet net : nets)
        {
            groups.add(new CyFitChipNetGroup(net));
        }
        return new CyFitChipNetList(groups);
    }

    @Test
    void aNetReachesABitBuiltFromAnIdenticalPort()
    {
        final CyFitChip chip = CyTestChip.shared();
        // The copy takes its port from CyTestChip.port instead of from the chip, so it is a
        // distinct object with the same values.
        final CyFitChipPortBit copy = new CyFitChipPortBit(new CyFitChipLocation("dst", 0), CyTestChip.port("dst"), 0);
        final CyFitChipPortBit real = bit(chip, "dst[0].i[0]");
        assertEquals(real, copy);
        // Equal hash codes are checked as well as equality, since a hash-keyed lookup would miss
        // an equal bit whose hash differs.
        assertEquals(real.hashCode(), copy.hashCode());
        final CyRsltOrErr<Map<CyFitChipNet, CyTree<ICyRoutingChipResource>>> routes =
            new CyRouter(chip).route(netlist(net("copy", bit(chip, "src[0].o[0]"), copy)));
        // The result's text is the failure message, so any routing error shows in the report.
        assertTrue(routes.isOk(), routes.toString());
    }

    @Test
    void aPortBitWithoutAWireOfItsNameInsideTheBlockStaysUnconnected()
    {
        // Only bit 0 of the two-bit input p of hub[0] meets a wire of its name inside the block.
        final CyFitChipPort port = new CyFitChipPort("p", null, 2, CyFitSignalType.DIGITAL, CyDirection.INPUT, true);
        final CyFitChipWire inner = new CyFitChipWire("p[0]", "hub"), other = new CyFitChipWire("x", "hub");
        final CyFitChipBlock hub = new CyFitChipBlock(new CyFitChipLocation("hub", 0), "hub0", "hub0", Map.of("p", port),
            List.of(), List.of(), List.of(new CyFitChipSwitch("s", "hub", true, inner, other)), List.of(inner, other), Map.of());
        final CyFitChip chip = new CyTestChip().block("src", 0).add(hub).build();
        // Bit 1 has no wire named p[1], so it reaches nothing, even with src[0] on the chip and
        // bit 0 wired to x.
        assertTrue(new CyRouter(chip).getConnectivity(bit(chip, "hub[0].p[1]")).isEmpty());
    }

    @Test
    void theCheaperRouteIsReturnedWhenAnUndirectedMuxIsReachedTwiceFromOneSide()
    {
        // src0 reaches the mux input side by sw1 and w1 (cost 51) or by sw2, w2a, sw3 and w2b (102).
        final CyFitChip chip = new CyTestChip().block("src", 0).block("dst", 0)
            .sw("sw1", "wsrc0", "w1").sw("sw2", "wsrc0", "w2a").sw("sw3", "w2a", "w2b")
            .mux("m", 1, false, List.of("w1", "w2b"), List.of("wout"))
            .sw("sw4", "wout", "wdst0").build();
        final CyRsltOrErr<Map<CyFitChipNet, CyTree<ICyRoutingChipResource>>> routes =
            new CyRouter(chip).route(netlist(net("n", bit(chip, "src[0].o[0]"), bit(chip, "dst[0].i[0]"))));
        // sw2, w2a, sw3 and w2b are missing, so the 51-cost arrival at the mux was kept over the
        // 102-cost one; names are compared as a set, so the tree's order is not checked.
        assertEquals(Set.of("src[0].o[0]", "wsrc0", "sw1", "w1", "m", "wout", "sw4", "wdst0", "dst[0].i[0]"),
            CyTestChip.resourceNames(routes.getValue().values().iterator().next()));
    }

    @Test
    void historyOfOverusedWiresResolvesCongestion()
    {
        final CyFitChip chip = CyTestChip.shared();
        // Net b is listed first, so it claims its path before a is routed.
        final CyFitChipNetList nets = netlist(net("b", bit(chip, "src[1].o[0]"), bit(chip, "dst[1].i[0]")),
            net("a", bit(chip, "src[0].o[0]"), bit(chip, "dst[0].i[0]")));
        // With no usage factor only the history of overused wires can steer net a away from s.
        assertTrue(new CyRouter(chip, 1000, 0, 1.1, 4).route(nets).isOk());
        // The two routers differ only in their first argument; at 1000 routing succeeds, at 0
        // route returns an error result instead of throwing.
        final CyRsltOrErr<Map<CyFitChipNet, CyTree<ICyRoutingChipResource>>> noHistory =
            new CyRouter(chip, 0, 0, 1.1, 4).route(nets);
        // The message is checked by prefix only, since the rest names the nets in conflict.
        assertTrue(noHistory.getError().getMessage().startsWith("Resource overuse between nets"), noHistory.toString());
    }

    @Test
    void connectivityQueriesAndIncrementalRoutes()
    {
        final CyFitChip chip = CyTestChip.shared();
        final CyRouter router = new CyRouter(chip);
        final CyFitChipPortBit src0 = bit(chip, "src[0].o[0]");
        // src[0] reaches dst[0] to dst[2] but not dst[3], and never another source's output.
        assertTrue(router.canConnect(src0, bit(chip, "dst[2].i[0]")));
        assertFalse(router.canConnect(src0, bit(chip, "dst[3].i[0]")));
        assertFalse(router.canConnect(src0, bit(chip, "src[1].o[0]")));

        // Every reached bit comes paired with the same value 2, and dst[3] is absent from the set.
        final Set<CyPair<CyFitChipPortBit, Integer>> reached = router.getConnectivity(src0);
        assertEquals(Set.of(new CyPair<>(bit(chip, "dst[0].i[0]"), 2), new CyPair<>(bit(chip, "dst[1].i[0]"), 2),
            new CyPair<>(bit(chip, "dst[2].i[0]"), 2)), reached);
        // Asked from a target, the same call lists the sources that reach it: all three src
        // outputs for dst[2].
        assertEquals(Set.of(new CyPair<>(src0, 2), new CyPair<>(bit(chip, "src[1].o[0]"), 2),
            new CyPair<>(bit(chip, "src[2].o[0]"), 2)), router.getConnectivity(bit(chip, "dst[2].i[0]")));

        // A port bit's top-level segment is the chip wire it joins, here wsrc0, found by name.
        assertSame(chip.getWires().stream().filter(w -> w.getName().equals("wsrc0")).findFirst().get(),
            router.getTopLevelSegment(src0));
        final ICyRoutingChipResource sw1 = chip.getSwitches().iterator().next();
        // For a switch the top-level segment is the switch itself; the test takes whichever switch
        // iteration yields first.
        assertSame(sw1, router.getTopLevelSegment(sw1));

        final CyFitChipNetList nets = netlist(net("a", src0, bit(chip, "dst[0].i[0]")));
        final Map<CyFitChipNet, CyTree<ICyRoutingChipResource>> first = router.route(nets).getValue();
        // routeIncremental gets the earlier map as its start, and with the same nets yields the
        // same keys and the same resources.
        final Map<CyFitChipNet, CyTree<ICyRoutingChipResource>> again = router.routeIncremental(nets, first).getValue();
        assertEquals(first.keySet(), again.keySet());
        assertEquals(CyTestChip.resourceNames(first.values().iterator().next()), CyTestChip.resourceNames(again.values().iterator().next()));
        // The path crosses s, the resource the congestion test steers net a away from.
        assertEquals(Set.of("src[0].o[0]", "wsrc0", "sw1", "s", "sw2", "wdst0", "dst[0].i[0]"),
            CyTestChip.resourceNames(again.values().iterator().next()));
    }
}
