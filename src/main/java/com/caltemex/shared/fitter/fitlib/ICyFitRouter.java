package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyPair;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CyTree;

import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

/** Interface for FPGA Routing algorithms and cores */
public interface ICyFitRouter {

    /** @return true iff a direct connection between two ports' bits can be made within the chip */
    public boolean canConnect(@NotNull CyFitChipPortBit port1, @NotNull CyFitChipPortBit port2);

    /**
     * Gets the set of all ports and bits which can connect to the given port / bit
     * @return if port represents an input, list of ports and bits it can drive, and the sourceID if it can be the
     * driving port of another port. If port represents an output, list of ports and bits which drive it
     */
    public Set<CyPair<CyFitChipPortBit, Integer>> getConnectivity(@NotNull CyFitChipPortBit port);

    /**
     * Route the netlist for the first time (full route)
     * @param netlist netlist to route
     * @return map of all routed nets to their paths in case of success, error otherwise.
     * Map is accepted as an immutable map, Tree is accepted as an immutable tree
     */
    public CyRsltOrErr<Map<CyFitChipNet, CyTree<ICyRoutingChipResource>>> route(
        @NotNull
        CyFitChipNetList netlist
    );

    /**
     * Route a netlist where some nets have already been previously routed. If the algorithm is not incremental, then
     * this can fall back to a full re-route.
     * @param netlist a preliminarily-routed netlist
     * @param previous previous routes of the netlist - Map is accepted as immutable map,
     * CyTree is accepted as immutable tree
     * @return map of all routed nets to their paths in case of success, error otherwise.
     * Map is accepted as an immutable map, Tree is accepted as an immutable tree
     */
    public CyRsltOrErr<Map<CyFitChipNet, CyTree<ICyRoutingChipResource>>> routeIncremental(
        @NotNull
        CyFitChipNetList netlist,
        @NotNull
        Map<CyFitChipNet, CyTree<ICyRoutingChipResource>> previous
    );

    /**
     * Return the highest hierarchical element of a given segment
     * @return The highest segment that comprises the given segment
     */
    public ICyRoutingChipResource getTopLevelSegment(ICyRoutingChipResource resource);

}
