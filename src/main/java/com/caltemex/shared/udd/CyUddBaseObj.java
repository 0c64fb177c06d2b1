package com.caltemex.shared.udd;

import java.io.PrintStream;

/**
 * This is the base class for all data structures
 */
public class CyUddBaseObj
{
    private final PrintStream mDebugLog;

    /**
     * debugLog may be null; writeToDebugLog then does nothing, so callers need no null checks.
     */
    protected CyUddBaseObj(final PrintStream debugLog)
    {
        mDebugLog = debugLog;
    }

    protected boolean hasDebugStream()
    {
        if (mDebugLog != null)
        {
            return true;
        }
        return false;
    }

    /**
     * May return null. Subclasses pass it on unchanged to the child objects they create.
     */
    protected final PrintStream getDebugStream()
    {
        return mDebugLog;
    }

    /**
     * Writes to the debug log iff it has been created (it's optional)
     */
    protected void writeToDebugLog(final String fmt,
                                   final Object... args)
    {
        if (mDebugLog != null)
        {
            mDebugLog.print(String.format(fmt, args));
        }
    }
}
