package com.caltemex.shared.events;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.functional.ICyFunc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class to execute some concurrent work in a multi-threaded way and
 * issue event messages back into the class doing the work.
 *
 * Usage:
 * 1) Create a sub-class.
 * 2) Invoke the startTask() method when you want the task to be... started.
 * 3) Listen to the events, or call waitForTask() to block until it is done.
 *
 * This is something like the C# background worker...
 */
public abstract class CyAsyncTask
implements AutoCloseable
{
	@CyConst public static final long DEFAULT_TIMEOUT_MS = 5000;

	/**
	 * Class to pass back to the sub-class during creation of an activity so that signals
	 * can be set back here in this superclass.
	 * This is how contact back between the main thread and the worker threads performing
	 * the concurrent activity is established.
	 */
	public interface ICyAsyncTaskHeartbeat
	{
		/**
		 * Method that the concurrent activity uses to signal that more work has been completed.
		 * @param numberOfCompletedWorkUnits Number of additional work units done, since
		 * 		the last call to completedWorkUnits().
		 */
		void completedWorkUnits(int numberOfCompletedWorkUnits);

		/** Getter function used to get status of the task being canceled.
		 * @return True if the activities should be canceled, false otherwise.
		 */
		boolean activitiesShouldCancel();

		/** This is called by the activity to indicate that it was interupted in
		 * the middle of it's work.
		 */
		void activityInterrupted();
	}

	/**
	 * autoCloseWhenDone makes the heartbeat thread call taskClosed itself once taskDone and the
	 * Done event have run.
	 */
	protected CyAsyncTask(String activityName, int waitMs, boolean autoCloseWhenDone)
	{
		Name = activityName;
		WaitMs = waitMs;

		mConcurrentActivities = 0;
		mTotalWorkUnits = 0;
		mCompletedWorkUnits = new AtomicInteger(0);
		mActivitiesShouldCancel = new AtomicBoolean(false);
		mActivityInterrupted = new AtomicBoolean(false);
		mEvents = new CyEventAsyncTask();

		mAutoCloseWhenDone = autoCloseWhenDone;
	}

	/**
	 * Method to create and set up the concurrent activity.
	 * @param heartbeat Object to use to communicate internal status of this task to the sub-class.
	 * This is how the sub-class signals that more work has been completed and when
	 * the activity has been canceled.
	 */
	protected abstract Runnable createActivity(final ICyAsyncTaskHeartbeat heartbeat);

	/**
	 * Get the number of concurrent threads to spawn when performing this task.
	 * @return Number of concurrent activities that this task will create.
	 */
	protected abstract int getTaskActivityCount();

	/**
	 * Prepare for a task that will be performed.
	 * This is called before the createActivity() method is.
	 * @return Total number of work units that will be done during this task.
	 */
	protected abstract int taskPrepareForStart();

	/**
	 * Clean up after a task has been completed.
	 * @param cancelled True if the task was cancelled.  False if it is done normally.
	 */
	protected abstract CyErr taskDone(boolean cancelled);

	/**
	 * Close the task.
	 */
	protected abstract void taskClosed();

	/**
	 * Get the events object for the async task.
	 * @return Object representing the async task events.
	 */
	public final ICyEventAsyncTask events()
	{
		return mEvents;
	}

	/**
	 * Start the work task.
	 * This method current spawns a new worker thread which does no locking
	 * of the thread to prevent multiple calls to startTask().
	 */
	public final void startTask()
	{
		// Determine how may concurrent work threads will be created and run.
		mConcurrentActivities = getTaskActivityCount();

		// Prepare to do the activity.  Get the total number of work units.
		mTotalWorkUnits = taskPrepareForStart();

		// Set up the heartbeat parameters object.
		// Create the activities.
		CyAsyncTaskHeartbeat heartbeat = new CyAsyncTaskHeartbeat();
		// All threads are created before the Begin event and started after it, so listeners see
		// Begin before any Worked event.
		mHeartbeatThread = new Thread(heartbeat,
			String.format(CySharedResources.verbatim("%1$s %2$s[HEARTBEAT]"), getClass().getName(), Name));
		mActivityThreads = new ArrayList<Thread>();
		for(int i = 0; i < mConcurrentActivities; ++i)
		{
			Runnable activity = createActivity(heartbeat);
			Thread t = new Thread(activity,
				String.format(CySharedResources.verbatim("%1$s %2$s[%3$d]"), getClass().getSimpleName(), Name, i));
			mActivityThreads.add(t);
		}

		// Start the task.
		mEvents.raiseBeginTask(null, new CyEventArgsAsyncTaskBegin(Name, mTotalWorkUnits));
		
		// The counters set above are visible to the new threads because Thread.start
		// happens-before anything the started thread does.
		mHeartbeatThread.start();
		for(Thread t : mActivityThreads)
		{
			t.start();
		}
	}

	/**
	 * Block the calling thread until the task completes.
	 * @throws InterruptedException If the calling thread is interrupted while waiting.
	 */
	public final void waitForTask()
	throws InterruptedException
	{
		// Returns at once if startTask was never called.
		if(isStarted())
		{
			// The heartbeat exits only after joining every activity and raising Done, so once this
			// join returns the final events have fired.
			mHeartbeatThread.join();
			for(Thread t : mActivityThreads)
			{
				t.join();
			}
		}
	}

	/**
	 * Check if the task has been started.
	 * @return True if the task has been started.
	 */
	private boolean isStarted()
	{
		if(mHeartbeatThread != null && mActivityThreads != null)
		{
			return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void close()
	throws InterruptedException
	{
		// With autoCloseWhenDone set, the heartbeat has already called taskClosed, so it runs
		// twice and implementations must allow a repeat call.
		waitForTask();

		taskClosed();
	}

	/**
	 * Polls check every 10 ms until it returns true or timeoutMs has passed; a timeout of 0 waits
	 * with no limit. Returns the last result. With timeoutMs 50, check runs at 0, 10, 20, 30, 40
	 * and 50 ms, six calls in all.
	 */
	public static boolean wait(long timeoutMs, ICyFunc<Boolean> check)
	throws InterruptedException
	{
		long periodMs = 10;
		boolean success = check.run();
		for(long waitedMs = 0; !success && (timeoutMs == 0 || waitedMs < timeoutMs); waitedMs += periodMs, success = check.run())
		{
			Thread.sleep(periodMs);
		}
		return success;
	}

	/**
	 * Only valid after startTask. The interrupt makes the heartbeat's sleep throw, which becomes a
	 * cancel of the whole task.
	 */
	void interruptHeartbeatThread()
	{
		mHeartbeatThread.interrupt();
	}

	/**
	 * Heartbeat thread that monitors the state of work units completed and issues events when state changes.
	 */
	private class CyAsyncTaskHeartbeat
	implements Runnable, ICyAsyncTaskHeartbeat
	{
		// ==== Construction / Destruction ====
		public CyAsyncTaskHeartbeat()
		{
		}

		// ==== Methods ====
		public void completedWorkUnits(int numberOfCompletedWorkUnits)
		{
			mCompletedWorkUnits.addAndGet(numberOfCompletedWorkUnits);
		}

		@Override
		public boolean activitiesShouldCancel()
		{
			return mActivitiesShouldCancel.get();
		}

		@Override
		public void activityInterrupted()
		{
			mActivityInterrupted.set(true);
		}

		@Override
		public void run()
		{
			boolean keepGoing = true;
			do
			{
				try
				{
					// Sleep a while before checking again.
					// This is the heartbeat.
					Thread.sleep(WaitMs);

					// If we get here, then we have been allowed to wake (interupted was false).
					int completed = mCompletedWorkUnits.get();
					// Worked events carry a delta. mCompletedWorkUnitsBefore is touched only by
					// this thread, so it needs no atomic.
					int moreWorkDone = completed - mCompletedWorkUnitsBefore;
					if(moreWorkDone > 0)
					{
						// Raise event indicating that more work has been done.
						mEvents.raiseWorked(null, new CyEventArgsAsyncTaskWorked(Name, moreWorkDone));
						mCompletedWorkUnitsBefore = completed;
					}

					// Process cancel.
					keepGoing = processCancel(completed);
				}
				catch(InterruptedException e)
				{
					// If we were interrupted this is because someone outside of this class called interrupt (not me).
					// We should cancel the entire task.
					mActivitiesShouldCancel.set(true);
					keepGoing = false;
				}
			} while(keepGoing);

			// Join all of the activity threads.  Non-interuptable.
			joinActivityThreads();

			// Done.  Raise the done event and report the status to the sub-class.
			reportFinalResults();

			if(mAutoCloseWhenDone)
			{
				taskClosed();
			}
		}

		private boolean processCancel(int completed)
		{
			// Checks run in priority order. Reaching the work total wins over any cancel, then an
			// activity's interrupt, then this thread's interrupt flag, and only then are listeners
			// queried.
			boolean done = false;
			boolean cancelled = false;

			// Process completion.
			if(completed >= mTotalWorkUnits)
			{
				done = true;
			}

			// Process activity interrupted.
			if(!done)
			{
				cancelled = mActivityInterrupted.get();
			}

			// Process thread interrupted.
			if(!done && !cancelled)
			{
				// Catches an interrupt that arrived after sleep returned, when no exception was
				// thrown.
				cancelled = Thread.currentThread().isInterrupted();
			}

			// Process events.
			if(!done && !cancelled)
			{
				CyEventArgsAsyncTaskQueryCanceled eventArgs = new CyEventArgsAsyncTaskQueryCanceled(Name);
				// Raised on every tick while work remains, so a slow listener stretches the
				// heartbeat period.
				mEvents.raiseQueryCanceled(null, eventArgs);
				cancelled = eventArgs.isCanceled();
			}

			// Cancel.
			if(!done && cancelled)
			{
				mActivitiesShouldCancel.set(true);
			}

			if(done || cancelled)
			{
				return false;
			}

			return true;
		}

		private void joinActivityThreads()
		{
			for(Thread t : mActivityThreads)
			{
				joinUninterruptible(t);
			}
		}

		/**
		 * Retries after each interrupt, so results are never reported while an activity still
		 * runs. An activity that ignores the cancel flag keeps this thread waiting.
		 */
		private void joinUninterruptible(Thread t)
		{
			boolean joinComplete = false;
			do
			{
				try
				{
					t.join();
					joinComplete = true;
				}
				catch(InterruptedException e)
				{
				}
			} while(!joinComplete);
		}

		private void reportFinalResults()
		{
			boolean cancelled = mActivitiesShouldCancel.get();
			// taskDone runs before either event, so Done carries the subclass's final status. When
			// Canceled is raised, it comes before Done.
			CyErr status = taskDone(cancelled);

			if(cancelled)
			{
				mEvents.raiseCanceled(null, new CyEventArgsAsyncTask(Name));
			}

			mEvents.raiseDone(null, new CyEventArgsAsyncTaskDone(Name, status, cancelled));
		}

		// ==== Members ====
		private int mCompletedWorkUnitsBefore;
	}

	/** Name of the activity. Generated by the sub-class. */
	@CyConst private final String Name;

	/** Time, in milliseconds, to wait in between heartbeats. */
	@CyConst private final int WaitMs;

	/** Total number of activity threads that will be created. */
	private int mConcurrentActivities;

	/** Total number of work units that need to be completed for the task to be done. */
	private int mTotalWorkUnits;

	/** Work units complete.  This will get updated by a several different threads. */
	private final AtomicInteger mCompletedWorkUnits;

	/**
	 * Set to true if the activities should cancel.
	 * The heartbeat thread updates this.
	 * The activity threads can only check this.  They cannot modify it.
	 * This prevents the heartbeat thread caught Interrupted exception from getting lost when cleared.
	 */
	private final AtomicBoolean mActivitiesShouldCancel;

	/**
	 * Set to true when an activity reports that it was interrupted.
	 */
	private final AtomicBoolean mActivityInterrupted;

	/** Events for this Async Task. */
	private final CyEventAsyncTask mEvents;

	/** List of activity threads created. */
	private List<Thread> mActivityThreads;

	/** Heartbeat thread. */
	private Thread mHeartbeatThread;

	private final boolean mAutoCloseWhenDone;
}
