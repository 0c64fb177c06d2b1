package com.caltemex.shared.fitter.router;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyDirection;
import com.caltemex.shared.CyEnvironment;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyProfiler;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CyTree;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.fitter.fitlib.CyFitChipNet;
import com.caltemex.shared.fitter.fitlib.CyFitChipNetGroup;
import com.caltemex.shared.fitter.fitlib.CyFitChipPortBit;
import com.caltemex.shared.fitter.fitlib.ICyRoutingChipResource;
import com.caltemex.shared.utils.CyUtilityCtorException;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

/**
 * Global router implementation using CyRtrPathfinderSignal for routing individual nets.
 */
@CyImmutable
public final class CyRtrPathfinderGlobal {

    @CyConst
    private static final String LIST_ITEM_SEPARATOR = CySharedResources.translate(", ");

    /**
     * Private constructor; this utility class must not be instantiated.
     */
    private CyRtrPathfinderGlobal()
    {
        throw new CyUtilityCtorException();
    }

    /**
     * Perform global routing.
     *
     * @param graph                  Routing graph on which routing is performed.
     * @param nets                   Nets that must be routed.
     * @param logger                 Logger to report messages.
     * @param histFact               History update factor.
     * @param useFactInit            Initial usage factor value.
     * @param useFactMult            Usage factor update multiplier.
     * @param maxIters               Maximum number of routing iterations to attempt.  If routing is not successful after this
     *                               number of iterations, routing fails.
     * @return Routing results, or an error code upon failure.
     */
    public  static CyRsltOrErr<Map<CyFitChipNet, CyRtrResult>> route(
            @NotNull CyRtrGraph graph, @NotNull Collection<CyFitChipNetGroup> nets, @NotNull ICyLogger logger,
            double histFact, double useFactInit, double useFactMult, @Min(1) int maxIters)
    {
        CyErr err = CyErr.OK;
        double useFactor = 0;

        Map<CyFitChipNet, CyRtrResult> results = new ConcurrentHashMap<>();
        final CyProfiler profiler = new CyProfiler();
        // The loop ends early on the first routing error, after an iteration that leaves no
        // overused segment, or after maxIters iterations.
        for (int i = 0; err.isOk() && i < maxIters; ++i) {
            profiler.start();
            logger.log(ICyLogger.Level.INFO,
                CySharedResources.verbatim("Global routing iteration %1$d"), i);
            // Each iteration covers every group; from iteration 1 on, only nets whose current
            // result is congested are ripped up and rerouted.
            for (CyFitChipNetGroup netGroup : nets) {
                err = routeNetGroup(graph, netGroup, i, histFact, useFactor, results, logger);
                if (err.isNotOk()) {
                    break;
                }
            }
            profiler.stop();
            long milliSeconds = profiler.getElapsedWall(CyProfiler.Unit.MILLISECOND);
            logger.log(ICyLogger.Level.INFO, CySharedResources.verbatim("Global routing iteration %1$d took %2$d ms"), i, milliSeconds);
            // Every call logs the overused nets, so the final iteration's list can be logged
            // twice, here and after the loop.
            if (!isCongested(results, logger))
            {
                break;
            }
            // Iterations 0 and 1 both use a usage factor of 0, iteration 2 uses useFactInit, and
            // later ones multiply by useFactMult. E.g. init 0.5, mult 2 gives 0, 0, 0.5, 1.0, 2.0.
            useFactor = 1 == i ? useFactInit : useFactor * useFactMult;
            increaseHistory(results, histFact, useFactor);
        }

        // Congestion left after the last iteration fails routing, and its message replaces any
        // routing error already held in err.
        if (isCongested(results, logger)) {
            err = new CyErr(createRoutingFailedMessage(graph, results));
        }

        return err.isOk() ? new CyRsltOrErr<>(results) : new CyRsltOrErr<>(err);
    }

    /**
     * Route each net in the provided net group.
     *
     * @param graph     Routing graph on which routing is being performed.
     * @param netGroup  Net group.
     * @param i         Routing iteration number.
     * @param histFact  History update factor.
     * @param useFactor Usage factor.
     * @param results   Collection into which routing results are added.
     * @param logger    Logger to report messages.
     * @return Whether nets were successfully routed.  If false, error message is returned.
     */
    private static CyErr routeNetGroup(
            CyRtrGraph graph, CyFitChipNetGroup netGroup, int i, double histFact, double useFactor,
            Map<CyFitChipNet, CyRtrResult> results, ICyLogger logger)
    {
        CyErr err = CyErr.OK;
        // Nets are routed in group order, so usage and cost added by earlier nets steer the search
        // for later ones.
        for (CyFitChipNet net : netGroup.Nets) {
            err = routeNet(graph, net, netGroup, i, histFact, useFactor, results, logger);
            if (err.isNotOk()) {
                break;
            }
        }
        return err;
    }

    /**
     * Route an individual net of a net group.
     *
     * @param graph     Routing graph on which routing is being performed.
     * @param net       Net that must be routed.
     * @param netGroup  Net group that the net belongs to.
     * @param i         Routing iteration number.
     * @param histFact  History update factor.
     * @param useFactor Usage factor.
     * @param results   Collection into which routing results are added.
     * @param logger    Logger to report messages.
     * @return Whether net was successfully routed.  If false, error message is returned.
     */
    private static CyErr routeNet(
            CyRtrGraph graph, CyFitChipNet net, CyFitChipNetGroup netGroup, int i, double histFact, double useFactor,
            Map<CyFitChipNet, CyRtrResult> results, ICyLogger logger)
    {
        CyErr err = CyErr.OK;
        // on the first iteration, or if the last routing result is congested, remove it, and re-route.
        if (i == 0 || isCongested(results.get(net))){
            // The old route's usage is released before the search so the net does not compete with
            // its own previous path.
            ripUpNet(net, netGroup, results);
            CyRsltOrErr<CyRtrResult> rslt = CyRtrPathfinderSignal.route(graph, net, logger);
            if (rslt.isOk()) {
                CyRtrResult routeRslt = rslt.getValue();
                results.put(net, routeRslt);
                updateUsage(routeRslt, netGroup, histFact, useFactor);
            } else {
                err = rslt.getError();
            }
        }
        return err;
    }

    /**
     * Check if any nets are congested.
     *
     * @param results Routing results.
     * @param logger  Logger to report messages.
     * @return true if any of the nets are still congested.
     */
    private static boolean isCongested(@NotNull Map<CyFitChipNet, CyRtrResult> results, @NotNull ICyLogger logger)
    {
        // Scans every result rather than returning at the first hit, so the log lists all
        // congested nets.
        boolean isCongested = false;

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<CyFitChipNet, CyRtrResult> entry : results.entrySet()) {
            CyRtrResult rslt = entry.getValue();
            if (isCongested(rslt)) {
                isCongested = true;

                sb.append(entry.getKey().getName()).append(CyEnvironment.NEW_LINE);
            }
        }

        if (sb.length() > 0) {
            logger.log(
                ICyLogger.Level.INFO,
                CySharedResources.verbatim("Overused nets:%1$s%2$s"),
                CyEnvironment.NEW_LINE,
                sb.toString());
        }

        return isCongested;
    }

    /**
     * Check if the specified routing result is congested.
     *
     * @param result Routing result for a specific net.
     * @return true if net is congested.
     */
    private static boolean isCongested(@NotNull CyRtrResult result)
    {
        boolean isCongested = false;

        // Iterating a tree yields subtrees; each is judged by its top level segment, because usage
        // and capacity are kept there.
        for (CyTree<CyRtrNode> treeNode : result.getNodes()) {
            CyRtrNode node = treeNode.getData().getTopLevelSegmentNode();
            // Usage equal to capacity is allowed; only strictly higher usage counts as congestion.
            if (node.getUsage() > node.getCapacity()) {
                isCongested = true;
                break;
            }
        }

        return isCongested;
    }

    /**
     * After an iteration that leaves congestion, raise the history of each overused segment by one
     * and update its cost, so the next iteration sees it.
     *
     * @param results  Routing results.
     * @param histFact History update factor.
     * @param useFact  Usage factor of the next iteration.
     */
    private static void increaseHistory(@NotNull Map<CyFitChipNet, CyRtrResult> results, double histFact, double useFact)
    {
        Set<CyRtrNode> overusedNodes = new LinkedHashSet<>();
        for (CyRtrResult rslt : results.values()) {
            for (CyTree<CyRtrNode> treeNode : rslt.getNodes()) {
                CyRtrNode node = treeNode.getData().getTopLevelSegmentNode();
                if (node.getUsage() > node.getCapacity()) {
                    overusedNodes.add(node);
                }
            }
        }
        for (CyRtrNode node : overusedNodes) {
            node.increaseHistory(1);
            node.updateCost(histFact, useFact);
        }
    }

    /**
     * Remove the routing result of a net and release the usage of its nodes.
     *
     * @param net      Net for which results should be removed.
     * @param netGroup Net group that net belongs to.
     * @param rslts    Collection of routing results.
     */
    private static void ripUpNet(
            @NotNull CyFitChipNet net, @NotNull CyFitChipNetGroup netGroup, @NotNull Map<CyFitChipNet, CyRtrResult> rslts)
    {
        CyRtrResult rslt = rslts.remove(net);
        if (rslt == null) {
            return;
        }

        // Several graph nodes can share one top level segment; the set makes each segment lose
        // this group's usage only once per net.
        Set<CyRtrNode> updateUsageNodes = new LinkedHashSet<>();
        for (CyTree<CyRtrNode> treeNode : rslt.getNodes()) {
            updateUsageNodes.add(treeNode.getData().getTopLevelSegmentNode());
        }

        // Only usage is lowered here; cost is recomputed when usage increases.
        for (CyRtrNode node : updateUsageNodes) {
            node.decreaseUsage(netGroup);
        }
    }

    /**
     * Update usage in routing data structures based upon presence of nodes in net routing tree.
     *
     * @param rslt     Routing result.
     * @param netGroup Net group that net belongs to.
     * @param histFact History update factor.
     * @param useFact  Usage factor.
     */
    private static void updateUsage(@NotNull CyRtrResult rslt, @NotNull CyFitChipNetGroup netGroup, double histFact, double useFact)
    {
        // Dedupes top level segments so each is charged once per net, matching the release in
        // ripUpNet.
        Set<CyRtrNode> updateUsageNodes = new LinkedHashSet<>();
        for (CyTree<CyRtrNode> treeNode : rslt.getNodes()) {
            CyRtrNode node = treeNode.getData();
            updateUsageNodes.add(node.getTopLevelSegmentNode());
        }

        for (CyRtrNode node : updateUsageNodes) {
            // Cost is recomputed right after the increase so the next nets searched see the new
            // usage.
            node.increaseUsage(netGroup);
            node.updateCost(histFact, useFact);
        }
    }

    /**
     * Generate error message when routing fails.
     *
     * @param graph   Routing graph.
     * @param results Routing result collection.
     * @return Error message with names of congested nets and congested wires resources if any.
     */
    private static String createRoutingFailedMessage(CyRtrGraph graph, Map<CyFitChipNet, CyRtrResult> results)
    {
        // Sets collapse repeats from the nested tree walk, so each net and resource is named once;
        // listing order follows hash set iteration.
        Set<CyFitChipNet> congestedNets = new HashSet<>();
        Set<ICyRoutingChipResource> congestedResources = new HashSet<>();
        for (Map.Entry<CyFitChipNet, CyRtrResult> entry : results.entrySet())
        {
            for (CyTree<CyRtrNode> tree : entry.getValue().getNodes())
            {
                for (CyTree<CyRtrNode> treeNode : tree)
                {
                    CyRtrNode node = treeNode.getData().getTopLevelSegmentNode();

                    if (node.getUsage() > node.getCapacity())
                    {
                        congestedNets.add(entry.getKey());

                        ICyRoutingChipResource resource = graph.getChipResource(node);
                        // Only physical wire connectors are named; if none are overused, the
                        // message lists just the nets.
                        if (resource.isPhysicalWireConnector())
                        {
                            congestedResources.add(resource);
                        }
                    }
                }
            }
        }

        String netString = String.join(
                LIST_ITEM_SEPARATOR,
                congestedNets.stream().map(n -> createNetDisplayNames(n)).collect(Collectors.toList()));

        String errorMsg;
        if (congestedResources.isEmpty())
        {
            errorMsg = String.format(CySharedResources.translate("Resource overuse between nets: '%1$s'."), netString);
        }
        else
        {
            String resourceString = String.join(
                    LIST_ITEM_SEPARATOR,
                    congestedResources.stream().map(n -> n.getName()).collect(Collectors.toList()));

            errorMsg = String.format(CySharedResources.translate("Resources '%1$s' are overused between nets: \'%2$s\'."), resourceString, netString);
        }

        return errorMsg;
    }

    /**
     * Create displayable name for net.  For an output source this is the source port bit name; otherwise
     * it is the name of the first port bit among the source and targets in port bit order.
     *
     * @param net Output or inout net from internal fitter netlist created for routing.
     * @return Displayable name of net.
     */
    private static String createNetDisplayNames(CyFitChipNet net)
    {
        CyFitChipPortBit resultPortBit;
        // A net whose source is not an output is named after the smallest port bit among its
        // source and targets, so the name does not depend on which end is the source.
        if (net.getSource().Port.getDirection() != CyDirection.OUTPUT)
        {
            CyAssert.check (
                net.getSource().Port.getDirection() == CyDirection.IN_OUT,
                CySharedResources.verbatim("Input used as net source."));

            CyFitChipPortBit min = net.getSource();
            for (CyFitChipPortBit target : net.getTargets())
            {
                // Strict comparison keeps the earlier bit on ties, so the source wins over an
                // equal target.
                if (portBitSourceCompare(min, target) > 0)
                {
                    min = target;
                }
            }
            resultPortBit = min;
        }
        else
        {
            resultPortBit = net.getSource();
        }

        return resultPortBit.getName();
    }

    /**
     * Helper function to assist sorting port bits into deterministic order.  Port bits are
     * organized first by block level, then by lexicographical sort of corresponding terminal names.
     *
     * @param x Port bit to compare.
     * @param y Port bit to compare.
     * @return Negative if x is first, 0 if equal, positive if y is first.
     */
    private static int portBitSourceCompare(CyFitChipPortBit x, CyFitChipPortBit y)
    {
        // Fewer block levels sort first; e.g. a bit with 2 levels precedes one with 3 whatever
        // their names.
        int comp = Integer.compare(x.BlockLocation.getLevels(), y.BlockLocation.getLevels());

        if (comp == 0)
        {
            comp = x.getName().compareTo(y.getName());
        }

        return comp;
    }
}
