package com.caltemex.shared;

import java.util.Collection;

/// <summary>
/// Interface for representing a graph.
/// </summary>
/// <typeparam name="N">type of graph node</typeparam>
/// <typeparam name="E">type of graph edge</typeparam>
/// <threadsafety instance="false" static="false"/>
public interface ICyGraph<
        N extends ICyGraphNode<N, E>,
        E extends ICyGraphEdge<N, E>>
{
    /// <summary>
    /// Get the nodes of the graph
    /// </summary>
    /// <returns>nodes of the graph</returns>
    Collection<N> getNodes();

    /// <summary>
    /// Get the edges of the graph
    /// </summary>
    /// <returns>edges of the graph</returns>
    Collection<E> getEdges();
}
