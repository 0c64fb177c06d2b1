package com.caltemex.shared.udd;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

//
// Base class for items in the database
//

public abstract class CyUddElement extends CyUddBaseObj
{
    // This is the database we attach to
    private final CyUddDatabase mDb;

    /**
     * The parent of this element (null == no parent)
     */
    private final CyUddPhysical           mParent;

    /**
     * The base directory of this element
     */
    private final Path                    mBaseDir;

    private final CyUddPropertySet        mProperties;

    private final String                  mName;

    private final String                  mDesc;

    // Caches whether each view has a view file below the base directory
    private final Map<String, Boolean>    mValidViewCache;

    /**
     * Properties start empty; the database adds those of the element's info.xml. The cache is a
     * ConcurrentHashMap, so isViewValid may be called from several threads.
     */
    protected CyUddElement(@NotNull final CyUddDatabase db,
                           final CyUddPhysical parent,
                           @NotNull final Path baseDir,
                           @NotNull final String name,
                           @NotNull final String desc,
                           final PrintStream debugLog)
    {
        super(debugLog);
        this.mDb = db;
        // A null parent marks the root.
        this.mParent = parent;
        this.mBaseDir = baseDir;
        this.mProperties = new CyUddPropertySet();
        this.mName = name;
        this.mDesc = desc;
        this.mValidViewCache = new ConcurrentHashMap<>();
    }

    public String getName()
    {
        return mName;
    }

    public String getDescription()
    {
        return mDesc;
    }

    public Path getBaseDir()
    {
        return mBaseDir;
    }

    /**
     * Dumps the contents for debugging purposes
     *
     * @param indent
     * The leading indent string
     * @param dst
     * Where to write to
     */
    public abstract void dump(@NotNull final String          indent,
                              final PrintStream dst);

    /**
     * Returns the database
     *
     * @return
     * The database
     */
    protected CyUddDatabase getDb()
    {
        return mDb;
    }

    /**
     * Returns the properties for this element.
     *
     * @return
     * The properties
     */
    public ICyUddPropertySetReadOnly getProps()
    {
        return mProperties;
    }

    /**
     * Adds the properties read from this element's info.xml.
     */
    void addProperties(@NotNull final CyUddPropertySet props)
    {
        mProperties.addProperties(props);
    }


    /**
     * The disk check is cached per view name for the life of the element, so a view file added or
     * removed later is not seen. Two concurrent first calls may both check the disk; the last put
     * wins.
     */
    protected boolean isViewValid(@NotNull final String viewName)
    {
        Boolean valid = mValidViewCache.get(viewName);
        if (valid == null)
        {
            // For example, view "base" resolves to <baseDir>/base/view.xml.
            final Path viewFile = mBaseDir.resolve(viewName).resolve(CyUddConstants.VIEW_FILE_NAME);
            valid = Files.isRegularFile(viewFile);
            mValidViewCache.put(viewName, valid);
        }
        return valid;
    }


    /**
     * Returns the logical parent
     * @return
     * The parent, null == no parent
     */
    protected CyUddPhysical getParent()
    {
        return mParent;
    }
}
