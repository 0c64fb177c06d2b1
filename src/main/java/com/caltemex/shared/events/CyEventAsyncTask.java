package com.caltemex.shared.events;

/**
 * Holds five independent events, each with its own listener list.
 */
public class CyEventAsyncTask
implements ICyEventAsyncTask
{
    /** {@inheritDoc} */
    @Override
    public ICyEvent<CyEventArgsAsyncTaskBegin> eventBeginTask()
    {
        return mBeginTask;
    }

    /** Raise the BeginTask event.
     * @param sender Object that raised the event.
     * @param eventArgs Totals work amount for the task.
     */
    public void raiseBeginTask(Object sender, CyEventArgsAsyncTaskBegin eventArgs)
    {
        // Raised on the thread that calls startTask, before any worker thread starts.
        mBeginTask.raiseEvent(sender, eventArgs);
    }

    /** {@inheritDoc} */
    @Override
    public ICyEvent<CyEventArgsAsyncTaskWorked> eventWorked()
    {
        return mWorked;
    }

    /** Raise the worked event.  Raised when work gets done by the task.
     * @param sender Object that raised the event.
     * @param eventArgs Amount of work just completed.
     */
    public void raiseWorked(Object sender, CyEventArgsAsyncTaskWorked eventArgs)
    {
        // Raised on the heartbeat thread, at most once per heartbeat period.
        mWorked.raiseEvent(sender, eventArgs);
    }

    /** {@inheritDoc} */
    @Override
    public ICyEvent<CyEventArgsAsyncTaskDone> eventDone()
    {
        return mDone;
    }

    /** Raise done event.
     * Heartbeat raises this method when the activity has completed or has been canceled.
     * @param sender Object that raised the event.
     * @param eventArgs Final status of the task and whether it was cancelled.
     */
    public void raiseDone(Object sender, CyEventArgsAsyncTaskDone eventArgs)
    {
        mDone.raiseEvent(sender, eventArgs);
    }

    /** {@inheritDoc} */
    @Override
    public ICyEvent<CyEventArgsAsyncTaskQueryCanceled> eventQueryCanceled()
    {
        return mQueryCanceled;
    }

    /** Raise the event that signals the activity that it should be canceled.  Raised
     * when the heartbeat thread needs to check or be able to cancel.
     * @param sender Object that raised the event.
     * @param eventArgs Object used by listeners to request a cancel.
     */
    public void raiseQueryCanceled(Object sender, CyEventArgsAsyncTaskQueryCanceled eventArgs)
    {
        // Raised on the heartbeat thread every tick while work remains. The heartbeat waits for
        // all handlers, so keep them short.
        mQueryCanceled.raiseEvent(sender, eventArgs);
    }

    /** {@inheritDoc} */
    @Override
    public ICyEvent<CyEventArgsAsyncTask> eventCanceled()
    {
        return mCanceled;
    }

    /** Raise the Canceled event.
     * Heartbeat raises this method when the activity has been canceled.
     * @param sender Object that raised the event.
     * @param eventArgs Name of the canceled task.
     */
    public void raiseCanceled(Object sender, CyEventArgsAsyncTask eventArgs)
    {
        // Raised on the heartbeat thread just before Done, and only for a cancelled task.
        mCanceled.raiseEvent(sender, eventArgs);
    }

    private final CyEvent<CyEventArgsAsyncTaskBegin> mBeginTask = new CyEvent<CyEventArgsAsyncTaskBegin>();
    private final CyEvent<CyEventArgsAsyncTaskWorked> mWorked = new CyEvent<CyEventArgsAsyncTaskWorked>();
    private final CyEvent<CyEventArgsAsyncTaskDone> mDone = new CyEvent<CyEventArgsAsyncTaskDone>();
    private final CyEvent<CyEventArgsAsyncTaskQueryCanceled> mQueryCanceled = new CyEvent<CyEventArgsAsyncTaskQueryCanceled>();
    private final CyEvent<CyEventArgsAsyncTask> mCanceled = new CyEvent<CyEventArgsAsyncTask>();
}
