package com.caltemex.shared.udd;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * This class is used to store specific properties for a particular object.
 * It is used by the UDD database to store and manage properties stored in
 * the UDD XML files.
 *
 */
public class CyUddPropertySet implements ICyUddPropertySetReadOnly
{
    private final Map<String, String> mProps;

    /**
     * Ctor.
     */
    CyUddPropertySet ()
    {
        // A HashMap stores one value per name, so adding the same name again replaces the earlier
        // value.
        this.mProps = new HashMap<String, String> ();
    }

    // ICyUddPropertySetReadOnly Methods

    @Override
    public boolean hasProperty (@NotNull final String name)
    {
        return (this.mProps.containsKey (name));
    }

    @Override
    public String getValue (@NotNull final String name)
    {
        // Returns null for a name that is absent.
        return (this.mProps.get (name));
    }

    /**
     * Used internally to add a known property to the internal list.
     * @param name  The property name.
     * @param value The property value.
     */
    void addProperty (@NotNull final String name, @NotNull final String value)
    {
        this.mProps.put (name, value);
    }

    void addProperties (@NotNull final CyUddPropertySet other)
    {
        this.mProps.putAll (other.mProps);
    }
}
