package com.caltemex.shared.events;

import com.caltemex.shared.CyConst;

import javax.validation.constraints.NotNull;

/** Arguments used to describe the AsyncTask events.  Used as a base class. */
public class CyEventArgsAsyncTask
extends CyEventArgs
{
	/** Name of the AsyncTask that raised the event. */
	@NotNull @CyConst public final String Name;

	/** Create the event args object for an AsyncTask.
	 * @param name Name of the task that is, or has been performed..
	 */
	public CyEventArgsAsyncTask(@NotNull String name)
	{
		// The task's activity name, as passed to the CyAsyncTask constructor.
		Name = name;
	}
}
