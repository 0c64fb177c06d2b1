package com.caltemex.shared.udd;

import javax.validation.constraints.NotNull;

/**
 * Read-only access to the properties stored for a particular object in
 * the UDD database.
 *
 */
public interface ICyUddPropertySetReadOnly
{
    /**
     * Returns true if the specified property exists in this set.
     * @param name  The property name.
     * @return      True if found, false otherwise.
     */
    public boolean hasProperty (@NotNull final String name);

    /**
     * Returns the value associated with the passed in property.
     * @param name  The property name.
     * @return      The associated value.
     */
    public String getValue (@NotNull final String name);
}
