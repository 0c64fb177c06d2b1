/*
 * Times real sleeps to check three things: that the profiler counts only its running spans, that
 * named monitor timers add up across restarts, and that the watchdog fires once unless it is kept
 * snoozed or stopped.
 */
package com.caltemex.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class CyProfilerTest
{
    @Test
    void profilerSumsActiveSpansAndLatchCountsNoSpanTwice() throws Exception
    {
        final CyProfiler profiler = new CyProfiler();
        final long begin = System.nanoTime();
        assertTrue(profiler.start());
        // A second start while running reports false, and so does latch while suspended.
        assertFalse(profiler.start());
        Thread.sleep(100);
        assertTrue(profiler.suspend());
        assertFalse(profiler.latch());
        Thread.sleep(200);
        assertTrue(profiler.resume());
        Thread.sleep(100);
        // Latch can be repeated while running and returns true each time.
        assertTrue(profiler.latch());
        assertTrue(profiler.latch());
        assertTrue(profiler.stop());
        final long outer = System.nanoTime() - begin;

        final long wall = profiler.getElapsedWall(CyProfiler.Unit.NANOSECOND);
        // The two running sleeps give at least 200 ms, and the upper bound of the outer time minus
        // the 200 ms pause shows that the suspended span is left out and that latches add nothing.
        assertTrue(wall >= 200_000_000L, "active spans: " + wall);
        assertTrue(wall <= outer - 200_000_000L, "suspended span or a latched span counted: " + wall);
        // Milliseconds are the nanosecond total divided down and truncated.
        assertEquals(wall / 1_000_000L, profiler.getElapsedWall(CyProfiler.Unit.MILLISECOND));
    }

    @Test
    void monitorTimersAddUpAcrossStartAndPause() throws Exception
    {
        final PrintStream out = System.out;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try (CySharedState state = CySharedState.create())
        {
            CyProfMonitor.startTimer("load");
            Thread.sleep(60);
            CyProfMonitor.pauseTimer("load");
            Thread.sleep(200);
            CyProfMonitor.startTimer("load");
            Thread.sleep(60);
            CyProfMonitor.pauseTimer("load");
            // Output is captured only for the print, and the finally block restores the console
            // even if a check fails.
            System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
            CyProfMonitor.printElapsedTimes();
        }
        finally
        {
            System.setOut(out);
        }
        final Matcher wall = Pattern.compile("Wall: (\\d+)ms").matcher(captured.toString(StandardCharsets.UTF_8));
        assertTrue(captured.toString(StandardCharsets.UTF_8).startsWith("load:"));
        assertTrue(wall.find());
        final long millis = Long.parseLong(wall.group(1));
        // The two 60 ms runs give at least 120 ms, while counting the 200 ms pause as well would
        // reach 320.
        assertTrue(millis >= 120 && millis < 320, "load took " + millis);
    }

    @Test
    void watchdogRunsOnceWithoutSnoozeAndNeverWhileSnoozedOrStopped() throws Exception
    {
        final AtomicInteger fired = new AtomicInteger();
        final CyWatchdogTimer idle = new CyWatchdogTimer(50, fired::incrementAndGet);
        idle.start();
        // With a 50 ms timeout and no snooze, 400 ms leaves room for repeats, yet it fires once
        // and then stops running.
        Thread.sleep(400);
        assertEquals(1, fired.get());
        assertFalse(idle.isRunning());

        final AtomicInteger snoozedFired = new AtomicInteger();
        final CyWatchdogTimer busy = new CyWatchdogTimer(100, snoozedFired::incrementAndGet);
        busy.start();
        // Snoozing every 20 ms for about 300 ms keeps a 100 ms watchdog from ever expiring.
        for (int i = 0; i < 15; i++)
        {
            busy.snooze();
            Thread.sleep(20);
        }
        assertEquals(0, snoozedFired.get());
        assertTrue(busy.isRunning());
        // After stop, waiting longer than the timeout still fires nothing.
        busy.stop();
        Thread.sleep(300);
        assertEquals(0, snoozedFired.get());
        assertFalse(busy.isRunning());
    }
}
