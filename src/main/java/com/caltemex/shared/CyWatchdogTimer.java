/*
 * Runs a background thread that calls a timeout action when an interval passes without a snooze.
 * The thread clears the snooze flag and sleeps mSnoozeInterval milliseconds. It loops only if
 * snooze was called during the sleep and no stop was requested.
 */
package com.caltemex.shared;

import com.caltemex.shared.functional.ICyAction;

import java.util.concurrent.atomic.AtomicBoolean;

public class CyWatchdogTimer {
   
   private final AtomicBoolean mSnoozed = new AtomicBoolean(false);
   private final AtomicBoolean mStopRequested = new AtomicBoolean(false);
   private final AtomicBoolean mIsRunning = new AtomicBoolean(false);
   private final int mSnoozeInterval;
   private final ICyAction mTimeoutAction;
   
   public CyWatchdogTimer(int snoozeInterval, ICyAction timeoutAction) {
      mSnoozeInterval = snoozeInterval;
      mTimeoutAction = timeoutAction;
   }
   
   public void snooze() {
      mSnoozed.set(true);
   }

   public void stop() {
      mStopRequested.set(true);
   }

   public boolean isRunning() {
      return mIsRunning.get();
   }

   public void start() {
      // Only the caller that flips the running flag from false to true launches a thread, so
      // repeated start calls while running do nothing.
      if ( !mIsRunning.getAndSet(true) ) {
         mStopRequested.set(false);
      
         Thread thread = new Thread(() -> {
            do {
               mSnoozed.set(false);
   
               try {
                  Thread.sleep(mSnoozeInterval);
                  
               } catch (InterruptedException e) {
                  // Do nothing
               }
            } while ( mSnoozed.get() && ( !mStopRequested.get() ));
      
            // stop takes effect only when the current sleep ends, and then it suppresses the
            // action.
            if ( !mStopRequested.get() ) {
               mTimeoutAction.run();
            }
            
            // Clearing the flag last lets a later start launch a new thread.
            mIsRunning.set(false);
         });
         
         thread.start();
      }
   }
}
