package com.caltemex.shared.events;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;

import javax.validation.constraints.NotNull;

/** Event args for the done event. */
public class CyEventArgsAsyncTaskDone
extends CyEventArgsAsyncTask
{
	/** The final status of the task. */
	@CyConst public final CyErr Status;

	/** Flag indicating if the process completed due to a cancel (true) or if
	 * the work was completed as normal (false).
	 */
	@CyConst public final boolean Cancelled;

	/** Create the event args object for when work completes.
	 * @param name Name of the task that is, or has been performed..
	 * @param status Final status of the task.  Errors are caught and returned via this value.
	 * @param canceled Flag indicating if the task terminated due to a cancel.
	 * True if the cancel occurred.  false otherwise.
	 */
	public CyEventArgsAsyncTaskDone(@NotNull String name, CyErr status, boolean canceled)
	{
		super(name);
		// Status comes from taskDone, which runs before this event is raised. When canceled is
		// true, the Canceled event has already fired.
		Status = status;
		Cancelled = canceled;
	}
}
