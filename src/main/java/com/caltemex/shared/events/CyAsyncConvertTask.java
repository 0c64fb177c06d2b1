/*
 * Converts each item of a source collection on one worker thread per available processor. Every
 * worker takes items from a shared concurrent queue until the queue is empty or the heartbeat
 * reports a cancel, and adds each non-null result to a shared result queue. Each item taken counts
 * as one work unit, so the heartbeat sees completion once all items are processed. The final
 * status reports either a cancel or a shortfall between results and source items.
 */
package com.caltemex.shared.events;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.functional.ICyFunc1;

import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CyAsyncConvertTask<S, R>
extends CyAsyncTask
{
	@CyConst private static final int HEARTBEAT_WAIT_MS = 100;

	@CyConst private static final int CONCURRENT_TASK_COUNT = Runtime.getRuntime().availableProcessors();

	public CyAsyncConvertTask(String activityName, Collection<S> src, ICyFunc1<S, R> converter)
	{
		super(activityName, HEARTBEAT_WAIT_MS, true);
		mSrc = new ConcurrentLinkedQueue<S>(src);
		// The source size is kept here because workers empty the queue. taskPrepareForStart only
		// matches this count because startTask calls it before any worker starts.
		mSrcCount = mSrc.size();
		mDst = new ConcurrentLinkedQueue<R>();
		mConverter = converter;
	}

	public Collection<R> getResults()
	{
		return mDst;
	}

	/** {@inheritDoc} */
	@Override
	protected Runnable createActivity(final ICyAsyncTaskHeartbeat heartbeat)
	{
		return new Worker(heartbeat);
	}

	/** {@inheritDoc} */
	@Override
	protected int getTaskActivityCount()
	{
		return CONCURRENT_TASK_COUNT;
	}

	/** {@inheritDoc} */
	@Override
	protected int taskPrepareForStart()
	{
		return mSrc.size();
	}

	/** {@inheritDoc} */
	@Override
	protected CyErr taskDone(boolean cancelled)
	{
		CyErr status = CyErr.OK;
		if(cancelled)
		{
			status = new CyErr(CySharedResources.translate("Conversion cancelled."));
		}
		else if(mDst.size() != mSrcCount)
		{
			// Null results are not stored, so 10 items with 2 null conversions report "Only
			// converted 8 of 10 items."
			status = new CyErr(CySharedResources.translate("Only converted %1$d of %2$d items."), mDst.size(), mSrcCount);
		}
		return status;
	}

	/** {@inheritDoc} */
	@Override
	protected void taskClosed()
	{
	}

	private class Worker
	implements Runnable
	{
		public Worker(final ICyAsyncTaskHeartbeat heartbeat)
		{
			mHeartbeat = heartbeat;
		}

		@Override
		public void run()
		{
			boolean stop = false;
			boolean cancelled = false;
			while(!stop)
			{
				try
				{
					// An empty queue throws here and ends this worker. The queue hands each item
					// to just one worker.
					S src = mSrc.remove();
					R dst = mConverter.run(src);
					if(dst != null)
					{
						mDst.add(dst);
					}
					// A unit is counted even for a null result, so the completed count can still
					// reach the total.
					mHeartbeat.completedWorkUnits(1);
				}
				catch(NoSuchElementException e)
				{
					stop = true;
				}

				// If we've been canceled, then it's done.
				cancelled = mHeartbeat.activitiesShouldCancel();

				stop = stop || cancelled;
			}
		}

		private final ICyAsyncTaskHeartbeat mHeartbeat;
	}

	private final ConcurrentLinkedQueue<S> mSrc;

	/** Number of source items before the workers drained the queue. */
	private final int mSrcCount;

	private final ConcurrentLinkedQueue<R> mDst;

	private final ICyFunc1<S, R> mConverter;
}
