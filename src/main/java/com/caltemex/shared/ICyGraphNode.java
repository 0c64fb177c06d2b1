package com.caltemex.shared;

import java.util.Collection;

/**
 * Interface for representing a graph Node.
 * @param <N> Graph Node interface
 * @param <E> Graph Edge interface
 * @threadsafety instance="false" static="false"
 */
public interface ICyGraphNode<
    N extends ICyGraphNode<N, E>,
    E extends ICyGraphEdge<N, E>>
{
    /// <summary>
    /// Gets the name of the node
    /// </summary>
    /// <returns>node name</returns>
    String getName();

    /// <summary>
    /// Gets the additive cost associated with this node
    /// </summary>
    /// <returns>node cost</returns>
    double getCost();

    /// <summary>
    /// Gets the edges connected to this node
    /// </summary>
    /// <returns>edges connected to this node</returns>
    Collection<E> getEdges();

    /// <summary>
    /// Gets the next node and its associated direction when navigating through an edge
    /// </summary>
    /// <param name="edge">edge to navigate</param>
    /// <param name="direction">direction of the edge</param>
    /// <returns>next node and its associated direction when navigating through an edge</returns>
    @SuppressWarnings({ "unchecked" })
    default CyPair<N, CyDirection> getNextNode(E edge, CyDirection direction)
    {
        // Passes through unchanged except when a directed edge is walked with a direction other
        // than INPUT or OUTPUT. In that case it is derived from which end this node is on.
        CyDirection nextDirection = direction;
        N neighbor;
        // if edge is directed
        if(edge.isDirected())
        {
            // if direction is input
            if(CyDirection.INPUT == direction)
            {
                // On a directed edge, INPUT always moves to node1 and OUTPUT to node2, whichever
                // end this node is.
                neighbor = edge.getNode1();
            }
            // if direction is output
            else if(CyDirection.OUTPUT == direction)
            {
                neighbor = edge.getNode2();
            }
            else
            {
                // pick the node that is not this object
                neighbor = edge.getNode2();
                // Equality, not identity, selects the other end, so an equal but distinct node1 is
                // treated as this node.
                if(neighbor.equals(this))
                {
                    neighbor = edge.getNode1();
                }

                // Starting from node1 means continuing along the edge, so the next direction is
                // OUTPUT; otherwise it is INPUT.
                if(this.equals(edge.getNode1()))
                {
                    nextDirection = CyDirection.OUTPUT;
                }
                else
                {
                    nextDirection = CyDirection.INPUT;
                }
            }
        }
        else
        {
            // pick the node that is not this object
            neighbor = edge.getNode2();
            // For a self-loop both ends equal this node, so neighbor stays this node and null is
            // returned. Null is also returned when INPUT or OUTPUT lands on this same instance.
            if(this.equals(neighbor))
            {
                neighbor = edge.getNode1();
            }
        }

        // compare by reference
        return this == neighbor ? null : new CyPair<>(neighbor, nextDirection);
    }
}
