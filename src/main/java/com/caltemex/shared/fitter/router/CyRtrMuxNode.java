package com.caltemex.shared.fitter.router;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

/**
 * CyRtrMuxNode is a special node type that modifies behavior spefically because
 * of the knowledge of where inputs come from and go to. The downstream output
 * will connect back to the upstream inputs, and not the normal connection list
 * that a given edge supplies.
 */
public class CyRtrMuxNode extends CyRtrNode {
    /**
     * Edges that are connected to the left-hand side of the Mux.
     */
    private final Map<CyRtrNode, CyRtrEdge> mLeftEdges;
    /**
     * Edges that are connected to the right-hand side of the Mux.
     */
    private final Map<CyRtrNode, CyRtrEdge> mRightEdges;

    /**
     * Construct a Mux node with specific capacity
     * @param name String name of the node.
     * @param baseCost Base cost of the Mux (cost of using this Mux)
     * @param capacity Capacity of this mux.
     */
    public CyRtrMuxNode(@NotNull String name, double baseCost, int capacity) {
        super(name, baseCost, capacity);
        mLeftEdges = new ConcurrentHashMap<>();
        mRightEdges = new ConcurrentHashMap<>();
    }
    
    @Override
    void addEdge(@NotNull CyRtrEdge edge) {
        // An edge with this mux as node1 is filed on the left, keyed by node2; any other edge goes
        // on the right, keyed by node1. Each neighbour keeps one edge per side, and a later edge
        // to the same neighbour replaces it in the map.
        if(edge.getNode1().equals(this)) {
            mLeftEdges.put(edge.getNode2(), edge);
        } else {
            mRightEdges.put(edge.getNode1(), edge);
        }
        // The edge is also kept in the base edge set, so getEdges still lists every edge.
        super.addEdge(edge);
    }
    
    /**
     * Get all the edges connected to this Mux going left.
     * @return Collections of edges to the left
     */
    public Collection<CyRtrEdge> getLeftEdges() {
        return mLeftEdges.values();
    }
    
    /**
     * Get all the edges connected to this Mux going right.
     * @return Collections of edges to the right
     */
    public Collection<CyRtrEdge> getRightEdges() {
        return mRightEdges.values();
    }
    
    /**
     * Get information about which side the given node connects to.
     * @param node Node to check
     * @return True if the node is on the left-side of the Mux, false if on the right side.
     */
    public boolean isLeftConnection(@NotNull CyRtrNode node) {
        // A node with no left edge, including an unconnected one, counts as right.
        return mLeftEdges.containsKey(node);
    }
    
    /**
     * Given a node that accesses this Mux, get all the connecting edges on
     * the connecting side (left access gives the set of right edges).
     * @param parent Access node to this Mux.
     * @return Collection of connecting edges.
     */
    public Collection<CyRtrEdge> getConnectingEdges(@NotNull CyRtrNode parent) {
        // Any parent not on the left gets the left edges. ConcurrentHashMap rejects null keys, so
        // parent must be non-null.
        return mLeftEdges.containsKey(parent) ? mRightEdges.values() : mLeftEdges.values();
    }
    
}
