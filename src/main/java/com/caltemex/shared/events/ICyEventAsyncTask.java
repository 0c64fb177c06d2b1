package com.caltemex.shared.events;

/**
 * Async task interface
 */
public interface ICyEventAsyncTask
{
    /**
     * Event raised when an async task is about to begin.
     * @return The begin event.
     */
    ICyEvent<CyEventArgsAsyncTaskBegin> eventBeginTask();
    
    /**
     * Event raised when an async tasks has made some progress.
     * @return The worked event.
     */
    ICyEvent<CyEventArgsAsyncTaskWorked> eventWorked();

    /**
     * Event raised when an async task has completed.
     * @return The done event.
     */
    ICyEvent<CyEventArgsAsyncTaskDone> eventDone();
    
    /**
     * Fired when the async task is checking if its cancelled.
     * @return The query canceled event.
     */
    ICyEvent<CyEventArgsAsyncTaskQueryCanceled> eventQueryCanceled();

    /**
     * Event raised when an async task was cancelled.
     * @return The canceled event.
     */
    ICyEvent<CyEventArgsAsyncTask> eventCanceled();
}
