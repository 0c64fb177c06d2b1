/*
 * Holds a process-wide registry of named objects under one static root, which create() installs
 * once and getInstance() reads. getOrCreate() lazily builds each object under a per-key lock,
 * while get() only reads. close() closes every stored AutoCloseable, clears the root, and reports
 * all close failures together. For tests, rawPushNewStateForTest() swaps in an empty state and
 * returns a handle whose close() shuts the temporary state and puts the previous root back.
 */
package com.caltemex.shared;

import com.caltemex.shared.functional.ICyFunc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CySharedState implements AutoCloseable
{
    /**
     * Being volatile makes every write to the root visible to other threads, including the write
     * in CyRestoreState.close(), which does not take the class lock.
     */
    private static volatile CySharedState sRoot;

    /**
     * Maps each key to the first String instance seen for it. That instance is the key's monitor,
     * so callers passing equal but distinct strings still lock the same object.
     */
    private final Map<String, String> mLockMap = new ConcurrentHashMap<>();
    private final Map<String, Object> mObjMap = new ConcurrentHashMap<>();

    private CySharedState() {}

    public static CySharedState create()
    {
        synchronized (CySharedState.class)
        {
            // A second create() throws while a root exists. Once close() has nulled the root,
            // create() can be called again.
            if (sRoot != null)
            {
                throw new UnsupportedOperationException(
                    CySharedResources.verbatim("duplicate calls to CyShareState.create()"));
            }
            sRoot = new CySharedState();
            return sRoot;
        }
    }

    public static CySharedState getInstance()
    {
        synchronized (CySharedState.class)
        {
            return sRoot;
        }
    }

    public static CyRestoreState rawPushNewStateForTest()
    {
        synchronized (CySharedState.class)
        {
            CySharedState newState = new CySharedState();
            // Captures the current root, which may be null, so that closing the returned handle
            // restores it.
            CyRestoreState restore = new CyRestoreState(sRoot, newState);
            sRoot = newState;
            return restore;
        }
    }

    public <T> T getOrCreate(String key, ICyFunc<T> creator)
    {
        String lock = null;
        // The lock object is found or registered under the class lock, so two threads cannot
        // register different monitors for one key. Creation then runs under only the per-key lock,
        // so different keys can be built at the same time.
        synchronized (CySharedState.class)
        {
            lock = mLockMap.get(key);
            if (lock == null)
            {
                mLockMap.put(key, key);
                lock = key;
            }
        }
        synchronized (lock)
        {
            // The cast is unchecked, so reading a key back as a different type than the one stored
            // fails with ClassCastException at the caller's assignment.
            T rslt = (T)mObjMap.get(key);
            if (rslt == null)
            {
                // If creator throws, nothing is stored and the next call tries again.
                // ConcurrentHashMap rejects null values, so a creator that returns null makes the
                // put throw NullPointerException.
                rslt = creator.run();
                mObjMap.put(key, rslt);
            }
            return rslt;
        }
    }

    public <T> T get(String key)
    {
        String lock = null;
        synchronized (CySharedState.class)
        {
            lock = mLockMap.get(key);
            if (lock == null)
            {
                mLockMap.put(key, key);
                lock = key;
            }
        }
        // get() also registers a lock for an unknown key, and returns null for a missing object
        // without creating one.
        synchronized (lock)
        {
            return (T)mObjMap.get(key);
        }
    }

    private static void nullRoot() { sRoot = null; }

    @Override
    public void close() throws CySharedStateClosedException
    {
        synchronized (CySharedState.class)
        {
            List<Exception> failures = new ArrayList<>();

            for (Map.Entry<String, Object> entry : mObjMap.entrySet())
            {
                Object value = entry.getValue();
                if (value instanceof AutoCloseable)
                {
                    try
                    {
                        ((AutoCloseable)value).close();
                    }
                    catch (Exception ex)
                    {
                        failures.add(ex);
                    }
                }
            }

            // The root is cleared even when some closes failed, and this happens before the
            // exception is thrown.
            nullRoot();

            if (!failures.isEmpty())
            {
                throw new CySharedStateClosedException(failures);
            }
        }
    }

    //==========================================================================

    public static class CyRestoreState implements AutoCloseable
    {
        @CyConst private final CySharedState OriginalState;
        @CyConst private final CySharedState NewState;

        public CyRestoreState(CySharedState originalState, CySharedState newState)
        {
            OriginalState = originalState;
            NewState = newState;
        }

        @Override
        public void close() throws CySharedStateClosedException
        {
            try
            {
                // NewState.close() nulls the root, so the assignment in finally is what puts the
                // original root back, even when closing throws.
                NewState.close();
            }
            finally
            {
                sRoot = OriginalState;
            }
        }
    }

    //==========================================================================

    public static class CySharedStateClosedException extends Exception
    {
        @CyConst private static final long serialVersionUID = 121404753048063665L;

        @CyConst public final List<Exception> Exceptions;

        public CySharedStateClosedException(List<Exception> failures)
        {
            super(CySharedResources.verbatim("Failure(s) when closing CySharedState"));
            // The failure list is wrapped in a read-only view rather than copied.
            Exceptions = Collections.unmodifiableList(failures);
        }
    }
}
