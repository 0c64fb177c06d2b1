package com.caltemex.shared.events;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.functional.ICyFunc1;

/**
 * Task that will execute a function in a separate thread and conform
 * to async task standards.  The function is passed an object and its
 * result is kept for the caller.
 * @param <S> Type of object to process.
 * @param <D> Type of the function's result.
 */
public class CyFuncTask<S, D>
extends CyAsyncTask
{
    /** Time in milliseconds between task messages. */
    @CyConst private static final int HEARTBEAT_WAIT_MS = 100;

    /** The number of concurrent task threads to create. */
    @CyConst private static final int NUM_CONCURRENT_TASKS = 1;

    /** Total number of units to process. */
    @CyConst private static final int TOTAL_WORK_UNITS = 1;

    /** Object that will be passed to the func for processing. */
    private S mObject;

    /** Result of the operation performed on the object, or null if there was an error. */
    private D mRslt;

    /** Function to perform. */
    private ICyFunc1<S, D> mFunc;

    /** Current async task heartbeat object. */
    private ICyAsyncTaskHeartbeat mHeartbeat;

    /** Result of the task. */
    private CyErr mErr;

    /**
     * Construct the func async task with the function and the object to operate on.
     * @param func Operation that will be performed on the object in a separate thread.
     * @param object Object that will be passed to the func for processing.
     */
    public CyFuncTask(ICyFunc1<S, D> func, S object)
    {
        // Auto-close is on, so the heartbeat thread calls taskClosed as soon as the task finishes,
        // after taskDone and the Done event.
        super(CySharedResources.translate("Perform Action"), HEARTBEAT_WAIT_MS, true);
        mObject = object;
        mRslt = null;
        mFunc = func;
        mErr = CyErr.OK;
    }

    /**
     * Get the object associated with this task.
     * @return Object associated with this task (for querying any result properties via the methods on the object).
     */
    public S getObject()
    {
        // taskClosed clears this field and auto-close is on, so this returns null once the task
        // has finished.
        return mObject;
    }

    /**
     * Get the result of the operation.
     * @return Result of the operation, or null if there was an error.
     */
    public D getResult()
    {
        // Written by the activity thread. Read it after waitForTask or the Done event. It stays
        // null if the function threw, and taskClosed leaves it in place.
        return mRslt;
    }

    /** {@inheritDoc} */
    @Override
    protected Runnable createActivity(final ICyAsyncTaskHeartbeat heartbeat)
    {
        // The activity keeps its own reference to the object, so clearing mObject in taskClosed
        // does not reach a running activity.
        return new CyRunFunc(heartbeat, mObject);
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
        // mRslt is deliberately left set so the result outlives the automatic close.
        mFunc = null;
        mObject = null;
    }

    /**
     * Async Task that will run the passed in func in a separate thread and signal it's completion
     * using the CyAsyncTask heartbeat method.
     */
    private final class CyRunFunc
    implements Runnable
    {
        // ==== Construction / Destruction ====
        public CyRunFunc(final ICyAsyncTaskHeartbeat heartbeat, S object)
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
            // the interrupt flag, which the heartbeat treats as a cancel, and mRslt keeps its
            // null.
            try
            {
                // Run the func.
                mRslt = mFunc.run(mObject);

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
        private final S mObject;
    }
}
