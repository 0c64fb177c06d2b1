/*
 * Keeps named profilers in one shared map, reached through the shared state under a fixed key, so
 * every static method works on the same instance. startTimer creates and starts a profiler the
 * first time a name is seen, pauseTimer suspends it, printElapsedTimes writes each one in
 * milliseconds to standard output, and reset empties the map. A name must be started before it is
 * paused.
 */
package com.caltemex.shared;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Monitors elapsed time of individual profilers.
 * ----------------------------------------------------------------------------
 */
public final class CyProfMonitor
{
    /** Key for caching. */
    @CyConst
    private static final String KEY = CySharedResources.verbatim("CyProfMonitor");
    
    /**
     * Insertion order is kept, so printing lists timers in the order their names were first
     * started.
     */
    private final Map<String, CyProfiler> mTimers;
    
    // -------------------------------------------------------------------------------
    /** Hide visibility. */
    private CyProfMonitor() 
    {
        mTimers = new LinkedHashMap<>();
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Shared instance.
     * @return CyProfMonitor.
     */
    private static CyProfMonitor getInstance()
    {
        // getOrCreate builds the monitor once for this key, and later calls return that same
        // monitor.
        return CySharedState.getInstance().getOrCreate( KEY, CyProfMonitor::new );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Reset the stats.
     */
    public static void reset()
    {
        // After clearing, the next startTimer for any name creates and starts a fresh profiler.
        getInstance().mTimers.clear();
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Start the timer with the given name.
     * 
     * @param name  Timer to start.
     */
    public static void startTimer( String name )
    {
        CyProfiler profiler = getInstance().mTimers.get( name );
        
        // Only the first start of a name creates a profiler; later starts resume the existing one
        // rather than replacing it.
        if ( profiler == null ) {
            profiler = new CyProfiler();
            getInstance().mTimers.put( name, profiler );
            profiler.start();
        } else {
            profiler.resume();
        }
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Pause the timer with the given name.
     * 
     * @param name  Timer to pause.
     */
    public static void pauseTimer( String name )
    {
        // The lookup returns null for a name that was never started or was cleared by reset.
        CyProfiler profiler = getInstance().mTimers.get( name );
        profiler.suspend();
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Print to stdout.
     */
    public static void printElapsedTimes()
    {
        for ( Map.Entry<String, CyProfiler> entry : getInstance().mTimers.entrySet() ) {
            String name = entry.getKey();
            CyProfiler profiler = entry.getValue();
            
            profiler.print( System.out, CyProfiler.Unit.MILLISECOND, name );
        }
    }
}
