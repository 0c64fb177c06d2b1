/*
 * Immutable description of one trigger endpoint: a number, the hardware signal it connects to, the
 * kind of trigger it responds to, and a define string. The trigger XML parser builds these for
 * both group inputs and output targets.
 */
package com.caltemex.shared.udd_arch;

import com.caltemex.shared.CyImmutable;

import javax.validation.constraints.NotNull;

@CyImmutable
public class CyHwTriggerTarget
{
    /**
     * Inputs carry their own number attribute; output targets carry the number of the Output
     * element that encloses them.
     */
    private final int mNumber;
    private final CyHwSignal mSignal;
    private final CyTriggerType mType;
    private final String mDefine;


    public CyHwTriggerTarget(
            final int number,
            @NotNull final CyHwSignal signal,
            @NotNull final CyTriggerType type,
            @NotNull final String define)
    {
        mNumber = number;
        mSignal = signal;
        mType = type;
        mDefine = define;
    }

    /**
     * @return target number
     */
    public int getNumber()
    {
        return mNumber;
    }

    public CyHwSignal getSignal()
    {
        return mSignal;
    }

    public CyTriggerType getType()
    {
        return mType;
    }

    public String getDefine()
    {
        return mDefine;
    }

    /**
     * A trigger type.
     */
    public static enum CyTriggerType
    {
        /**
         * Edge detected trigger type.
         */
        EDGE,

        /**
         * Level detected trigger type.
         */
        LEVEL,

        /**
         * Both level and edge detected trigger type.
         */
        BOTH;
    }
}
