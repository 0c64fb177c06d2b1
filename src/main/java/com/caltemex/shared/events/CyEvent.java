/*
 * Keeps owner/handler pairs in a list guarded by a private lock, so listeners can be added,
 * removed and raised from different threads. Raising calls each handler in the order it was added.
 */
package com.caltemex.shared.events;

import com.caltemex.shared.CyPair;
import com.caltemex.shared.functional.ICyAction2;

import java.util.ArrayList;
import java.util.List;

public class CyEvent<T extends CyEventArgs>
implements ICyEvent<T>
{
    /** {@inheritDoc} */
    @Override
    public void addListener(Object owner, ICyAction2<Object, T> handler)
    {
        synchronized(mLock)
        {
            // Duplicates are allowed, so one owner can hold several handlers, or the same one
            // twice.
            mListeners.add(new CyPair<Object, ICyAction2<Object, T>>(owner, handler));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void removeListener(Object owner)
    {
        synchronized(mLock)
        {
            // Compares by reference, not equals, and removes every handler of that owner.
            mListeners.removeIf(pair -> pair.getItem1() == owner);
        }
    }

    public void raiseEvent(Object sender, T arg)
    {
        // Handlers are copied under the lock and run outside it. A handler can then add or remove
        // listeners without deadlock, and the change applies from the next raise.
        List<CyPair<Object, ICyAction2<Object, T>>> handlers = new ArrayList<CyPair<Object, ICyAction2<Object, T>>>();
        synchronized(mLock)
        {
            if(!mListeners.isEmpty())
            {
                handlers.addAll(mListeners);
            }
        }

        if(!handlers.isEmpty())
        {
            for(CyPair<Object, ICyAction2<Object, T>> pair : handlers)
            {
                pair.getItem2().run(sender, arg);
            }
        }
    }

    private final Object mLock = new Object();
    private final List<CyPair<Object, ICyAction2<Object, T>>> mListeners = new ArrayList<CyPair<Object, ICyAction2<Object, T>>>();
}
