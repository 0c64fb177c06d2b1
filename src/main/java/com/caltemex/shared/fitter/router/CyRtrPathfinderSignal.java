package com.caltemex.shared.fitter.router;

import com.caltemex.shared.CyDirection;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CyTree;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.fitter.fitlib.CyFitChipNet;
import com.caltemex.shared.fitter.fitlib.CyFitChipPortBit;
import com.caltemex.shared.fitter.fitlib.ICyRoutingChipResource;
import com.caltemex.shared.utils.CyUtilityCtorException;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

/**
 * This class implements routing of an individual net in the PathFinder style router.
 *
 * <p>The net is routed by a Dijkstra search on the routing graph from the net source to its
 * locked resources and targets.  Node cost is the cost of the node's top level segment, or its
 * minimized cost when the node's chip resource is locked for the net.</p>
 */
@CyImmutable
public final class CyRtrPathfinderSignal {
    /**
     * Private constructor; this utility class must not be instantiated.
     */
    private CyRtrPathfinderSignal()
    {
        throw new CyUtilityCtorException();
    }

    /**
     * Route a single net on the routing graph.
     *
     * @param graph     Routing graph on which routing must be performed.
     * @param net       The net to be routed.
     * @param logger    Logger to report messages.
     * @return Routing result or error code upon failure.
     */
    public static CyRsltOrErr<CyRtrResult> route(
            @NotNull CyRtrGraph graph, @NotNull CyFitChipNet net, ICyLogger logger)
    {
        CyRtrNode start = graph.getRoutingNode(net.getSource());
        CyDirection startDirection = net.getSource().Port.getDirection();
        Collection<CyRtrNode> ends = new LinkedList<>();
        // Resources locked for this net cost their segment's minimized cost, which pulls the
        // search through them; all other nodes pay the segment's current cost.
        Function<CyRtrNode, Double> nodeCostFunction = n ->  net.getLockedResources().contains(graph.getChipResource(n))
                                                     ? n.getTopLevelSegmentNode().getMinimizedCost()
                                                     : n.getTopLevelSegmentNode().getCost();

        // Locked resources are added as endpoints before targets, so the found tree must reach
        // them as well as every target.
        if (!net.getLockedResources().isEmpty()){
            // find routing node for each locked resource, there can be multiple endpoints for a net.
            for (ICyRoutingChipResource lockedResource : net.getLockedResources()) {
                CyRtrNode end = graph.getRoutingNode(lockedResource);

                // add endpoint node to ends
                ends.add(end);
            }
        }

        for (CyFitChipPortBit target : net.getTargets()) {

            // find routing node for each target.
            CyRtrNode end = graph.getRoutingNode(target);

            // add endpoint node to ends
            ends.add(end);
        }

        //
        // run dijkstra to find lowest cost path from start to the endpoints in ends.
        //
        CyTree<CyRtrNode> path = graph.runDijkstra(start, startDirection, ends, nodeCostFunction, n -> nodeMatchesIp(graph, net, n), logger);

        // create routing result
        CyRsltOrErr<CyRtrResult> rslt;
        // A null path means no tree reaches every endpoint; an error result is returned and no
        // usage is touched.
        if (path != null) {
            //
            // notes:
            // The path created from the graph search is in terms of CyRtrGraph nodes (CyRtrNode).  We now build an
            // equivalent tree for the path, but in terms of the chip resources, not the routing graph nodes.
            //
            Map<CyTree<CyRtrNode>, CyTree<ICyRoutingChipResource>> copyMap = new ConcurrentHashMap<>();
            Iterator<CyTree<CyRtrNode>> iterator = path.getDepthFirstIterator();
            // iterate over path node tree.  for each node in tree, get its chip resource,
            // then copy node to new tree in original node positions (depth and child order).
            CyTree<CyRtrNode> root = iterator.next(); // depth first iterator returns the root node first.
            // The copy has the same shape as the path: each resource node sits at its graph node's
            // depth and child position.
            CyTree<ICyRoutingChipResource> resources = new CyTree<>(graph.getChipResource(root.getData()));
            copyMap.put(root, resources);
            while (iterator.hasNext())
            {
                CyTree<CyRtrNode> rtrNode = iterator.next();
                // create resource node
                ICyRoutingChipResource resource = graph.getChipResource(rtrNode.getData());

                // find matching original tree node's parent copy, should already exist since tree is depth first enumerated.
                CyTree<CyRtrNode> rtrNodeParent = rtrNode.getParent();
                // Depth first order visits a parent before its children, so the parent's copy is
                // always present here.
                CyTree<ICyRoutingChipResource> resourceNodeParent = copyMap.get(rtrNodeParent);

                // add copy node as child.
                CyTree<ICyRoutingChipResource> resourceNode = resourceNodeParent.addChild(resource);

                // add mapping from routing node to chip resource node
                copyMap.put(rtrNode, resourceNode);
            }

            // Create routing result.
            CyRtrResult rtrRslt = new CyRtrResult(path, resources);
            rslt = new CyRsltOrErr<>(rtrRslt);
        }    
        else 
        {
            // No route exists.  return error.
            rslt = new CyRsltOrErr<>(new CyErr(String.format(
                CySharedResources.translate("No route exists for net: %1$s"), net.getName())));
        }

        return rslt;
    }

    /**
     * Determine whether a particular node is allowed for a net.  Nodes whose hierarchical name starts with
     * the graph name or contains no '.' are always allowed; other nodes must match all allowed IP patterns
     * of the net.  This method is passed to Dijkstra search method as a lambda.
     *
     * @param graph Chip routing resource graph.
     * @param net   Net to be routed.
     * @param node  Routing graph node.
     * @return True if node matches.
     */
    private static boolean nodeMatchesIp(@NotNull CyRtrGraph graph, @NotNull CyFitChipNet net, @NotNull CyRtrNode node)
    {
        ICyRoutingChipResource rsc = graph.getChipResource(node);
        String nodeLocName = rsc.getHierarchicalName();
        // Names starting with the graph name, or with no '.', skip the allowed IP check.
        boolean matches = nodeLocName.startsWith(graph.getName()) || -1 == nodeLocName.indexOf('.');
        if (!matches)
        {
            // Every pattern must match; find accepts a match anywhere in the name, and an empty
            // pattern list allows the node.
            matches = true;
            for (Pattern ipPattern : net.getAllowedIp())
            {
                if (!ipPattern.matcher(nodeLocName).find())
                {
                    matches = false;
                    break;
                }
            }
        }
        return matches;
    }
}
