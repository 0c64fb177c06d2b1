package com.caltemex.shared.fitter.router;

import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.ICyGraphEdge;

import javax.validation.constraints.NotNull;

/** An edge (wire / pin) of the resource graph, directed or undirected */
@CyImmutable
public final class CyRtrEdge implements ICyGraphEdge<CyRtrNode, CyRtrEdge> {
    private final String mName;
    private final boolean mDirected;
    private final CyRtrNode mNode1;
    private final CyRtrNode mNode2;

    /**
     * Private so that edges are made only through createEdge, which registers each one with its
     * endpoints.
     */
    private CyRtrEdge(@NotNull String name, @NotNull CyRtrNode node1, @NotNull CyRtrNode node2, boolean isDirected) {
        mName = name;
        mDirected = isDirected;
        mNode1 = node1;
        mNode2 = node2;
    }

    /**
     * Create edge between two nodes and register it with both of them.
     * It is the responsibility of the caller to ensure edge creation is legal!!!
     */
    public static CyRtrEdge createEdge(@NotNull String name, @NotNull CyRtrNode node1, @NotNull CyRtrNode node2,
            boolean isDirected) {
        CyRtrEdge edge = new CyRtrEdge(name, node1, node2, isDirected);
        // Registered on both ends even when directed; direction is kept only in mDirected. If
        // node1 and node2 are the same node, addEdge runs twice on it.
        node1.addEdge(edge);
        node2.addEdge(edge);
        return edge;
    }

    /** @return the name of the edge */
    public String getName() {
        return mName;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDirected() {
        return mDirected;
    }

    /** {@inheritDoc} */
    @Override
    public CyRtrNode getNode1() {
        return mNode1;
    }

    /** {@inheritDoc} */
    @Override
    public CyRtrNode getNode2() {
        return mNode2;
    }
}
