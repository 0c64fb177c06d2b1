package com.caltemex.shared;

/// <summary>
/// Interface for representing a graph edge or hyper edge.
/// </summary>
/// <typeparam name="N">type of graph node</typeparam>
/// <typeparam name="E">type of graph edge</typeparam>
/// <threadsafety instance="false" static="false"/>
public interface ICyGraphEdge<
    N extends ICyGraphNode<N, E>,
    E extends ICyGraphEdge<N, E>>
{
    /// <summary>
    /// Is edge directed
    /// </summary>
    /// <returns>true if directed, otherwise false</returns>
    boolean isDirected();

    /// <summary>
    /// Gets the first node of the Edge
    /// </summary>
    /// <returns>first node</returns>
    N getNode1();

    /// <summary>
    /// Gets the second node of the Edge
    /// </summary>
    /// <returns>second node</returns>
    N getNode2();
}
