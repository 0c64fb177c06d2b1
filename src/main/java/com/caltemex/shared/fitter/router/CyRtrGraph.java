package com.caltemex.shared.fitter.router;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyDirection;
import com.caltemex.shared.CyDisjointSet;
import com.caltemex.shared.CyPair;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CyTree;
import com.caltemex.shared.ICyGraph;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.fitter.fitlib.CyFitChip;
import com.caltemex.shared.fitter.fitlib.CyFitChipBlock;
import com.caltemex.shared.fitter.fitlib.CyFitChipLocation;
import com.caltemex.shared.fitter.fitlib.CyFitChipMux;
import com.caltemex.shared.fitter.fitlib.CyFitChipPort;
import com.caltemex.shared.fitter.fitlib.CyFitChipPortBit;
import com.caltemex.shared.fitter.fitlib.CyFitChipSwitch;
import com.caltemex.shared.fitter.fitlib.CyFitChipWire;
import com.caltemex.shared.fitter.fitlib.ICyRoutingChipResource;
import com.caltemex.shared.utils.CyCollectionUtils;
import com.caltemex.shared.utils.CyStringUtils;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.validation.constraints.NotNull;

/**
 *
 * The Routing Resource Graph. Used in analog routing for finding connections between pins. The
 * graph contains every element of the Routing Resource Graph, {W, P, M, S} - the set of wires,
 * ports, muxes, and switches.
 *
 */
public class CyRtrGraph implements ICyGraph<CyRtrNode, CyRtrEdge> {

    /**
     * Kind prefixes keep node names distinct when elements share a name, e.g. "w:top.x" and
     * "p:top.x". The port-to-wire lookup rebuilds names with the wire prefix.
     */
    @CyConst
    private static final String PREFIX_NAME_WIRE = CySharedResources.verbatim("w:");

    @CyConst
    private static final String PREFIX_NAME_PORT = CySharedResources.verbatim("p:");

    @CyConst
    private static final String PREFIX_NAME_MUX = CySharedResources.verbatim("m:");

    @CyConst
    private static final String PREFIX_NAME_SWITCH = CySharedResources.verbatim("s:");

    @CyConst
    private static final String NAME_MUX_INPUT_BASE = CySharedResources.verbatim("in_");

    @CyConst
    private static final String NAME_MUX_OUTPUT_BASE = CySharedResources.verbatim("out_");

    /**
     * With these node costs, one switch, mux or port weighs as much as 50 wires.
     */
    @CyConst
    private static final int COST_WIRE = 1;

    @CyConst
    private static final int COST_SWITCH = 50;

    @CyConst
    private static final int COST_MUX = COST_SWITCH;

    @CyConst
    private static final int COST_PORT = COST_SWITCH;

    private final CyFitChip mChip;
    private final Collection<CyRtrNode> mNodes;
    private final Set<CyFitChipPortBit> mTerminalPorts;
    /**
     * These read-only views follow later additions to the backing lists.
     */
    private final Collection<CyRtrNode> mNodesReadOnly;
    private final Collection<CyRtrEdge> mEdges;
    private final Collection<CyRtrEdge> mEdgesReadOnly;

    private final Map<CyRtrNode, ICyRoutingChipResource> mNodeToChipMap;
    private final Map<ICyRoutingChipResource, CyRtrNode> mChipToNodeMap;

    /**
     * Create a Routing Resource Graph from a fit chip.
     *
     * @param chip The chip to represent.
     */
    public CyRtrGraph(@NotNull final CyFitChip chip) {
        mChip = chip;
        mNodes = new LinkedList<>();
        mEdges = new LinkedList<>();
        mTerminalPorts = new HashSet<>();
        mNodeToChipMap = new ConcurrentHashMap<>();
        mChipToNodeMap = new ConcurrentHashMap<>();
        mNodesReadOnly = Collections.unmodifiableCollection(mNodes);
        mEdgesReadOnly = Collections.unmodifiableCollection(mEdges);

        // Generate all the elements
        generateElements(mChip);
        // This must run after generation, because it partitions every node and reads both maps and
        // each node's edges.
        createTopLevelSegmentMap();
    }

    /**
     * Get the name of the chip or block represented by this graph.
     *
     * @return The name of the chip or block represented by this graph.
     */
    public String getName() {
        return mChip.getType();
    }

    /**
     * Get an unmodifiable collection of the nodes that comprise this graph.
     *
     * @return An unmodifiable collection of the nodes that comprise this graph.
     */
    @Override
    public Collection<CyRtrNode> getNodes() {
        return mNodesReadOnly;
    }

    /**
     * Get an unmodifiable collection of the edges that comprise this graph.
     *
     * @return An unmodifiable collection of the edges that comprise this graph.
     */
    @Override
    public Collection<CyRtrEdge> getEdges() {
        return mEdgesReadOnly;
    }

    /**
     * Given a routing resource, return the node in this graph that represents it.
     *
     * @param chipRsc The routing resource to search for.
     * @return The node in this graph representing this routing resource, otherwise null.
     */
    public CyRtrNode getRoutingNode(@NotNull final ICyRoutingChipResource chipRsc) {
        // The map is a ConcurrentHashMap, so a null argument throws rather than returning null.
        return mChipToNodeMap.get(chipRsc);
    }

    /**
     * Get the routing resource represented by a node in this graph.
     *
     * @param node The node to return the routing resource of.
     * @return The routing resource represented by this node, or null if it does not exist.
     */
    public ICyRoutingChipResource getChipResource(@NotNull final CyRtrNode node) {
        return mNodeToChipMap.get(node);
    }

    /**
     * Reset the state of every node in the graph.
     */
    public void reset() {
        for (final CyRtrNode n : mNodes) {
            n.reset();
        }
    }

    private final void generateElements(@NotNull final CyFitChipBlock block) {
        // Get the location of this block.
        final CyFitChipLocation loc = block.getLocation();
        final String rootName = loc.toString();

        // Recurse into child blocks.
        for (final CyFitChipBlock b : block.getBlocks()) {
            // Children are built first, so their port bit nodes are already in mChipToNodeMap when
            // this block's child connections look them up below.
            generateElements(b);
        }

        // Wires
        final Map<String, CyRtrNode> wireNodes = new ConcurrentHashMap<>();
        for (final CyFitChipWire w : block.getWires()) {
            createGraphElementsWire(w, rootName, wireNodes);
        }

        // Child connections
        final Set<String> internalWires = new HashSet<>();
        for (final Map.Entry<CyFitChipWire, Collection<CyFitChipPortBit>> c : block
            .getChildConnections().entrySet()) {

            final CyFitChipWire w = c.getKey();

            // Get node for wire.
            final CyRtrNode nodeWire = mChipToNodeMap.get(w);

            // Connect the wire to every child port bit with the port's direction.
            for (final CyFitChipPortBit port : c.getValue()) {

                // Get node for port bit.
                final CyRtrNode nodePort = mChipToNodeMap.get(port);

                addEdge(w.getName(), nodeWire, nodePort, port.Port.getDirection());
            }

            // Wires that reach a child port count as internal, so a port of this block with the
            // same segment name is not terminal.
            internalWires.add(w.getName());
        }

        // Switches
        for (final CyFitChipSwitch s : block.getSwitches()) {
            createGraphElementsSwitch(s, rootName, internalWires);
        }

        // Muxes
        for (final CyFitChipMux m : block.getMuxes()) {
            createGraphElementsMux(m, rootName, internalWires);
        }

        // A block without any internal elements only has terminal ports.
        final boolean isTerminal = block.getWires().isEmpty() && block.getSwitches().isEmpty()
            && block.getMuxes().isEmpty() && block.getBlocks().isEmpty();

        // Ports
        for (final CyFitChipPort p : block.getPorts()) {
            // Ports come last because the terminal test reads internalWires, which only the child
            // connection, switch and mux steps above fill.
            final boolean isTerminalPort = isTerminal || isTerminalPort(p, internalWires);
            createGraphElementsPort(loc, p, rootName, isTerminalPort, wireNodes);
        }
    }

    private boolean isTerminalPort(final CyFitChipPort p, final Set<String> internalWires) {
        boolean hasInternalConnection = false;
        // One bit that matches an internal wire makes the whole port non-terminal. For example, in
        // a 4-bit port where only bit 2's segment is an internal wire, all four bits are treated
        // as non-terminal.
        for (int i = 0; i < p.getWidth(); ++i) {
            final String portName = p.getSegmentName(i);
            if (internalWires.contains(portName)) {
                hasInternalConnection = true;
                break;
            }
        }
        return !hasInternalConnection;
    }

    private void createGraphElementsWire(@NotNull final CyFitChipWire w,
        @NotNull final String rootName, final Map<String, CyRtrNode> wireNodes) {
        // Create a node, add to list.
        final CyRtrNode nodeWire = new CyRtrNode(
            createElementName(PREFIX_NAME_WIRE, rootName, w.getName()), COST_WIRE);
        mNodes.add(nodeWire);
        addToMap(nodeWire, w);

        wireNodes.put(nodeWire.getName(), nodeWire);
    }

    private void createGraphElementsSwitch(@NotNull final CyFitChipSwitch s,
        @NotNull final String rootName, @NotNull final Set<String> internalWires) {
        // Get endpoints of the switch.
        final CyFitChipWire wire1 = s.getWire1();
        final CyFitChipWire wire2 = s.getWire2();

        // ConcurrentHashMap rejects null keys, so this check must come before the lookups. A
        // switch with a missing endpoint gets no node, and its wires are not marked internal.
        if (wire1 != null && wire2 != null) {

            // Get nodes of both wires.
            final CyRtrNode nodeWire1 = mChipToNodeMap.get(wire1);
            final CyRtrNode nodeWire2 = mChipToNodeMap.get(wire2);

            // Create node for switch with appropriate cost.
            final String switchName = createElementName(PREFIX_NAME_SWITCH, rootName, s.getName());
            final CyRtrNode switchNode = new CyRtrNode(switchName, COST_SWITCH);
            mNodes.add(switchNode);
            addToMap(switchNode, s);

            // Connect the switch to both wires.
            CyRtrEdge edge1 = CyRtrEdge.createEdge(
                switchName + CySharedResources.verbatim("_1"), nodeWire1, switchNode, false);
            CyRtrEdge edge2 = CyRtrEdge.createEdge(
                switchName + CySharedResources.verbatim("_2"), switchNode, nodeWire2, false);

            // Add into list.
            mEdges.add(edge1);
            mEdges.add(edge2);

            // Also add wires to internal map.
            internalWires.add(wire1.getName());
            internalWires.add(wire2.getName());
        }
    }

    private void createGraphElementsPort(@NotNull final CyFitChipLocation loc,
        @NotNull final CyFitChipPort p, @NotNull final String rootName, final boolean isTerminal,
        final Map<String, CyRtrNode> wireNodes) {
        // One node per port bit.
        for (int idx = 0; idx < p.getWidth(); ++idx) {

            // A fresh port bit is used as the map key. The parent's child connections later find
            // this node through a different port bit instance, so that lookup depends on
            // CyFitChipPortBit equality.
            final CyFitChipPortBit port = new CyFitChipPortBit(loc, p, idx);

            // Segment creation.
            final String portName = p.getSegmentName(idx);
            final String name = createElementName(PREFIX_NAME_PORT, rootName, portName);
            final CyRtrNode nodePort = new CyRtrNode(name, COST_PORT);
            mNodes.add(nodePort);
            addToMap(nodePort, port);

            // Only non-terminal ports connect to wires.
            if (isTerminal) {
                // Handle terminal ports.
                mTerminalPorts.add(port);
            } else {

                // Lookup name of wire node at that location.
                final String wireName = createElementName(PREFIX_NAME_WIRE, rootName, portName);
                // The key is built exactly as in createGraphElementsWire, so a port bit attaches
                // to the wire of this block whose name equals its segment name. The lookup gives
                // null when no such wire exists, and that bit then gets no edge.
                final CyRtrNode nodeWireLocal = wireNodes.get(wireName);

                // Lookup wire node and create an edge.
                if (nodeWireLocal != null) {
                    addEdge(name, nodePort, nodeWireLocal, p.getDirection());
                }
            }
        }
    }

    private void addEdge(@NotNull final String name, @NotNull final CyRtrNode n1,
        @NotNull final CyRtrNode n2, @NotNull final CyDirection dir) {

        final CyRtrEdge edge;

        // Create the edge for the segment based on its direction.
        if (dir == CyDirection.OUTPUT) {
            // An output port drives away from n1. For a child connection (n1 wire, n2 child port)
            // the edge runs port to wire. For this block's own port (n1 port, n2 wire) it runs
            // wire to port. Inputs keep n1 to n2.
            edge = CyRtrEdge.createEdge(name, n2, n1, true);
        } else if (dir == CyDirection.INPUT) {
            edge = CyRtrEdge.createEdge(name, n1, n2, true);
        } else {
            // Any direction other than INPUT or OUTPUT yields an undirected edge.
            edge = CyRtrEdge.createEdge(name, n1, n2, false);
        }

        // Save edge.
        mEdges.add(edge);
    }

    private void createGraphElementsMux(@NotNull final CyFitChipMux m, @NotNull final String rootName,
        @NotNull final Set<String> internalWires) {
        // Create node.
        final String name = createElementName(PREFIX_NAME_MUX, rootName, m.getName());
        final String empty = CyStringUtils.EMPTY;
        // Directed muxes use a plain CyRtrNode and undirected ones a CyRtrMuxNode. Both carry the
        // mux capacity.
        final CyRtrNode node = m.isDirected() ? new CyRtrNode(name, COST_MUX, m.getCapacity())
            : new CyRtrMuxNode(name, COST_MUX, m.getCapacity());
        mNodes.add(node);
        addToMap(node, m);

        int idx = 0;

        for (final CyFitChipWire input : m.getInputs()) {
            // Get node
            final CyRtrNode n = mChipToNodeMap.get(input);
            // The empty prefix makes pin edge names extend the mux node name. For example, mux m1
            // in block top gives "m:top.m1.in_0".
            final String muxName = createElementName(empty, name, NAME_MUX_INPUT_BASE + idx++);

            // Skip the edge if one of the nodes could not be found.
            if (n != null && node != null) {

                // Create edge.
                final CyRtrEdge edge = CyRtrEdge.createEdge(muxName, n, node, m.isDirected());
                mEdges.add(edge);
            }

            // Input wires are marked internal even when their edge was skipped.
            internalWires.add(input.getName());
        }

        // Output numbering restarts at 0, so a mux has both in_0 and out_0.
        idx = 0;
        for (final CyFitChipWire output : m.getOutputs()) {
            // Get node
            final CyRtrNode n = mChipToNodeMap.get(output);
            final String muxName = createElementName(empty, name, NAME_MUX_OUTPUT_BASE + idx++);

            // Skip the edge if one of the nodes could not be found.
            if (n != null && node != null) {

                // Create edge.
                final CyRtrEdge edge = CyRtrEdge.createEdge(muxName, node, n, m.isDirected());
                mEdges.add(edge);
            }

            internalWires.add(output.getName());
        }
    }

    /**
     * This keeps both maps inverse. Adding a resource again replaces its node in mChipToNodeMap
     * but leaves the old node's reverse entry.
     */
    private void addToMap(@NotNull final CyRtrNode node,
        @NotNull final ICyRoutingChipResource chipRsc) {
        mNodeToChipMap.put(node, chipRsc);
        mChipToNodeMap.put(chipRsc, node);
    }

    /**
     * Example: prefix "w:", root "top" and element "x" give "w:top.x".
     */
    private static String createElementName(@NotNull final String prefix,
        @NotNull final String rootName, @NotNull final String elementName) {
        return prefix + rootName + '.' + elementName;
    }

    /** Computes the top level segment of each segment in a connected component.
     */
    private final void createTopLevelSegmentMap() {
        final Set<CyRtrNode> relevantNodes = new HashSet<>();
        // Every node starts in its own set, so physical wire connectors, which are never unioned,
        // stay singleton components and split the nets on either side of them.
        final CyDisjointSet<CyRtrNode> disjointSet = new CyDisjointSet<CyRtrNode>(mNodes);

        // Compute connected components ignoring physical wire connectors.
        for (final Map.Entry<CyRtrNode, ICyRoutingChipResource> entry : mNodeToChipMap.entrySet()) {
            if (!entry.getValue().isPhysicalWireConnector()) {
                final CyRtrNode node = entry.getKey();
                for (final CyRtrEdge edge : node.getEdges()) {
                    // A neighbour is joined only once it has itself been processed. Each edge
                    // between two non-connector nodes is therefore unioned when its second
                    // endpoint is visited.
                    if (relevantNodes.contains(edge.getNode1())) {
                        disjointSet.union(edge.getNode1(), node);
                    }
                    if (relevantNodes.contains(edge.getNode2())) {
                        disjointSet.union(edge.getNode2(), node);
                    }
                    relevantNodes.add(node);
                }
            }
        }


        // Collections.min picks the preferred resource of each component. Two resources tie only
        // when both or neither are wires and their hierarchical names are identical.
        for (final Set<CyRtrNode> connectedWires : disjointSet.gatherSets()) {
            // The top level segment is the resource with the lowest comparison score.
            final CyRtrNode topLevelWire = Collections.min(connectedWires, (final CyRtrNode x, final CyRtrNode y) ->
            topLevelSegmentCompare(mNodeToChipMap.get(x), mNodeToChipMap.get(y)));
            // Every node gets a top-level segment, and a singleton connector is its own.
            connectedWires.forEach(n -> n.setTopLevelSegment(topLevelWire));
        }
    }

    /** Determine which net (by comparison) is the better candidate for the top-level net. The net
     * that is 'less than' the other in this comparison should be used as the net name for the
     * signal.
     *
     * @param rsc0 The first net to compare.
     * @param rsc1 The second net to compare.
     * @return A positive or negative integer not necessarily -1 or 1
     */
    private static final int topLevelSegmentCompare(final ICyRoutingChipResource rsc0,
        final ICyRoutingChipResource rsc1) {

        // If only one of rsc0 and rsc1 is a wire, that wire is the top level
        // segment. Choose it.
        int value = Boolean.compare(rsc1 instanceof CyFitChipWire, rsc0 instanceof CyFitChipWire);

        // Zero means both or neither are wires. The arguments above are swapped, so a wire rsc0
        // against a non-wire rsc1 gives -1 and wires sort first.
        if (value == 0) {
            // If both wires or neither wire, then compare based on hierarchy
            // name instead.
            // Lower hierarchy level is the top level segment. Favor that.
            // For equal hierarchy levels - shorter name indicates a parent.
            // Lowest every wins for absolute consistency.
            value = compareHierarchyString(rsc0.getHierarchicalName(), rsc1.getHierarchicalName());
        }
        return value;
    }

    /** Compares two hierarchy names based on which path is closer to the top. The path closer to the
     * top has less 0x2E chars ('.') and is shorted. If both hierarchy paths are in the same level
     * of the hierarchy the one that is lower in the alphabet wins.
     *
     * @param rscName0 The first hierarchy name.
     * @param rscName1 The second hierarchy name.
     * @return 0 if both are equal, < 0 if rscName0 is closer to the top, > 0 otherwise. The return
     *         value is not necessarily -1,0, or 1.
     */
    private static final int compareHierarchyString(final String rscName0, final String rscName1) {
        // Order is dot level, then name length, then String.compareTo. For example, "top.a" (level
        // 2) precedes "top.u1.a" (level 3), "top.a" precedes "top.ab" by length, and "top.a"
        // precedes "top.b" alphabetically.
        int value = Integer.compare(getHierarchyLevel(rscName0), getHierarchyLevel(rscName1));
        if (value == 0) {
            value = Integer.compare(rscName0.length(), rscName1.length());
        }
        if (value == 0) {
            value = rscName0.compareTo(rscName1);
        }

        return value;
    }

    /** Computes the hierarchical level of a net based on the path name.
     *
     * @param hierarchy The hierarchical path to calculate the level of.
     * @return >= 0, lower values are closer to the root.
     */
    private static final int getHierarchyLevel(final String hierarchy) {

        // Examples: "" is level 0, "top" is 1, "top.u1.w" is 3.
        int i = 0;

        // Non-empty names start at level 1.
        if (!CyStringUtils.isNullOrEmpty(hierarchy)) {
            ++i;
        }

        // Add one level for every '.'
        for (int j = 0; j < hierarchy.length(); ++j) {
            final char c = hierarchy.charAt(j);
            if (c == '.') {
                ++i;
            }
        }
        return i;
    }

    /**
     * There is one entry per terminal port, and a port that reaches nothing compatible maps to an
     * empty set.
     */
    public Map<CyFitChipPortBit, Set<CyPair<CyFitChipPortBit, Integer>>> getCompleteConnectivity() {
        final Map<CyFitChipPortBit, Set<CyPair<CyFitChipPortBit, Integer>>> connectivity = new ConcurrentHashMap<>();
        for (final CyFitChipPortBit port : mTerminalPorts) {
            connectivity.put(port, getConnectivity(port));

        }
        return connectivity;
    }

    public Set<CyPair<CyFitChipPortBit, Integer>> getConnectivity(
        @NotNull final CyFitChipPortBit port) {

        Set<CyPair<CyFitChipPortBit, Integer>> reachedPorts = new HashSet<CyPair<CyFitChipPortBit, Integer>>();
        // A port bit with no node in this graph yields an empty set.
        final CyRtrNode start = getRoutingNode(port);

        if (start != null) {

            final CyDirection startDirection = port.Port.getDirection();

            // Create an iterator for visiting the nodes. Only physical wire
            // connectors add to the cost.
            CyRtrGraphIterator iterator = new CyRtrGraphIterator(start, startDirection,
                    this::getChipResourceCost, null);

            // Consume the start node.
            iterator.next();

            // Try to visit every node.
            while (iterator.hasNext()) {

                // Get node and resolve it.
                final CyRtrNode node = iterator.next();
                // mTerminalPorts holds only port bits, so a hit below makes the cast to
                // CyFitChipPortBit valid.
                final ICyRoutingChipResource chipObject = mNodeToChipMap.get(node);

                // Test if the node is a terminal port.
                if (mTerminalPorts.contains(chipObject)) {

                    // Terminal ports are port bits.
                    final CyFitChipPortBit targetPort = (CyFitChipPortBit) chipObject;

                    // The iterator's double cost is rounded to the nearest int. Under
                    // getChipResourceCost, physical wire connectors weigh 1 and all other nodes
                    // weigh 0.
                    try {

                        // Get cost for reaching node.
                        int cost = (int) Math.round(iterator.getNodeCost(node));

                        // Verify port directions are compatible.
                        // Validity rule starts at {In->Out, Out->In, Bi->Bi}.
                        // in->in pairs are invalid.
                        // out->out pairs are invalid.
                        if (isCompatibleDirection(startDirection, targetPort.Port.getDirection())) {

                            // Add pair of affected port and cost.
                            reachedPorts.add(new CyPair<CyFitChipPortBit, Integer>(targetPort, cost));
                        }
                    } catch (CyRtrGraphIterator.UnknownTargetException e) {

                        // We should never get here.
                        CyAssert.fail(
                                CySharedResources.verbatim("Getting node cost failed. This should never happen."));
                    }
                }
            }
        }

        return reachedPorts;
    }

    /**
     * Only INPUT with OUTPUT, OUTPUT with INPUT, or IN_OUT with IN_OUT pair up. IN_OUT against
     * INPUT or OUTPUT is rejected.
     */
    private static boolean isCompatibleDirection(CyDirection dir1, CyDirection dir2) {
        // Validity rule starts at {In->Out, Out->In, Bi->Bi}.
        // in->in pairs are invalid.
        // out->out pairs are invalid.
        boolean inputToOutput = CyDirection.INPUT == dir1 && CyDirection.OUTPUT == dir2;
        boolean outputToInput = CyDirection.OUTPUT == dir1 && CyDirection.INPUT == dir2;
        boolean inOutToInOut = CyDirection.IN_OUT == dir1 && CyDirection.IN_OUT == dir2;

        if (inputToOutput || outputToInput || inOutToInOut) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The node must come from this graph, since its resource is read through mNodeToChipMap.
     */
    private double getChipResourceCost(CyRtrNode node) {
        ICyRoutingChipResource chipObject = mNodeToChipMap.get(node);
        double cost;
        if (chipObject.isPhysicalWireConnector()) {
            cost = 1;
        } else {
            cost = 0;
        }
        return cost;
    }

    /**
     * Print this graph to a stream.
     *
     * @param out The stream to write the print to.
     */
    public void print(final PrintStream out) {

        // Amount of padding before printing a junction.
        final int padding = 35;

        // Characters used for printing edges.
        final String edgeDirected = CySharedResources.verbatim("  ->  ");
        final String edgeUndirected = CySharedResources.verbatim("  <>  ");

        // Print nodes
        out.println(CySharedResources.verbatim("Nodes:"));
        for (final CyRtrNode node : mNodes) {
            // Print a tab followed by the name.
            out.print('\t');
            out.println(node.getName());
        }

        // print Spacing.
        out.println();
        out.println();

        // Print edges
        out.println(CySharedResources.verbatim("Edges:"));
        // Padding is at least one space, built by formatting an empty string with "%1$Ns". For
        // example, a 30-character name gets 5 spaces and a 40-character name gets 1.
        for (final CyRtrEdge edge : mEdges) {

            // Print tab.
            out.print('\t');

            // Print the name of the edge.
            out.print(edge.getName());

            // Calculate the amount to pad the name such that all edges
            // conform to a table-like format.
            final int padAmount = Math.max(padding - edge.getName().length(), 1);

            // Insert padding with a formatted substring.
            out.print(String.format(CySharedResources.verbatim("%1$") + padAmount + 's', CyStringUtils.EMPTY));

            // Print the first node.
            out.print(edge.getNode1().getName());

            // Print the direction of the line based on whether or not the
            // edge is directed.
            if (edge.isDirected()) {
                out.print(edgeDirected);
            } else {
                out.print(edgeUndirected);
            }

            // Print the second node and a newline.
            out.println(edge.getNode2().getName());
        }
    }

    /**
     * This returns null unless every node in ends was reached. Duplicate ends collapse into one.
     * With an empty ends the loop never runs and the tree is built at once. logger may be null.
     */
    public CyTree<CyRtrNode> runDijkstra(CyRtrNode start, CyDirection startDirection,
            Collection<CyRtrNode> ends, @NotNull Function<CyRtrNode, Double> nodeCostFunction,
            Predicate<CyRtrNode> nodeValidFunction, ICyLogger logger) {
        final Set<CyRtrNode> remainingEndNodes = new HashSet<>(ends);
        CyRtrGraphIterator iterator = new CyRtrGraphIterator(start, startDirection,
                nodeCostFunction, nodeValidFunction);

        // The search stops as soon as the last end node is reached.
        while (iterator.hasNext() && !remainingEndNodes.isEmpty()) {
            final CyRtrNode node = iterator.next();

            final boolean foundEndNode = remainingEndNodes.remove(node);

            if (foundEndNode) {
                try {
                    iterator.targetReached(node);
                }
                // If we reach the end of this route, mark the node as a target.
                catch (CyRtrGraphIterator.UnknownTargetException e) {
                    // This should never happen because it was just reached by
                    // the iterator.
                    CyAssert.fail(CySharedResources.verbatim("We just reached %1$s from the iterator, but it claims they have never met"),
                            node.getName());
                }
            }
        }

        CyTree<CyRtrNode> route;
        try {
            route = remainingEndNodes.isEmpty() ? iterator.getCurrentRoutingTree(ends) : null;
        } catch (CyRtrGraphIterator.UnknownTargetException e) {
            CyAssert.fail(
                    CySharedResources.verbatim("Getting routing tree failed. This should never happen."));
            route = null;
        }

        if (logger != null) {
            logger.log(ICyLogger.Level.DEBUG, CyStringUtils.join(CySharedResources.verbatim("->"),
                    start.getName(), CyCollectionUtils.join(CySharedResources.verbatim(", "), ends)));
            logger.log(ICyLogger.Level.DEBUG,
                    route == null ? CySharedResources.verbatim("Unable to route") : route.toString());
        }

        return route;
    }
}
