/*
 * Measures elapsed wall-clock time over one or more active spans, and also the calling thread's
 * CPU and user time where the JVM supports it. start() zeroes the totals and opens a span.
 * suspend() and latch() add the open span to the totals, resume() opens a new span, and stop()
 * closes the run. Totals are kept in nanoseconds and are only divided down to a Unit when read or
 * printed. The CPU and user readings belong to whichever thread makes each call, so the sums
 * describe one thread only when every call comes from that thread.
 */
package com.caltemex.shared;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import javax.validation.constraints.NotNull;

public class CyProfiler
{
    /**
     * Each constant's scale is its size in nanoseconds, which is the divisor applied to the
     * nanosecond totals.
     */
    public enum Unit
    {
        NANOSECOND(1, CySharedResources.verbatim("ns")),
        MICROSECOND(1000, CySharedResources.verbatim("\u03bcs")),
        MILLISECOND(1000 * 1000, CySharedResources.verbatim("ms")),
        SECOND(1000 * 1000 * 1000, CySharedResources.verbatim("s"));

        private final long mScale;
        private final String mDisplay;

        private Unit(long scale, String display)
        {
            mScale = scale;
            mDisplay = display;
        }
    }

    private final ThreadMXBean mBean = ManagementFactory.getThreadMXBean();

    /**
     * Read once at construction. When false, the CPU and user totals stay 0 and print() shows only
     * wall time.
     */
    private final boolean mCpuTimeSupported;

    private long
        mStartTimeCpu, mStartTimeUser, mStartTimeWall,
        mElapsedTimeCpu, mElapsedTimeUser, mElapsedTimeWall;

    /**
     * Started and not suspended means a span is open. Started and suspended means the totals are
     * frozen until resume().
     */
    private boolean mStarted, mSuspended;

    public CyProfiler()
    {
        mCpuTimeSupported = mBean.isCurrentThreadCpuTimeSupported();
    }

    public boolean isCpuTimeSupported() { return mCpuTimeSupported; }

    public boolean isStarted() { return mStarted; }

    public boolean isActive()
    {
        return mStarted && !mSuspended;
    }

    public boolean start()
    {
        boolean success = !mStarted;
        if (success)
        {
            // The totals are reset only here, so suspend/resume cycles accumulate across spans,
            // and a second start() during a run returns false.
            mElapsedTimeWall = mElapsedTimeUser = mElapsedTimeCpu = 0;
            mStarted = mSuspended = true;
            resume();
        }
        return success;
    }

    // When started you must be suspended or latched.
    // When first starting, it's simpler to go into an initial suspend.
    public boolean resume()
    {
        // The start marks taken here are the baseline that latch() subtracts from and moves on.
        boolean success = mStarted && mSuspended;
        if (success)
        {
            mSuspended = false;
            mStartTimeWall = System.nanoTime();
            if (mCpuTimeSupported)
            {
                mStartTimeCpu = mBean.getCurrentThreadCpuTime();
                mStartTimeUser = mBean.getCurrentThreadUserTime();
            }
        }
        return success;
    }

    /**
     * Adds the time since the last resume or latch to the totals and moves the start marks to
     * now, so no span is counted twice. It only succeeds while active.
     */
    public boolean latch()
    {
        boolean success = mStarted && !mSuspended;
        if (success)
        {
            final long wall = System.nanoTime();
            // nanoTime() values only mean something as differences, so each delta is added to the
            // total and the mark moves forward.
            mElapsedTimeWall += wall - mStartTimeWall;
            mStartTimeWall = wall;
            if (mCpuTimeSupported)
            {
                final long user = mBean.getCurrentThreadUserTime(), cpu = mBean.getCurrentThreadCpuTime();
                mElapsedTimeUser += user - mStartTimeUser;
                mElapsedTimeCpu += cpu - mStartTimeCpu;
                mStartTimeUser = user;
                mStartTimeCpu = cpu;
            }
        }
        return success;
    }

    public boolean suspend()
    {
        boolean success = mStarted && !mSuspended;
        if (success)
        {
            // latch() has to run before the flag is set, because it adds nothing once the profiler
            // is suspended.
            latch();
            mSuspended = true;
        }
        return success;
    }

    public boolean stop()
    {
        boolean success = mStarted;
        if (success)
        {
            // When the profiler is already suspended, this latch() returns false and adds nothing,
            // since suspend() already counted the last span. The totals stay readable after the
            // run ends.
            latch();
            mStarted = false;
        }
        return success;
    }

    public long getElapsedCpu(Unit unit)
    {
        return convertToUnit(mElapsedTimeCpu, unit);
    }

    public long getElapsedUser(Unit unit)
    {
        return convertToUnit(mElapsedTimeUser, unit);
    }

    public long getElapsedWall(Unit unit)
    {
        return convertToUnit(mElapsedTimeWall, unit);
    }

    public void print(PrintStream stream, Unit unit, String description)
    {
        stream.print(description);
        stream.println(CySharedResources.verbatim(":"));
        // Without thread CPU time support, the User and CPU lines are left out entirely rather
        // than printed as zero.
        if (mCpuTimeSupported)
        {
            stream.print(CySharedResources.translate("User: "));
            stream.print(Long.toString(getElapsedUser(unit)));
            stream.println(unit.mDisplay);

            stream.print(CySharedResources.translate("CPU:  "));
            stream.print(Long.toString(getElapsedCpu(unit)));
            stream.println(unit.mDisplay);
        }
        stream.print(CySharedResources.translate("Wall: "));
        stream.print(Long.toString(getElapsedWall(unit)));
        stream.println(unit.mDisplay);
    }

    /**
     * Runs func on the calling thread between start() and stop(). If func throws, the exception
     * propagates and no profiler is returned.
     */
    public static CyProfiler profile(@NotNull Runnable func)
    {
        CyProfiler profiler = new CyProfiler();
        profiler.start();
        func.run();
        profiler.stop();
        return profiler;
    }

    private static long convertToUnit(long value, Unit unit)
    {
        // Integer division truncates: 2,500,000 ns read in MILLISECOND gives 2,500,000 / 1,000,000
        // = 2, and any total under one unit reads as 0.
        return value / unit.mScale;
    }
}
