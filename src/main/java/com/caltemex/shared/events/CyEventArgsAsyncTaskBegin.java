package com.caltemex.shared.events;

import com.caltemex.shared.CyConst;

import javax.validation.constraints.NotNull;

/** Event args for the begin work event. */
public class CyEventArgsAsyncTaskBegin
extends CyEventArgsAsyncTask
{
	/** The total amount of work that will be done during the task. */
	@CyConst public final int TotalWork;

	/** Create the event args object for when the task begins.
	 * @param name Name of the task that is, or has been performed..
	 * @param totalWork Amount of work expected to be performed and reported on during this task.
	 */
	public CyEventArgsAsyncTaskBegin(@NotNull String name, int totalWork)
	{
		super(name);
		// The value returned by taskPrepareForStart. Zero is allowed and ends the task on the
		// first heartbeat.
		TotalWork = totalWork;
	}
}
