package com.caltemex.shared.fitter.router;

import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyTree;
import com.caltemex.shared.fitter.fitlib.ICyRoutingChipResource;

import javax.validation.constraints.NotNull;

/**
 * Routing result of a single net: the tree of routing graph nodes (CyRtrGraph nodes) found by the
 * Dijkstra search, and the equivalent tree of chip resources.
 */
@CyImmutable
public class CyRtrResult {
    /**
     * Both trees have the same shape: each chip resource node is at the position of the graph node
     * it was derived from.
     */
    private final CyTree<CyRtrNode> mNodes;
    private final CyTree<ICyRoutingChipResource> mResources;

    /**
     * Constructor.
     *
     * @param nodes      Nodes tree created from Dijkstra result for net.
     * @param resources  Resources derived from nodes.
     */
    public CyRtrResult(@NotNull CyTree<CyRtrNode> nodes, @NotNull CyTree<ICyRoutingChipResource> resources)
    {
        // Store immutable copies of the given trees.
        mNodes = nodes.createImmutableCopy();
        // Since the copies are stored, later changes to the trees passed in do not reach this
        // result.
        mResources = resources.createImmutableCopy();
    }

    /**
     * Retrieves the graph nodes for a single net.
     *
     * @return Graph nodes for a single net.
     */
    public CyTree<CyRtrNode> getNodes()
    {
        return mNodes;
    }

    /**
     * Retrieves the chip resources corresponding to graph nodes of a single net.
     *
     * @return Chip resources for a single net.
     */
    public CyTree<ICyRoutingChipResource> getChipResources()
    {
        return mResources;
    }
}
