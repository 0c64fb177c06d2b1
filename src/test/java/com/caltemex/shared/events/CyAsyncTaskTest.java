/*
 * Exercises the background task types and the event class they report through. Each test opens a
 * fresh CySharedState beforehand and closes it afterwards. The record helper turns a task's begin,
 * worked, canceled and done events into strings, so a test can compare the whole sequence. The
 * cases are an action and a function run off the caller's thread, a convert task over many items,
 * a two-activity subclass that stops when a listener asks it to cancel, and the order of event
 * dispatch.
 */
package com.caltemex.shared.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltemex.shared.CyErr;
import com.caltemex.shared.CySharedState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CyAsyncTaskTest
{
    private CySharedState mState;

    @BeforeEach
    void createState()
    {
        mState = CySharedState.create();
    }

    @AfterEach
    void closeState() throws Exception
    {
        mState.close();
    }

    private static List<String> record(CyAsyncTask task)
    {
        // Events are raised from task threads, so a copy-on-write list lets them add entries while
        // the test reads.
        final List<String> events = new CopyOnWriteArrayList<>();
        final ICyEventAsyncTask ev = task.events();
        ev.eventBeginTask().addListener(events, (s, a) -> events.add("begin " + a.TotalWork));
        ev.eventWorked().addListener(events, (s, a) -> events.add("worked " + a.WorkComplete));
        ev.eventCanceled().addListener(events, (s, a) -> events.add("canceled"));
        // A done event becomes "done", then "cancelled " if the task was cancelled, then "ok" or
        // the status message; a failed task with message "no" gives "done cancelled no".
        ev.eventDone().addListener(events, (s, a) -> events.add(
            "done " + (a.Cancelled ? "cancelled " : "") + (a.Status.isOk() ? "ok" : a.Status.getMessage())));
        return events;
    }

    @Test
    void actionAndFunctionTasksRunInTheBackground() throws Exception
    {
        final Thread caller = Thread.currentThread();
        final List<Thread> ranOn = new ArrayList<>();
        final List<String> target = new ArrayList<>();
        final CyActionTask<List<String>> action = new CyActionTask<>(list -> {
            ranOn.add(Thread.currentThread());
            list.add("done");
        }, target);
        final List<String> actionEvents = record(action);
        action.startTask();
        action.waitForTask();
        assertEquals(List.of("done"), target);
        // The action ran on a thread other than the test's.
        assertNotEquals(caller, ranOn.get(0));
        // A one-shot task reports a total of 1 unit, one worked event, then done with an ok
        // status.
        assertEquals(List.of("begin 1", "worked 1", "done ok"), actionEvents);
        assertNull(action.getObject());

        final CyFuncTask<String, Integer> func = new CyFuncTask<>(String::length, "four");
        final List<String> funcEvents = record(func);
        func.startTask();
        func.waitForTask();
        assertEquals(4, func.getResult());
        assertEquals(List.of("begin 1", "worked 1", "done ok"), funcEvents);

        final CyFuncTask<String, Integer> failing = new CyFuncTask<>(s -> { throw new IllegalStateException("no"); }, "x");
        final List<String> failEvents = record(failing);
        failing.startTask();
        failing.waitForTask();
        // A thrown exception replaces the worked event: canceled fires, and the done status
        // carries the exception's message.
        assertEquals(List.of("begin 1", "canceled", "done cancelled no"), failEvents);
    }

    @Test
    void convertTaskConvertsEveryItemOnTheWorkerPool() throws Exception
    {
        final List<Integer> source = IntStream.range(0, 200).boxed().collect(Collectors.toList());
        final CyAsyncConvertTask<Integer, String> task = new CyAsyncConvertTask<>("convert", source, i -> "#" + i);
        final List<String> events = record(task);
        task.startTask();
        task.waitForTask();
        // The results are copied and sorted because the pool may finish items in any order.
        final List<String> results = new ArrayList<>(task.getResults());
        Collections.sort(results);
        final List<String> expected = source.stream().map(i -> "#" + i).sorted().collect(Collectors.toList());
        assertEquals(expected, results);
        // The begin event carries the item count as total work.
        assertEquals("begin 200", events.get(0));
        assertEquals("done ok", events.get(events.size() - 1));

        // A converter that returns null for item 1 leaves that item unconverted, so done reports 1
        // of 2 instead of ok.
        final CyAsyncConvertTask<Integer, String> dropping = new CyAsyncConvertTask<>("drop", List.of(1, 2), i -> i == 1 ? null : "x");
        final List<String> dropEvents = record(dropping);
        dropping.startTask();
        dropping.waitForTask();
        assertEquals("done Only converted 1 of 2 items.", dropEvents.get(dropEvents.size() - 1));
    }

    /** A task of slow work units that checks for a cancel between units. */
    private static final class CySlowTask extends CyAsyncTask
    {
        /**
         * Both activities share this counter, so the 1000-unit limit applies to their total.
         */
        final AtomicInteger mDone = new AtomicInteger();
        /**
         * Stays null until taskDone runs, which lets the test poll for completion; it is volatile
         * because taskDone runs on a task thread.
         */
        volatile Boolean mCancelled;

        CySlowTask()
        {
            super("slow", 20, false);
        }

        @Override
        protected Runnable createActivity(ICyAsyncTaskHeartbeat heartbeat)
        {
            return () -> {
                // Each pass sleeps 5 ms, then counts and reports one unit. The loop ends at 1000
                // units or when the heartbeat says to cancel.
                while (mDone.get() < 1000 && !heartbeat.activitiesShouldCancel())
                {
                    try
                    {
                        Thread.sleep(5);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt during the sleep is reported to the heartbeat and ends this
                        // activity.
                        heartbeat.activityInterrupted();
                        return;
                    }
                    mDone.incrementAndGet();
                    heartbeat.completedWorkUnits(1);
                }
            };
        }

        @Override
        protected int getTaskActivityCount() { return 2; }

        /**
         * This value is the total work, which appears as "begin 1000".
         */
        @Override
        protected int taskPrepareForStart() { return 1000; }

        @Override
        protected CyErr taskDone(boolean cancelled)
        {
            // Stores whether the run was cancelled and returns an error naming the units done;
            // that error becomes the done event's status.
            mCancelled = cancelled;
            return new CyErr("stopped at %d", mDone.get());
        }

        @Override
        protected void taskClosed() { }
    }

    @Test
    void subclassReportsProgressAndStopsWhenAListenerAsksToCancel() throws Exception
    {
        final CySlowTask task = new CySlowTask();
        final List<String> events = record(task);
        final AtomicInteger worked = new AtomicInteger();
        task.events().eventWorked().addListener(this, (s, a) -> worked.addAndGet(a.WorkComplete));
        // The listener votes to cancel once 20 units have been reported, so the run stops well
        // short of 1000.
        task.events().eventQueryCanceled().addListener(this, (s, a) -> a.cancel(worked.get() >= 20));
        task.startTask();
        // wait polls the condition for up to 5000 ms and returns whether it became true.
        assertTrue(CyAsyncTask.wait(5000, () -> task.mCancelled != null));
        task.close();

        assertTrue(task.mCancelled);
        // A unit already sleeping still counts after the cancel, so the total is only bounded
        // between 20 and 1000.
        assertTrue(task.mDone.get() >= 20 && task.mDone.get() < 1000, "done " + task.mDone.get());
        assertEquals("begin 1000", events.get(0));
        // canceled is raised immediately before done.
        assertEquals("canceled", events.get(events.size() - 2));
        assertEquals("done cancelled stopped at " + task.mDone.get(), events.get(events.size() - 1));
        // With a condition that never holds, wait returns false when its time runs out.
        assertFalse(CyAsyncTask.wait(30, () -> false));
    }

    @Test
    void eventsRunInOrderAndRemoveEveryHandlerOfAnOwner()
    {
        final CyEvent<CyEventArgs> event = new CyEvent<>();
        final List<String> calls = new ArrayList<>();
        final Object first = new Object();
        final Object second = new Object();
        event.addListener(first, (s, a) -> calls.add("first-a"));
        event.addListener(second, (s, a) -> calls.add("second"));
        event.addListener(first, (s, a) -> calls.add("first-b"));
        event.raiseEvent(this, CyEventArgs.EMPTY);
        // Handlers run in the order they were added, regardless of owner.
        assertEquals(List.of("first-a", "second", "first-b"), calls);

        calls.clear();
        // Removing by owner drops both handlers added under first.
        event.removeListener(first);
        event.raiseEvent(this, CyEventArgs.EMPTY);
        assertEquals(List.of("second"), calls);
    }
}
