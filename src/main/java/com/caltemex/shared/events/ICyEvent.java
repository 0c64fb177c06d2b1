package com.caltemex.shared.events;

import com.caltemex.shared.functional.ICyAction2;

/**
 * Definition of events
 *
 * @param <T> The type of event arguments.
 */
public interface ICyEvent<T extends CyEventArgs>
{
    /**
     * Adds a listener for the event.
     *
     * @param owner The owner of the handler.
     * @param handler The event handler to be invoked when the event is raised.
     */
    void addListener(Object owner, ICyAction2<Object, T> handler);
    
    /**
     * Removes all listeners that were registered by the given owner.
     *
     * @param owner The owner whose handlers to be removed.
     */
    void removeListener(Object owner);
}
