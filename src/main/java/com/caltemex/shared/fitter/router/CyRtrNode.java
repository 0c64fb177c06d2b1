package com.caltemex.shared.fitter.router;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyGraphNode;
import com.caltemex.shared.fitter.fitlib.CyFitChipNetGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

/**
 * Base class for any Graph Algo node used for the routing.
 */
public class CyRtrNode implements ICyGraphNode<CyRtrNode, CyRtrEdge> {
    /**
     * Minimum cost value that a CyRtrNode can have.
     */
    @CyConst
    private static final double MINIMUM_COST = 0.1;
    /**
     * String name for this node.
     */
    private final String mName;
    /**
     * Base cost for this node. This is used as a basic offset
     * for routing.
     */
    private final double mBaseCost;
    /**
     * Current cost for this node. This is a modified value.
     */
    private double mCost;
    /**
     * Maximum capacity of how many nets can use this node.
     */
    private final int mCapacity;
    /**
     * Map of current net assignments using this node, including quantity.
     */
    private Map<CyFitChipNetGroup, Integer> mUsage;
    /**
     * Current routing history for this node.
     */
    private int mHistory;
    /**
     * Top level segment for this node. For ungrouped nodes, it would be itself.
     */
    private CyRtrNode mTopLevelSegmentNode;
    /**
     * Bucket of nodes that are part of the same routing wire segment.
     */
    private Set<CyRtrNode> mSegmentNodes;
    /**
     * Internal list of edges.
     */
    private Set<CyRtrEdge> mEdges;
    /**
     * Read-only view of the edges.
     */
    private Collection<CyRtrEdge> mEdgesReadOnly;
    
    /**
     * Construct a default node with base cost of 1 and capacity of 1.
     * @param name Unique name of this node.
     */
    public CyRtrNode(@NotNull String name) {
        this(name, 1.0, 1);
    }

    /**
     * Construct a default node with capacity of 1 and  the specified base cost.
     * @param name Unique name of this node.
     * @param cost Base cost of the node.
     */
    public CyRtrNode(@NotNull String name, int cost) {
        // The int cost is widened to a double.
        this(name, cost, 1);
    }
    
    /**
     * Construct a node with all the parameters specified.
     * @param name Unique name of the node.
     * @param baseCost Base cost of the node.
     * @param capacity Capacity of the node.
     */
    public CyRtrNode(@NotNull String name, double baseCost, @Min(1) int capacity) {
        // A base cost of zero is accepted.
        CyAssert.check(0 <= baseCost, CySharedResources.verbatim("Routing node base cost should always be positive"));
        mName = name;
        mBaseCost = baseCost;
        mCapacity = capacity;
        // reset is final, so calling it from the constructor cannot run subclass code. It sets
        // mCost to the base cost and creates the usage map.
        reset();
        // This set must exist before setTopLevelSegment(this), which adds this node to its own
        // segment set.
        mSegmentNodes = new HashSet<>();
        // Set the top level segment node to this node by default, which can be re-defined later
        setTopLevelSegment(this);
        mEdges = new HashSet<>();
        // The read-only view is backed by mEdges, so edges added later show up in it.
        mEdgesReadOnly = Collections.unmodifiableCollection(mEdges);
    }
    
    /**
     * Add an edge onto this node.
     * @param edge Edge to add
     */
    void addEdge(CyRtrEdge edge) {
        mEdges.add(edge);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public Collection<CyRtrEdge> getEdges() {
        return mEdgesReadOnly;
    }

    @Override
    public double getCost() {
        return mCost;
    }
    
    /**
     * Return maximum capacity.
     * @return Max capacity.
     */
    public int getCapacity() {
        return mCapacity;
    }
    
    /**
     * Return current routing usage.
     * @return Current usage.
     */
    public int getUsage() {
        // This counts distinct net groups, not total uses: net A added twice and net B once give
        // 2.
        return mUsage.size();
    }
    
    /**
     * Increase net usage for this node.
     */
    public void increaseUsage(CyFitChipNetGroup netGroup) {
        Integer usage = mUsage.getOrDefault(netGroup, 0);
        usage++;
        mUsage.put(netGroup, usage);
    }
    
    /**
     * Decrease net usage for this node, removing the net once its usage reaches zero.
     */
    public void decreaseUsage(CyFitChipNetGroup netGroup) {
        Integer usage = mUsage.getOrDefault(netGroup, 0);
        // Decreasing a net that has no usage fails the assertion.
        CyAssert.check(usage  > 0, CySharedResources.verbatim("Removed usage for net that was never added"));
        usage--;
        if(usage == 0 ) {
            // Removing the entry at zero keeps getUsage counting only nets still in use.
            mUsage.remove(netGroup);
        } else {
            mUsage.put(netGroup, usage);
        }
    }
    
    /**
     * Reset the accumulated history for this node to zero before
     * beginning a new algorithm iteration.
     */
    public void clearHistory() {
        mHistory = 0;
    }
    
    /**
     * Increase the accumulated history value for this node after
     * each algo iteration.
     * @param amount Number of algo iterations node was overused.
     */
    public void increaseHistory(@Min(0) int amount) {
        mHistory += amount;
    }
    
    /**
     * Update current node's cost based on usage/history factors.
     * @param historyFactor Factor to amplify history accumulation
     * @param usageFactor Factor to amplify capacity usage
     */
    public void updateCost(double historyFactor, double usageFactor) {
        // Example: base 1, history 2, historyFactor 0.5, usage 1 of capacity 2 and usageFactor 2
        // give (1 + 1) * (1 + 0.5 * 2) = 4. With no usage and no history the result is the base
        // cost.
        mCost = (mBaseCost + (historyFactor * mHistory)) * (1 + (((double)getUsage() / mCapacity) * usageFactor));
    }
    
    /**
     * Get the 'discounted' cost for this node.
     * @return Minimum cost of a node traversal.
     */
    public double getMinimizedCost() {
        // Every node returns the same constant, whatever its cost and usage.
        return MINIMUM_COST;
    }
    
    /**
     * Get the top level segment node that represents the wire segment that this
     * node belongs to.
     * @return top level wire segment node.
     */
    public CyRtrNode getTopLevelSegmentNode() {
        return mTopLevelSegmentNode;
    }

    /**
     * Set the top level segment node that should be used by this node. This is
     * only provided for intermediate setup stages and should not be called by
     * the iterator.
     * @param topLevelSegment Segment node to use for this node.
     */
    public void setTopLevelSegment(CyRtrNode topLevelSegment) {
        // A node may be re-pointed only while it still points to itself, so the constructor's call
        // plus one later call are allowed.
        CyAssert.check(mTopLevelSegmentNode == null || mTopLevelSegmentNode.equals(this),
                CySharedResources.verbatim("setTopLevelSegment called multiple times outside of constructor."));
        mTopLevelSegmentNode = topLevelSegment;
        // The node joins the new top node's segment set but is not removed from the set it was in
        // before.
        mTopLevelSegmentNode.mSegmentNodes.add(this);
    }
    
    /**
     * Get the set of all segment nodes that are part of
     * this node's wire segment.
     * @return Nodes part of this wire segment.
     */
    public Set<CyRtrNode> getSegmentNodes() {
        return mSegmentNodes;
    }
    
    /**
     * Reset this node to an unutilized state.
     */
    public final void reset() {
        mCost = mBaseCost;
        // A new map discards all net usage; edges and segment membership are kept.
        mUsage = new ConcurrentHashMap<>();
        mHistory = 0;
    }

    @Override
    public String toString() {
        return getName();
    }
}
