package com.caltemex.shared.udd_arch;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CySharedResources;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * Representation of a block of hardware logic, which has a specific, well-defined function. IP
 * block is identified by name and version, and has a set of parameters that define it's
 * configuration.
 * 
 */
@CyImmutable
public class CyHwIpBlock
{
    /** Value returned instead of parameter, when parameter is not defined for given IP block. */
    @CyConst
    public static final int NO_VALUE = -1;

    private final String mName;

    private final int mVersion;

    private final Map<String, Integer> mParameters;


    /**
     * Constructs new instance for supplied values.
     * 
     * @param name IP block name.
     * @param version IP block version.
     * @param parameters IP block parameters with their values, can be empty, but cannot be null.
     */
    public CyHwIpBlock(@NotNull String name, int version, @NotNull Map<String, Integer> parameters)
    {
        mName = name;
        mVersion = version;
        // Read-only view over the given map, not a copy.
        mParameters = Collections.unmodifiableMap(parameters);
    }


    /**
     * Retrieves state.
     * 
     * @return IP block name.
     */
    public String getName()
    {
        return mName;
    }


    /**
     * Retrieves state.
     * 
     * @return IP block version.
     */
    public int getVersion()
    {
        return mVersion;
    }


    /**
     * Retrieves state.
     * 
     * @return collection of names of existing parameters.
     */
    public Collection<String> getParameters()
    {
        // Read-only key view. Its contents follow the wrapped map.
        return mParameters.keySet();
    }


    /**
     * Retrieves value of a parameter with given name.
     * 
     * @param name parameter name.
     * @return parameter value, or {@link CyHwIpBlock#NO_VALUE} if requested parameter does not
     *         exist.
     */
    public int getPrameterValue(@NotNull String name)
    {
        final Integer value = mParameters.get(name);
        // A key mapped to null is also reported as NO_VALUE.
        return value == null ? NO_VALUE : value.intValue();
    }


    @Override
    public String toString()
    {
        return String.format(
                CySharedResources.verbatim("Name:%1$s Version:%2$s NumParams:%3$d"),
                mName, mVersion, mParameters.size());
    }
}
