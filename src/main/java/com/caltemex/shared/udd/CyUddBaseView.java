/*
 * Collects the base-view properties of one marketing part into a single property set. The
 * constructor asks the parent part for every directory registered under the base view name. It
 * resolves the view file name inside each directory and parses that file with the supplied SAX
 * parser, through a property-set handler that writes into the same set. getProps then hands that
 * set out through its read-only interface.
 */
package com.caltemex.shared.udd;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.parsers.SAXParser;

/**
 * This class contains the <b>base</b> view - it's the default view
 */
public class CyUddBaseView
{
    // These are the property names located within the base view
    @CyConst
    public static final String SILICON_ID_NAME       = CySharedResources.verbatim("siliconid");
    @CyConst
    public static final String SHORT_SILICON_ID_NAME = CySharedResources.verbatim("shortsiliconid");
    @CyConst
    public static final String FAMILY_ID_NAME        = CySharedResources.verbatim("familyid");
    @CyConst
    public static final String MAJOR_REV_ID_NAME     = CySharedResources.verbatim("major");
    @CyConst
    public static final String MINOR_REV_ID_NAME     = CySharedResources.verbatim("minor");
    @CyConst
    public static final String MCU_NAME              = CySharedResources.verbatim("mcu");
    @CyConst
    public static final String FLASH_NAME            = CySharedResources.verbatim("flash");
    @CyConst
    public static final String RAM_NAME              = CySharedResources.verbatim("ram");
    @CyConst
    public static final String PACKAGE_NAME          = CySharedResources.verbatim("package");
    @CyConst
    public static final String PINS_NAME             = CySharedResources.verbatim("pins");
    @CyConst
    public static final String DESCRIPTION_NAME      = CySharedResources.verbatim("description");

    /**
     * Supplies the view directory list, so it must be assigned before initialize runs.
     */
    private final CyUddMarketing      mParentElement;
    private final CyUddPropertySet    mProps;

    public CyUddBaseView(@NotNull final CyUddMarketing  parent,
                         @NotNull final SAXParser baseViewParser)
        throws CyUddException,
               IOException
    {
        mParentElement  = parent;
        mProps          = new CyUddPropertySet();
        // Called last in the constructor, after both fields are set, because it reads the parent
        // and fills mProps.
        initialize(baseViewParser);
    }

    private void initialize(@NotNull final SAXParser baseViewParser)
        throws CyUddException,
               IOException
    {
        List<Path> paths = mParentElement.getViewList(CyUddConstants.BASE_VIEW_NAME);
        // An empty list leaves the property set empty without any error.
        for (Path path : paths)
        {
            Path viewFile = path.resolve(CyUddConstants.VIEW_FILE_NAME);
            readBaseViewFile(viewFile,
                             baseViewParser);
        }
    }

    /**
     * Returns the same set object that the parser filled, viewed through the read-only interface.
     */
    public ICyUddPropertySetReadOnly getProps()
    {
        return mProps;
    }

    private void readBaseViewFile(@NotNull final Path       viewFile,
                                  @NotNull final SAXParser  baseViewParser)
        throws CyUddException,
               IOException
    {
        // A new handler is made for each file, but every handler writes into the one shared
        // mProps.
        final CyUddXmlUtils.CyUddXmlPropSetHandler handler = new CyUddXmlUtils.CyUddXmlPropSetHandler(mProps);
        // Any exception from parsing stops the loop, so later view files are not read and the
        // constructor fails.
        CyUddXmlUtils.parseXml(baseViewParser,
                               viewFile,
                               handler);
    }
}
