package com.caltemex.shared.events;

import com.caltemex.shared.CyConst;

/** Base event args object. */
public class CyEventArgs
{
    /** Default (empty) event args object. */
    @CyConst public static final CyEventArgs EMPTY = new CyEventArgs();

    /** Do not allow construction of this class.
     * Users of this class should use the EMPTY constant instead.
     */
    protected CyEventArgs()
    {
    }
}
