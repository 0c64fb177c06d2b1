package com.caltemex.shared.fitter.router;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyDirection;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyPair;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CyTree;
import com.caltemex.shared.utils.CyCollectionUtils;
import com.caltemex.shared.utils.CyObjectUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.validation.constraints.NotNull;

/**
 * CyRtrGraphIterator is responsible for maintaining node/edge data in the context of expanding
 * edges in a graph. It is meant to be used as a temporary helper object that processes a graph
 * using a Dijkstra's style of expansion. For each expansion, create a new CyRtrGraphIterator
 * that starts at one of the endpoints for a source->sink connection specified by the caller.
 * 
 * This class uses the concept of "MuxPath" to keep track of the tree formed during node expansion
 * of the graph.
 */
public class CyRtrGraphIterator implements Iterator<CyRtrNode> {
    /**
     * Start node of v-hop iteration.
     */
    private final CyRtrNode mStart;
    /**
     * Propagation direction of mStart.
     */
    private final CyDirection mStartDirection;
    /**
     * Map from a specific MuxPath to a set of CyRtrNodes to prevent
     * traversing the same path multiple times.
     */
    private final Map<MuxPath, Set<CyRtrNode>> mVisitedSets;
    /**
     * Reverse graph from an input path tracking where each node came from.
     * Enables traceback from the end to construct a final routing path.
     */
    private final Map<MuxPath, Map<CyRtrNode, CyRtrNode>> mMuxReversePath;
    /**
     * Track the MuxPath which generates the best traceback path for a given node.
     */
    private final Map<CyRtrNode, MuxPath> mBestMuxPath;
    /**
     * Map from a specific MuxPath to which nodes within a wire segment were visited.
     */
    private final Map<MuxPath, Map<CyRtrNode, Set<CyRtrNode>>> mWireSegmentVisited;
    /**
     * Minimum cost used to reach a node for this expansion.
     */
    private final Map<CyRtrNode, Double> mMinCost;
    /**
     * Map of Mux nodes which have been traced back to with their source. If any
     * later paths try to connect this node from a different path, they should
     * be blocked. This list is made up of {M node, A node} pairs for constraints
     * M-A-B. If B is ever encountered, it should be skipped.
     */
    private final Map<CyRtrMuxNode, Set<CyRtrNode>> mLockedMuxes;
    /**
     * Queue of nodes to continue the search for v-hop iteration.
     */
    private final Queue<NodeData> mQueue = new PriorityQueue<>((n, m)->Double.compare(n.getCost(), m.getCost()));
    /**
     * Function to call to get the cost of a node.
     */
    private final Function<CyRtrNode, Double> mNodeCostFunction;
    /**
     * Optional Function to use to check if a node should be expanded.
     * If Function returns false, that node cannot be expanded as part
     * of the output tree.
     */
    private final Predicate<CyRtrNode> mNodeValidFunction;
    
    /**
     * Construct a V-hop iterator with the default cost function (cost of the node's top level segment)
     * @param start Node to start with
     * @param startDirection Traversal direction for the start node
     * @param nodeValidFunction Optional predicate to detect valid nodes (can be null)
     */
    public CyRtrGraphIterator(@NotNull CyRtrNode start, @NotNull CyDirection startDirection, Predicate<CyRtrNode> nodeValidFunction) {
        // The default cost is the top-level segment's cost, so every node of one wire segment is
        // priced the same.
        this(start, startDirection, (n)->n.getTopLevelSegmentNode().getCost(), nodeValidFunction);
    }

    /**
     * Construct a V-hop iterator with given score function
     * @param start Node to start with
     * @param startDirection Traversal direction for the start node
     * @param nodeCostFunction function used to retrieve scores
     * @param nodeValidFunction Optional predicate to detect valid nodes (can be null)
     */
    public CyRtrGraphIterator(@NotNull CyRtrNode start, @NotNull CyDirection startDirection,
                          @NotNull Function<CyRtrNode, Double> nodeCostFunction, Predicate<CyRtrNode> nodeValidFunction) {
        mStart = start;
        mStartDirection = startDirection;
        mVisitedSets = new ConcurrentHashMap<>();
        mMuxReversePath = new ConcurrentHashMap<>();
        mBestMuxPath = new ConcurrentHashMap<>();
        mWireSegmentVisited = new ConcurrentHashMap<>();
        mMinCost = new ConcurrentHashMap<>();
        mLockedMuxes = new ConcurrentHashMap<>();
        mNodeCostFunction = nodeCostFunction;
        mNodeValidFunction = nodeValidFunction;
        // This seeds the queue with the start node, so next() can be called as soon as
        // construction ends.
        initializeExpansion();
    }
    
    /**
     * Reset state for further expansions but not reset mMinCost
     * nor mBestMuxPath.
     */
    private void resetExpansion() {
        // mMuxReversePath and mLockedMuxes are kept as well. Backtraces of nodes reached before
        // the reset still read the old reverse paths, and the locks must constrain the new
        // expansion.
        mQueue.clear();
        mVisitedSets.clear();
        mWireSegmentVisited.clear();
        initializeExpansion();
    }

    /**
     * Initialize internal state for a new expansion.
     */
    private void initializeExpansion() {
        MuxPath startMuxPath = new MuxPath();
        // The start node has no parent and cost 0, so its own cost is never added to any path.
        mQueue.add(new NodeData(mStart, null, mStartDirection, startMuxPath, 0.0));
        
        // Marking the start as visited on the root path stops every path from looping back through
        // it, since isNodeVisited walks up to this root.
        mVisitedSets.put(startMuxPath, new HashSet<>(Arrays.asList(mStart)));
        Map<CyRtrNode, Set<CyRtrNode>> startSegment = new ConcurrentHashMap<>();
        // Registering the start in its wire segment means other nodes of that segment can only be
        // entered from inside the segment (see isWireSegmentValid).
        CyCollectionUtils.addOrAppend(startSegment, mStart.getTopLevelSegmentNode(), mStart, HashSet::new);
        mWireSegmentVisited.put(startMuxPath, startSegment);
    }
    
    /**
     * From the minimal expansion to route to the set of given target nodes,
     * generate a tree for a given route.
     * @param targetNodes Set of nodes that can be used as a minimal visit set
     * @return A tree from the start node to the specified end node
     * @throws UnknownTargetException If a target node has not been reached as
     *          part of the expansion.
     */
    public CyTree<CyRtrNode> getCurrentRoutingTree(@NotNull Collection<CyRtrNode> targetNodes) throws UnknownTargetException {
        // This is the union of all target backtraces: each node maps to the set of nodes reached
        // from it, and targets sharing a prefix share entries.
        Map<CyRtrNode, Collection<CyRtrNode>> forwardPath = new ConcurrentHashMap<>();
        // An empty collection yields a tree holding only the start node. A target that was never
        // reached throws, and the partial result is discarded.
        for(CyRtrNode endNode : targetNodes) {
            traverseBacktrace(endNode, (prev, current) -> CyCollectionUtils.addOrAppend(forwardPath, prev, current, HashSet::new));
        }
        
        // Convert the forward path into a tree
        CyTree<CyRtrNode> root = new CyTree<>(mStart);
        Stack<CyTree<CyRtrNode>> stack = new Stack<>();
        stack.push(root);
        // A node can have several parents when targets were reached through different MuxPaths.
        // Only its first placement is kept, which also stops cycles. Its children still come from
        // forwardPath, so they attach under that first placement.
        Set<CyRtrNode> addedToTree = new HashSet<>();
        addedToTree.add(mStart);
        while(!stack.isEmpty()) {
            CyTree<CyRtrNode> treeNode = stack.pop();
            CyRtrNode node = treeNode.getData();
            // Child order follows HashSet iteration and is unspecified.
            Collection<CyRtrNode> children = forwardPath.getOrDefault(node, Collections.emptySet());
            for(CyRtrNode child : children) {
                if(!addedToTree.contains(child)) {
                    addedToTree.add(child);
                    stack.push(treeNode.addChild(child));
                }
            }
        }
        return root;
    }
    
    /**
     * Walks from endNode back to mStart, calling processNode(prev, current) for each link; nothing
     * is called when endNode is the start. The MuxPath used is the one from the first, cheapest
     * poll of endNode.
     */
    private void traverseBacktrace(CyRtrNode endNode, BiConsumer<CyRtrNode, CyRtrNode> processNode) throws UnknownTargetException {
        MuxPath muxPath = mBestMuxPath.get(endNode);
        if(muxPath == null) {
            throw new UnknownTargetException(endNode);
        }
        Map<CyRtrNode, CyRtrNode> reversePath = mMuxReversePath.get(muxPath);

        CyRtrNode current = endNode;
        while(!current.equals(mStart)) {
            CyRtrNode prev = reversePath.get(current);
            processNode.accept(prev, current);
            // A mux's parent link is stored in the MuxPath created on entering that mux, but the
            // parent was expanded under the previous path. So step back one path before reading
            // further links.
            if(current instanceof CyRtrMuxNode) {
                muxPath = muxPath.getPrevMuxPath();
                reversePath = mMuxReversePath.get(muxPath);
            }
            current = prev;
        }
        
    }
    
    /**
     * Notify the iterator that a specific target node has been reached. This
     * information is used to constrain further expansion.
     * @param target Node that was reached.
     * @throws UnknownTargetException If the target node is not part of the current expansion
     */
    public void targetReached(@NotNull CyRtrNode target) throws UnknownTargetException {
        // A single-element array lets the lambda set a flag, since captured locals must be
        // effectively final.
        boolean[] foundMux = new boolean[1];
        traverseBacktrace(target, (prev, current) -> {
            CyPair<CyRtrMuxNode, CyRtrNode> muxInfo = findMuxInPair(prev, current);
            if(muxInfo != null) {
                // Both links touching a mux on the route are recorded, so the mux is locked to its
                // entry and exit neighbours. Locks only grow across calls.
                mLockedMuxes.computeIfAbsent(muxInfo.getItem1(), (mux)->new HashSet<>()).add(muxInfo.getItem2());
                foundMux[0] = true;
            }
        });
        // A reset is needed only when locks were added, because queued entries were produced
        // without them. Without a mux on the route the current expansion continues unchanged.
        if(foundMux[0]) {
            resetExpansion();
        }
    }
    
    /**
     * Given two nodes, find if either is a Mux node and return it as well
     * as the other node connected to it. If neither node is a Mux node,
     * return null.
     * @param first First node to check
     * @param second Second node to check
     * @return Pair of Mux node and other node if either if a Mux node. Null if neither is a Mux node.
     */
    private CyPair<CyRtrMuxNode, CyRtrNode> findMuxInPair(CyRtrNode first, CyRtrNode second) {
        // Only one mux per link can be returned, so adjacent muxes are asserted against.
        CyAssert.check(!(first instanceof CyRtrMuxNode) || !(second instanceof CyRtrMuxNode),
                CySharedResources.verbatim("Connecting two muxes directly together?"));
        CyPair<CyRtrMuxNode, CyRtrNode> result;
        if(first instanceof CyRtrMuxNode) {
            result = new CyPair<>((CyRtrMuxNode)first, second);
        } else if(second instanceof CyRtrMuxNode) {
            // The mux always comes first in the pair, whichever argument it was.
            result = new CyPair<>((CyRtrMuxNode)second, first);
        } else {
            result = null;
        }
        return result;
    }
    
    /**
     * Return the minimum cost found to reach a specific node.
     * @param node Node to look up
     * @return Minimum cost to reach the node
     * @throws UnknownTargetException If the node has not been reached
     */
    public double getNodeCost(@NotNull CyRtrNode node) throws UnknownTargetException {
        // This holds the cost from the node's first poll, the lowest the priority queue has
        // produced, and it survives resets.
        Double cost = mMinCost.get(node);
        if(cost == null) {
            throw new UnknownTargetException(node);
        }
        return cost;
    }

    @Override
    public boolean hasNext() {
        return !mQueue.isEmpty();
    }

    @Override
    public CyRtrNode next() {
        // Call this only while hasNext() is true. The queue yields the lowest-cost entry first.
        NodeData iterateNode = mQueue.poll();
        CyRtrNode node = iterateNode.getNode();
        CyRtrNode parentNode = iterateNode.getParentNode();
        CyDirection direction = iterateNode.getDirection();
        MuxPath muxPath = iterateNode.getMuxPath();
        double cost = iterateNode.getCost();
        // The same node can be polled again under another MuxPath. putIfAbsent keeps the first,
        // cheapest poll (assuming non-negative node costs), which backtraces and getNodeCost rely
        // on.
        mBestMuxPath.putIfAbsent(node, muxPath);
        mMinCost.putIfAbsent(node, cost);
        // MuxPath equality is structural, so an equal path rebuilt after a reset reuses the same
        // reverse map.
        Map<CyRtrNode, CyRtrNode> reversePath = mMuxReversePath.get(muxPath);
        if(reversePath == null) {
            reversePath = new ConcurrentHashMap<>();
            mMuxReversePath.put(muxPath, reversePath);
        }
        // Only the start entry has a null parent. Like the best path and cost above, the parent of
        // the first, cheapest poll is kept, so the backtrace follows the cheapest route.
        if(parentNode != null) {
            reversePath.putIfAbsent(node, parentNode);
        }
        // A mux only expands out of the side opposite the one it was entered from; other nodes
        // expand along all their edges.
        Collection<CyRtrEdge> connectingEdges =
                (node instanceof CyRtrMuxNode) ? ((CyRtrMuxNode)node).getConnectingEdges(parentNode) : node.getEdges();
        for(CyRtrEdge edge : connectingEdges) {
            CyPair<CyRtrNode, CyDirection> nextPair = node.getNextNode(edge, direction);
            if(nextPair == null) {
                // There are no more nodes up or down this edge
                continue;
            }
            CyRtrNode nextNode = nextPair.getItem1();
            // getNextMuxPath must run before the lookups below, because it creates the visited set
            // and segment map for a newly entered mux path.
            if(shouldVisitNode(node, muxPath, nextNode)) {
                MuxPath nextMuxPath = getNextMuxPath(muxPath, node, nextNode);
                mVisitedSets.get(nextMuxPath).add(nextNode);
                Map<CyRtrNode, Set<CyRtrNode>> segmentVisited = mWireSegmentVisited.get(nextMuxPath);
                CyCollectionUtils.addOrAppend(segmentVisited, nextNode.getTopLevelSegmentNode(), nextNode, HashSet::new);
                CyDirection nextDirection = nextPair.getItem2();
                // In order to accommodate nets with fanout trees, once a node has been visited
                // in a given wire segment, its cost is considered discounted from the overall
                // path cost.
                // Note: The segmentVisited data is already updated, so if segmentVisited.size() == 1
                // implies that this is the first time we've visited the node.
                double nextCost = cost + ((segmentVisited.get(nextNode.getTopLevelSegmentNode()).size() == 1)
                                          ? mNodeCostFunction.apply(nextNode) : 0);
                // Example with segment cost 5: entering a fresh segment at node A adds 5, and
                // moving on to node B of the same segment adds 0. After passing a mux the segment
                // map is new, so the 5 is paid again.
                mQueue.add(new NodeData(nextNode, node, nextDirection, nextMuxPath, nextCost));
            }
        }
        return node;
    }
    
    /**
     * Determine if a given node is valid to expand based on a number of
     * conditions:
     * 1) Node has not been visited yet
     * 2) Top level segments are valid to visit and match
     * 3) The given valid function returns true
     * 4) Mux conditions are satisfied
     */
    private boolean shouldVisitNode(CyRtrNode node, MuxPath muxPath, CyRtrNode nextNode) {
        // The checks use &= rather than &&, so all of them run for every candidate. This includes
        // the valid predicate and the mux check on already-visited nodes.
        boolean shouldVisit = !isNodeVisited(muxPath, nextNode);
        shouldVisit &= isWireSegmentValid(muxPath, node, nextNode);
        shouldVisit &= (mNodeValidFunction == null) || mNodeValidFunction.test(nextNode);
        shouldVisit &= isMuxConnectionValid(node, nextNode);
        return shouldVisit;
    }
    
    /**
     * Given a link going to node "next" from node "current",
     * check if either of them are Mux nodes, and return
     * false if the locked Mux paths prevent visiting the
     * nextNode. M-A-B is a locked node. If B is ever visited,
     * that is an invalid Mux path.
     */
    private boolean isMuxConnectionValid(CyRtrNode current, CyRtrNode next) {
        CyPair<CyRtrMuxNode, CyRtrNode> muxInfo = findMuxInPair(current, next);
        boolean isValid;
        if(muxInfo == null) {
            isValid = true;
        } else {
            CyRtrMuxNode muxNode = muxInfo.getItem1();
            CyRtrNode otherNode = muxInfo.getItem2();
            // An unlocked mux accepts any neighbour; a locked one accepts only the neighbours
            // recorded on a traced route.
            isValid = !mLockedMuxes.containsKey(muxNode) || mLockedMuxes.get(muxNode).contains(otherNode);
        }
        return isValid;
    }

    private MuxPath getNextMuxPath(@NotNull MuxPath muxPath, @NotNull CyRtrNode node, @NotNull CyRtrNode nextNode) {
        MuxPath nextMuxPath;
        // Create a new node path if we've encountered a new Mux node.
        if(nextNode instanceof CyRtrMuxNode) {
            CyRtrMuxNode muxNode = (CyRtrMuxNode)nextNode;
            // The side is part of the new path, so entering the same mux from the left and from
            // the right gives separate paths.
            boolean isLeftConnect = muxNode.isLeftConnection(node);
            int connectCount = isLeftConnect ? muxNode.getLeftEdges().size() : muxNode.getRightEdges().size();
            nextMuxPath = muxPath.getNextMuxPath(muxNode, isLeftConnect);
            // MuxPaths with only a single connecting edge factor the previous MuxPath's visited
            // set, since you can't trace another MuxPath to use up that resource.
            Set<CyRtrNode> visited = (connectCount > 1) ? new HashSet<>() : mVisitedSets.get(muxPath);
            // putIfAbsent keeps the visited set of an equal path created earlier. With a single
            // entry edge the new path shares the previous path's set object, so additions made
            // through either path show in both.
            mVisitedSets.putIfAbsent(nextMuxPath, visited);
            // Reset the wire segment as new paths from the current Mux create new wire segment branches
            mWireSegmentVisited.put(nextMuxPath, new ConcurrentHashMap<>());
        } else {
            // Non-mux nodes stay in the current path.
            nextMuxPath = muxPath;
        }
        return nextMuxPath;
    }
    
    /**
     * Traverse MuxPaths looking for a matching wire segment where the visitSet
     * does not include this node.
     * @param muxPath Starting MuxPath (includes and continues up)
     * @param node Node for segment being traversed.
     * @param nextNode Current node entering segment to test.
     * @return true if the above conditions are met, false otherwise.
     */
    private boolean isWireSegmentValid(@NotNull MuxPath muxPath, @NotNull CyRtrNode node, @NotNull CyRtrNode nextNode) {
        // Search up the tree to see if this wire segment has already been visited
        CyRtrNode topLevelSegment = nextNode.getTopLevelSegmentNode();
        boolean sameSegmentVisit = false;
        boolean found = false;
        // The loop stops at the nearest path in the chain with an entry for this segment. Every
        // path in the chain has a segment map, because each is created with one.
        for(MuxPath currentMuxPath = muxPath; !found && currentMuxPath != null; currentMuxPath =  currentMuxPath.mBaseMuxPath) {
            Set<CyRtrNode> visitedSegments = mWireSegmentVisited.get(currentMuxPath).get(topLevelSegment);
            found = visitedSegments != null;
            if(found) {
                sameSegmentVisit = visitedSegments.contains(node);
            }
        }
        
        // If we saw this working segment from a previous node, it must be the same node
        // as the one going in now.
        if(!sameSegmentVisit && found) {
            // Example: segment S was reached at node X. Moving from X to Y inside S is allowed
            // because X is in S's set, but entering Y from an outside node Z is refused.
            return false;
        }
        return true;
    }

    /**
     * Traverse the MuxPaths to see if the given node has been visited
     * in this path at all.
     * @param muxPath Path to start traversal from 
     * @param node Node to check for.
     * @return True if node has been visited in this MuxPath, false otherwise.
     */
    private boolean isNodeVisited(@NotNull MuxPath muxPath, @NotNull CyRtrNode node) {
        // Search up the tree to see if this node has already been visited
        MuxPath currentMuxPath = muxPath;
        boolean found = false;
        // The whole chain back to the root is checked, so a node used before a mux cannot be
        // reused after it.
        while(!found && currentMuxPath != null) {
            found = mVisitedSets.get(currentMuxPath).contains(node);
            currentMuxPath = currentMuxPath.mBaseMuxPath;
        }
        
        return found;
    }

    /**
     * Data about a specific node and path that reached that node.
     */
    @CyImmutable
    private static class NodeData {
        private final CyRtrNode mNode;
        /**
         * This is null only for the start entry.
         */
        private final CyRtrNode mParent;
        private final CyDirection mDirection;
        private final MuxPath mMuxPath;
        private final double mCost;
        
        public NodeData(@NotNull CyRtrNode node, CyRtrNode parent, @NotNull CyDirection direction,
                @NotNull MuxPath muxPath, double pathCost) {
            mNode = node;
            mParent = parent;
            mDirection = direction;
            mMuxPath = muxPath;
            mCost = pathCost;
        }

        public CyRtrNode getNode() {
            return mNode;
        }
        
        public CyRtrNode getParentNode() {
            return mParent;
        }
        
        public CyDirection getDirection() {
            return mDirection;
        }
        
        public MuxPath getMuxPath() {
            return mMuxPath;
        }
        
        public double getCost() {
            return mCost;
        }
    }
    
    /**
     * MuxPath represents set of Muxes previously traversed.  The tree is traversed from
     * last to first Mux and are linked together.
     */
    @CyImmutable
    private static class MuxPath {
        /**
         * MuxPath is a linked list from the newest mux back to the root; the root has neither a
         * mux nor a base.
         */
        private final MuxPath mBaseMuxPath;
        private final CyRtrMuxNode mNode;
        private final boolean mIsLeftConnect;
        private final int mHashCode;
        
        /**
         * Empty MuxPath constructor.
         */
        public MuxPath() {
            this(null, null, false);
        }

        private MuxPath(MuxPath oldMuxPath, CyRtrMuxNode node, boolean isLeftConnect) {
            mBaseMuxPath = oldMuxPath;
            mNode = node;
            mIsLeftConnect = isLeftConnect;
            // The hash is computed once from the base's hash (0 at the root), the mux and the
            // side, so equal chains hash equally.
            mHashCode = CyObjectUtils.generateHashCode((oldMuxPath == null) ? 0 : oldMuxPath.mHashCode, CyObjectUtils.getHashCode(node), Boolean.hashCode(isLeftConnect));
        }
        
        /**
         * Create a new MuxPath that expands on this MuxPath instance.
         */
        public MuxPath getNextMuxPath(@NotNull CyRtrMuxNode node, boolean isLeftConnect) {
            return new MuxPath(this, node, isLeftConnect);
        }
        
        public MuxPath getPrevMuxPath() {
            return mBaseMuxPath;
        }

        @Override
        public boolean equals(Object other) {
            boolean result;
            if(other instanceof MuxPath) {
                MuxPath otherMuxPath = (MuxPath)other;
                result = mIsLeftConnect == otherMuxPath.mIsLeftConnect;
                // A null mux or base on this side is not compared.
                result &= (mNode == null) || mNode.equals(otherMuxPath.mNode);
                result &= (mBaseMuxPath == null) || mBaseMuxPath.equals(otherMuxPath.mBaseMuxPath);
            } else {
                result = false;
            }
            
            return result;
        }

        @Override
        public int hashCode() {
            return mHashCode;
        }
    }

    /**
     * Exception thrown when a node has not been reached as part of the current expansion.
     */
    @CyImmutable
    public static class UnknownTargetException extends Exception {
        @CyConst
        private static final long serialVersionUID = -4276311090487874107L;
        private final CyRtrNode mTarget;
        
        public UnknownTargetException(CyRtrNode target) {
            mTarget = target;
        }
        
        public CyRtrNode getInvalidTarget() {
            return mTarget;
        }
    }
}
