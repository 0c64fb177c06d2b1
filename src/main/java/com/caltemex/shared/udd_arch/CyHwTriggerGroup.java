/*
 * Immutable record of one trigger group: its kind, name, zero-based number, input targets, and
 * outputs, where each output is its own list of targets.
 */
package com.caltemex.shared.udd_arch;

import com.caltemex.shared.CyImmutable;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

@CyImmutable
public class CyHwTriggerGroup
{
    private final Type mType;
    private final String mName;
    private final int mNumber;
    private final List<CyHwTriggerTarget> mInputs;
    private final List<List<CyHwTriggerTarget>> mOutputs;

    public CyHwTriggerGroup(@NotNull final Type type,
            @NotNull final String name,
            @Min(0) final int number,
            @NotNull final List<CyHwTriggerTarget> inputs,
            @NotNull final List<List<CyHwTriggerTarget>> outputs)
    {
        mType = type;
        mName = name;
        mNumber = number;
        // unmodifiableList wraps the given list as a read-only view without copying it, so entries
        // the caller adds later still show through getInputs and getOutputs; the trigger parser
        // relies on this while it reads a group.
        mInputs = Collections.unmodifiableList(inputs);
        mOutputs = Collections.unmodifiableList(outputs);
    }

    public Type getType()
    {
        return mType;
    }

    public String getName()
    {
        return mName;
    }

    /**
     * @return zero-based number of group
     */
    public int getNumber()
    {
        return mNumber;
    }

    public List<CyHwTriggerTarget> getInputs()
    {
        return mInputs;
    }

    public List<List<CyHwTriggerTarget>> getOutputs()
    {
        return mOutputs;
    }

    public static enum Type
    {
        /**
         * Read from the type attribute with valueOf, so the text must match a constant name
         * exactly.
         */
        MUX, ONE_TO_ONE, OTHER;
    }


}
