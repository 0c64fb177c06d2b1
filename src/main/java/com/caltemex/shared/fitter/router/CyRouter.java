/*
 * Adapts a routing-resource graph built from the chip to the fitter's router interface, handing
 * the actual path search to a global pathfinder for whole netlists and a single-signal pathfinder
 * for connectivity probes. The constructor builds one graph and one logger that every later call
 * shares. A full route resets the graph first, runs the global pathfinder, then turns each net's
 * router result into a tree of chip resources keyed by net. Incremental routing ignores the
 * previous routes and reruns a full route.
 */
package com.caltemex.shared.fitter.router;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyEnvironment;
import com.caltemex.shared.CyPair;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CyTree;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.fitter.fitlib.CyFitChip;
import com.caltemex.shared.fitter.fitlib.CyFitChipNet;
import com.caltemex.shared.fitter.fitlib.CyFitChipNetList;
import com.caltemex.shared.fitter.fitlib.CyFitChipPortBit;
import com.caltemex.shared.fitter.fitlib.ICyFitRouter;
import com.caltemex.shared.fitter.fitlib.ICyRoutingChipResource;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

/** Configurable Negotiated Congestion Router entry point */
public class CyRouter implements ICyFitRouter {

    /** Default Maximum number of iterations for the iterative routing algorithm */
    @CyConst public static final int DEF_MAX_ITERATION_COUNT = 200;
    /**
     * These tuning values are handed unchanged to the global pathfinder; the one-argument
     * constructor uses them together with the iteration limit above.
     */
    @CyConst public static final double DEF_HISTORY_FACTOR = 0.23; // unitless
    @CyConst public static final double DEF_USE_FACTOR_INIT = 0.8; // unitless, initial value
    @CyConst public static final double DEF_USE_FACTOR_MULT = 1.1;

    /**
     * Passed to the logger factory together with the log file name below when the constructor
     * creates the router's logger.
     */
    @CyConst
    private static final String VAR_TRACE_LOGGING = CySharedResources.verbatim("CY_TRACE_ROUTER");
    @CyConst
    private static final String LOG_FILE_NAME = CySharedResources.verbatim("cyrouter.log");


    /**
     * Shared by every method: route resets it before each run, while canConnect and the lookup
     * methods use it as it stands.
     */
    private final CyRtrGraph mGraph;
    private final int mMaxIterCnt;
    private final double mHistFactor;
    private final double mUseFactorInit;
    private final double mUseFactorMult;

    private final ICyLogger mRouteLogger;

    public CyRouter(@NotNull CyFitChip chip) {
        this(chip, DEF_HISTORY_FACTOR, DEF_USE_FACTOR_INIT, DEF_USE_FACTOR_MULT, DEF_MAX_ITERATION_COUNT);
    }

    /**
     * Arguments are not checked here; maxIterCnt reaches the global pathfinder as its iteration
     * limit, and all four values are logged once at creation.
     */
    public CyRouter(@NotNull CyFitChip chip,
                    double histFact, double useFactInit, double useFactMult, int maxIterCnt) {
        mGraph = new CyRtrGraph(chip);
        mHistFactor = histFact;
        mUseFactorInit = useFactInit;
        mUseFactorMult = useFactMult;
        mMaxIterCnt = maxIterCnt;
        mRouteLogger = ICyLogger.create(LOG_FILE_NAME, VAR_TRACE_LOGGING, false);
        final String msg = String.format(CySharedResources.verbatim("Created router: histFact=%1$f, useFactInit=%2$f, useFactMult=%3$f, maxIterCnt=%4$d, "),
                                            histFact, useFactInit, useFactMult, maxIterCnt);
        mRouteLogger.log(ICyLogger.Level.INFO, msg);
    }

    /** {@inheritDoc} */
    @Override
    public boolean canConnect(@NotNull CyFitChipPortBit port1, @NotNull CyFitChipPortBit port2) {
        // Builds a throwaway net named "test" with port1 as source, port2 as its only target and
        // empty remaining lists, then routes it alone through the single-signal pathfinder.
        Collection<CyFitChipPortBit> targets = new LinkedList<>();
        targets.add(port2);
        boolean isOk;
        try {
            CyFitChipNet net = new CyFitChipNet(CySharedResources.verbatim("test"),
                /*source*/ port1, targets, Collections.emptyList(), Collections.emptyList());
            CyRsltOrErr<CyRtrResult> rslt = CyRtrPathfinderSignal.route(mGraph, net, mRouteLogger);
            isOk = rslt.isOk();
        } catch (AssertionError e) {
            isOk = false;
        }
        mRouteLogger.log(ICyLogger.Level.INFO,
                         CySharedResources.verbatim("canConnect(%1$s[%2$d], %3$s[%4$d]) %5$b"),
                         port1.Port.toString(), port1.Bit, port2.Port.toString(), port2.Bit, isOk);
        return isOk;
    }

    /** {@inheritDoc} */
    @Override
    public Set<CyPair<CyFitChipPortBit, Integer>> getConnectivity(@NotNull CyFitChipPortBit port) {
        return mGraph.getConnectivity(port);
    }

    /** {@inheritDoc} */
    @Override
    public CyRsltOrErr<Map<CyFitChipNet, CyTree<ICyRoutingChipResource>>> route(
                    @NotNull CyFitChipNetList nets) {
        CyRsltOrErr<Map<CyFitChipNet, CyTree<ICyRoutingChipResource>>> rslt;

        // Start and end timestamps bracket the run in the log, so its duration can be read from
        // the log file.
        final String startTime = ICyLogger.DEFAULT_TIMESTAMP_FORMAT.format(LocalDateTime.now());
        mRouteLogger.log(ICyLogger.Level.INFO, CySharedResources.verbatim("Full router run started at %1$s"), startTime);
        // Reset comes before global routing so each full run starts from freshly reset graph
        // state.
        mGraph.reset();

        final CyRsltOrErr<Map<CyFitChipNet, CyRtrResult>> rslts =
            CyRtrPathfinderGlobal.route(mGraph, nets.Nets, mRouteLogger, mHistFactor, mUseFactorInit, mUseFactorMult, mMaxIterCnt);
        if (rslts.isOk()) {
            StringBuilder sb = new StringBuilder(CySharedResources.verbatim("Routing Successful:"))
                                    .append(CyEnvironment.NEW_LINE);
            Map<CyFitChipNet, CyRtrResult> rtrMap = rslts.getValue();
            // Each net's router result is reduced to its chip-resource tree; ConcurrentHashMap
            // rejects nulls, so a null tree would throw here. The builder gathers every net name
            // and tree into a single DEBUG entry.
            Map<CyFitChipNet, CyTree<ICyRoutingChipResource>> fitMap = new ConcurrentHashMap<>();
            for (Map.Entry<CyFitChipNet, CyRtrResult> entry : rtrMap.entrySet()) {
                CyRtrResult rtrResult = entry.getValue();
                CyTree<ICyRoutingChipResource> chipResources = rtrResult.getChipResources();
                sb.append(entry.getKey().getName()).append(CyEnvironment.NEW_LINE);
                sb.append(chipResources.toString()).append(CyEnvironment.NEW_LINE);
                fitMap.put(entry.getKey(), chipResources);
            }
            mRouteLogger.log(ICyLogger.Level.DEBUG, sb.toString());
            rslt = new CyRsltOrErr<>(fitMap);
        } else {
            // On failure only the pathfinder's error is forwarded; no partial routes are returned.
            rslt = new CyRsltOrErr<>(rslts.getError());
        }

        final String msg = rslt.isOk() ? CySharedResources.verbatim("Full router run succeeded at %1$s") :
                                        CySharedResources.verbatim("Full router run failed at %1$s");
        final String endTime = ICyLogger.DEFAULT_TIMESTAMP_FORMAT.format(LocalDateTime.now());
        mRouteLogger.log(ICyLogger.Level.INFO, msg, endTime);
        return rslt;
    }

    /** {@inheritDoc} */
    @Override
    public CyRsltOrErr<Map<CyFitChipNet, CyTree<ICyRoutingChipResource>>> routeIncremental(
        @NotNull CyFitChipNetList netlist, @NotNull Map<CyFitChipNet, CyTree<ICyRoutingChipResource>> previous) {
        // Fall back to full route
        return route(netlist);
    }

    /** {@inheritDoc} */
    @Override
    public ICyRoutingChipResource getTopLevelSegment(ICyRoutingChipResource resource) {
        // Maps the resource to its routing node, climbs to that node's top-level segment node,
        // then maps that node back to a chip resource.
        return mGraph.getChipResource(mGraph.getRoutingNode(resource).getTopLevelSegmentNode());
    }
}
