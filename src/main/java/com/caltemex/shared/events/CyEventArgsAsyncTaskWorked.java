package com.caltemex.shared.events;

import com.caltemex.shared.CyConst;

import javax.validation.constraints.NotNull;

/** Event object passed when a worker thread completes some work. */
public class CyEventArgsAsyncTaskWorked
extends CyEventArgsAsyncTask
{
	/** Amount of work completed since the last worked event. */
	@CyConst public final int WorkComplete;

	/** Create the event args object for when work completes.
	 * @param name Name of the task that is, or has been performed..
	 * @param work Amount of work completed since the last message.
	 */
	public CyEventArgsAsyncTaskWorked(@NotNull String name, int work)
	{
		super(name);
		// A delta since the previous Worked event, not a running total, and always above zero.
		WorkComplete = work;
	}
}
