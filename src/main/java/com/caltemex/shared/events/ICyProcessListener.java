package com.caltemex.shared.events;

import java.util.EventListener;

/**
 * Process Event listener.
 */
public interface ICyProcessListener
    extends EventListener
{
    /**
     * Method called when the process has finished.
     * @param aSource The source of this call
     */
    void processFinished(CyProcess2 aSource);
}
