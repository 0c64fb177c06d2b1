package com.caltemex.shared.events;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.functional.ICyAction1;

/**
 * Task that will execute a void function in a separate thread and conform
 * to async task standards.  The function is passed an object and executed.
 * Normally it should manipulate the object in some way.
 * @param <T> Type of object to process.
 */
public class CyActionTask<T>
extends CyAsyncTask
{
    /** Time in milliseconds between task messages. */
    @CyConst private static final int HEARTBEAT_WAIT_MS = 100;

    /** The number of concurrent task threads to create. */
    @CyConst private static final int NUM_CONCURRENT_TASKS = 1;

    /** Total number of units to process. */
    @CyConst private static final int TOTAL_WORK_UNITS = 1;

    /** Object that will be passed to the action for processing. */
    private T mObject;

    /** void function to perform. */
    private ICyAction1<T> mAction;

    /** Current async task heartbeat object. */
    private ICyAsyncTaskHeartbeat mHeartbeat;

    /** Result of the task. */
    private CyErr mErr;

    /**
     * Construct the void func async task with the function and the object to operate on.
     * @param action Operation that will be performed on the object in a separate thread.
     * @param object Object that will be passed to the action for processing.
     */
    public CyActionTask(ICyAction1<T> action, T object)
    {
        // Auto-close is on, so the heartbeat thread calls taskClosed as soon as the task finishes,
        // right after taskDone and the Done event.
        super(CySharedResources.translate("Perform Action"), HEARTBEAT_WAIT_MS, true);
        mAction = action;
        mObject = object;
        mErr = CyErr.OK;
    }

    /**
     * Get the object associated with this task.
     * @return Object associated with this task (for querying any result properties via the methods on the object).
     */
    public T getObject()
    {
        // taskClosed clears this field and auto-close is on, so this returns null once the task
        // has finished. Keep your own reference to read results afterwards.
        return mObject;
    }

    /** {@inheritDoc} */
    @Override
    protected Runnable createActivity(final ICyAsyncTaskHeartbeat heartbeat)
    {
        // The activity keeps its own reference to the object, so clearing mObject in taskClosed
        // does not reach a running activity.
        return new CyRunAction(heartbeat, mObject);
    }

    /** {@inheritDoc} */
    @Override
    protected int getTaskActivityCount()
    {
        return NUM_CONCURRENT_TASKS;
    }

    /** {@inheritDoc} */
    @Override
    protected int taskPrepareForStart()
    {
        return TOTAL_WORK_UNITS;
    }

    /** {@inheritDoc} */
    @Override
    protected CyErr taskDone(boolean cancelled)
    {
        // A failing activity also ends as a cancel; the error it recorded is kept, and only a
        // cancel without one gets the generic cancel message.
        return cancelled && mErr.isOk() ? new CyErr(CySharedResources.translate("Task cancelled")) : mErr;
    }

    /** {@inheritDoc} */
    @Override
    protected void taskClosed()
    {
        mAction = null;
        mObject = null;
    }

    /**
     * Async Task that will run the passed in action in a separate thread and signal it's completion
     * using the CyAsyncTask heartbeat method.
     */
    private final class CyRunAction
    implements Runnable
    {
        // ==== Construction / Destruction ====
        public CyRunAction(final ICyAsyncTaskHeartbeat heartbeat, T object)
        {
            // Writes the outer mHeartbeat field; with a single activity there is only one writer.
            mHeartbeat = heartbeat;
            mObject = object;
        }

        // ==== Methods ====
        @Override
        public void run()
        {
            // On success the single work unit ends the heartbeat loop. An exception instead sets
            // the interrupt flag, which the heartbeat treats as a cancel.
            try
            {
                // Run the action.
                mAction.run(mObject);

                // The activity is big enough to be just a single work unit.  Mark it as complete.
                mHeartbeat.completedWorkUnits(TOTAL_WORK_UNITS);
            }
            catch (Exception e)
            {
                // Something went wrong, return the error.
                mErr = new CyErr(e, e.getLocalizedMessage());

                // Let the heartbeat know this activity has been interrupted.
                mHeartbeat.activityInterrupted();
            }
        }

        // ==== Members ====
        private final T mObject;
    }
}
