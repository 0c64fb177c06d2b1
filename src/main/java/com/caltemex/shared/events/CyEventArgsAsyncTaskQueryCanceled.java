package com.caltemex.shared.events;

import javax.validation.constraints.NotNull;

/** Event object for the event that gets raised during an async task to poll whether or not to cancel the task. */
public class CyEventArgsAsyncTaskQueryCanceled
extends CyEventArgsAsyncTask
{
	/** Create the event args object for the cancel query.
	 * @param name Name of the task that is, or has been performed..
	 */
	public CyEventArgsAsyncTaskQueryCanceled(@NotNull String name)
	{
		super(name);
	}

	/** Query to see if the task has been canceled.
	 * @return True if a cancel has been requested. */
	public boolean isCanceled()
	{
		return mIsCanceled;
	}

	/** Method to signal the Cancel request from client code.
	 * Always call this method using this value from a cancel check in the clien code.
	 * This stops potential race condition where isCanceled gets set from the returned
	 * status object from one device loop, then loop throughout would get reset to
	 * false if the last device in the list returned false.
	 * 
	 * This method will set the cancel flag if this value is true.  If it's false,
	 * then the current value for is Canceled will remain.
	 * @param isCanceled Flag indicating if the canceling process should continue.
	 * True if the caller wants to cancel.  False if it doesn't.
	 */
	public void cancel(boolean isCanceled)
	{
		// The OR makes a cancel sticky: once any listener passes true, later listeners passing
		// false cannot clear it. Listeners passing true then false leave isCanceled true.
		mIsCanceled = mIsCanceled || isCanceled;
	}

	/**
	 * A fresh args object is created on each heartbeat tick, so every query starts as not
	 * canceled.
	 */
	private boolean mIsCanceled = false;
}
