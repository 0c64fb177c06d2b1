/*
 * Names shared by the database code: property keys read from info.xml, the base view name, and the
 * file and directory names resolved against the database root or an element's directory. The Path
 * constants are relative names meant to be passed to Path.resolve. The private constructor throws,
 * so the class is never instantiated.
 */
package com.caltemex.shared.udd;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyUtilityCtorException;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class CyUddConstants
{
    @CyConst
    public static final String NAME_PROPERTY        = CySharedResources.verbatim("name");
    @CyConst
    public static final String DESCRIPTION_PROPERTY = CySharedResources.verbatim("description");
    /**
     * A value of exactly "true" marks a directory as a marketing part in
     * CyUddDatabase.processDirectory; any other value, or none, makes it a physical node.
     */
    @CyConst
    static final        String PART_PROPERTY        = CySharedResources.verbatim("part");

    /**
     * CyUddDatabase appends this view to the required views whenever the caller leaves it out.
     */
    @CyConst
    public static final  String  BASE_VIEW_NAME         = CySharedResources.verbatim("base");
    @CyConst
    static final         Path    BASE_VIEW_SCHEMA       = Paths.get(CySharedResources.verbatim("baseview.xsd"));
    @CyConst
    static final         Path    PRESENTATION_VIEW_NAME = Paths.get(CySharedResources.verbatim("presentation"));
    @CyConst
    static final         Path    INFO_FILE_NAME         = Paths.get(CySharedResources.verbatim("info.xml"));
    @CyConst
    static final         Path    INFO_SCHEMA            = Paths.get(CySharedResources.verbatim("info.xsd"));
    /**
     * A view counts as present for an element only when this file exists as a regular file inside
     * that view's directory.
     */
    @CyConst
    static final         Path    VIEW_FILE_NAME         = Paths.get(CySharedResources.verbatim("view.xml"));


    // defines for the names of database directories
    @CyConst
    static final          Path    DEVICE_DIRECTORY_NAME = Paths.get(CySharedResources.verbatim("devices"));
    @CyConst
    static final          Path    SCHEMA_DIRECTORY_NAME = Paths.get(CySharedResources.verbatim("schemas"));

    /**
     * Private ctor to prevent instantiation
     */
    private CyUddConstants()
    {
        throw new CyUtilityCtorException();
    }

}
