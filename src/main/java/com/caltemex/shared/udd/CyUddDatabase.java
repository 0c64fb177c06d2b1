/*
 * Builds an in-memory tree from a device directory during construction. The constructor fixes the
 * list of required views, which always includes the base view, and resolves the devices and
 * schemas directories under the base directory. It creates the root physical node and builds two
 * validating SAX parsers, one from info.xsd and one from baseview.xsd, before it reads anything.
 * Reading recurses through subdirectories that hold an info.xml file: a part marked "true" becomes
 * a marketing leaf, kept only if every required view is present, and any other entry becomes a
 * physical node whose own subdirectories are read. The query methods delegate to the root node.
 */
package com.caltemex.shared.udd;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyStringUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.parsers.SAXParser;
import javax.xml.validation.Schema;

//
// This class provides access to the UDD database
//

public class CyUddDatabase extends CyUddBaseObj
{
    @CyConst
    static final String CY_UDD_PATH = CySharedResources.verbatim("CY_UDD_PATH");

    /**
     * The literal "Error:" written to the debug log on errors
     */
    @CyConst
    private static final String ERROR = CySharedResources.verbatim("Error:");

    /**
     * The UDD database root directory -- this is physical location of the database
     */
    private final Path                      mBaseDir;

    /**
     * This is baseDir/schemas, and both parsers' schema files are resolved in it.
     */
    private final Path                      mSchemaDir;

    private final Path                      mDeviceDir;

    /**
     * The root of the physical tree
     */
    private final CyUddPhysical             mRoot;

    /**
     * One parser is reused for the info.xml of every directory visited.
     */
    private final SAXParser                 mInfoParser;

    /**
     * Used only for the base view files of marketing parts that pass the view check.
     */
    private final SAXParser                 mBaseViewParser;

    /**
     * List of views
     */
    private final List<String>              mViews;

    /**
     * @param baseDir
     * The databases base directory
     * @param views
     * A list of views that must be present in order to create devices
     * @throws CyUddException
     * On any UDD related errors
     * @throws IOException
     * On any I/O errors
     */

    public CyUddDatabase(@NotNull final Path     baseDir,
                         @NotNull final Iterable<String> views)
        throws CyUddException,
               IOException
    {
        // Passes a null debug log, so writeToDebugLog in the base class writes nothing.
        this(baseDir,
             views,
             null);
    }


    public CyUddDatabase(@NotNull final Path          baseDir,
                         @NotNull final Iterable<String> views,
                         @NotNull final PrintStream   debugLog)
        throws CyUddException,
               IOException
    {
        super(debugLog);
        mBaseDir = baseDir;
        final ArrayList<String> myViews = new ArrayList<>();
        // Becomes true only if the caller's list already names the base view.
        boolean haveBase = false; //NOPMD -- initialization is here for clarity
        for (String view : views)
        {
            myViews.add(view);
            if (view.equals(CyUddConstants.BASE_VIEW_NAME))
            {
                haveBase = true;
            }
        }
        // Appends the base view at the end when it is missing. For example, ["x"] becomes
        // ["x","base"], while ["base","x"] is kept unchanged. Duplicates in the caller's list are
        // kept as given.
        if (!haveBase)
        {
            myViews.add(CyUddConstants.BASE_VIEW_NAME);
        }
        mViews = myViews;

        // Resolved before the root is created, because the root is bound to the device directory.
        mDeviceDir = baseDir.resolve(CyUddConstants.DEVICE_DIRECTORY_NAME);
        mSchemaDir = baseDir.resolve(CyUddConstants.SCHEMA_DIRECTORY_NAME);
        // The root has no parent and a fixed name and description, and no info.xml is read for it,
        // so its properties stay empty.
        mRoot      = new CyUddPhysical(this,
                                       null,
                                       mDeviceDir,
                                       CySharedResources.verbatim("root"),
                                       CySharedResources.verbatim("root node"),
                                       debugLog);

        // Both parsers must exist before readDatabase, since readDirectory and
        // handleMarketingDirectory use them.
        Schema schema = CyUddXmlUtils.createSchema(mSchemaDir.resolve(CyUddConstants.INFO_SCHEMA));
        mInfoParser = CyUddXmlUtils.createSAXParser(schema, false);
        schema = CyUddXmlUtils.createSchema(mSchemaDir.resolve(CyUddConstants.BASE_VIEW_SCHEMA));
        mBaseViewParser = CyUddXmlUtils.createSAXParser(schema, false);
        // Reading is the last step, so any read error propagates out of the constructor and no
        // database object results.
        readDatabase();
    }

    /**
     * Prints the two directories and then the root's tree, starting with an empty indent.
     */
    public void dump(final PrintStream dst)
    {
        dst.print(CySharedResources.verbatim("Device Directory: "));
        dst.println(mDeviceDir.toString());
        dst.print(CySharedResources.verbatim("Schema Directory: "));
        dst.println(mSchemaDir.toString());
        mRoot.dump(CyStringUtils.EMPTY, dst);
    }

    public Path getSchemasPath()
    {
        return mSchemaDir;
    }

    public Path getDevicesPath()
    {
        return mDeviceDir;
    }
    
    private void readDatabase()
        throws CyUddException,
               IOException
    {
        // Existence is checked first, so a missing path gets its own error code, and a path that
        // exists but is not a directory gets DEVICE_PATH_NOT_DIRECTORY.
        if (!Files.exists(mDeviceDir))
        {
            throw new CyUddException(CyUddException.ErrorCode.DEVICE_DIRECTORY_NOT_FOUND,
                                     String.format(CySharedResources.translate("The device directory '%1$s' does not exist."),
                                                   mDeviceDir.toString()));
        }
        if (!Files.isDirectory(mDeviceDir))
        {
            throw new CyUddException(CyUddException.ErrorCode.DEVICE_PATH_NOT_DIRECTORY,
                                     String.format(CySharedResources.translate("The device path '%1$s' is not a directory."),
                                                   mDeviceDir.toString()));
        }

        readDirectory(mRoot, mDeviceDir);
    }

    // Walks the sub directories of baseDir, logging and rethrowing any I/O error
    private void readDirectory(final CyUddPhysical parent,
                               @NotNull final Path baseDir)
        throws CyUddException,
               IOException
    {
        try
        {
            // The filter keeps only directories, so plain files at this level are ignored. Entries
            // arrive in the directory stream's own order, which is not sorted. The stream is
            // closed even if processDirectory throws.
            try (final DirectoryStream<Path> dirContents = Files.newDirectoryStream(baseDir,
                                                                                    (final Path dir)-> Files.isDirectory(dir));)
            {
                for (Path path : dirContents)
                {
                    processDirectory(parent, path);
                }
            }
        }
        catch (IOException e)
        {
            // Only IOException is logged here; CyUddException passes through unlogged. Because
            // each recursion level catches and rethrows, a deep error is logged once per level as
            // it unwinds.
            // writeToDebugLog formats the text itself, so a '%' in the path or message is kept.
            writeToDebugLog(CySharedResources.verbatim("%1$s path='%2$s' -- %3$s"),
                            ERROR,
                            baseDir.toString(),
                            e.getLocalizedMessage());
            throw e;
        }
    }

    private void processDirectory(final CyUddPhysical parent,
                                  final Path subDir)
        throws CyUddException,
               IOException
    {
        final Path infoXml = subDir.resolve(CyUddConstants.INFO_FILE_NAME);
        // A subdirectory without a regular info.xml file is skipped, and nothing below it is read.
        if (Files.isRegularFile(infoXml))
        {
            final CyUddPropertySet            propSet  = new CyUddPropertySet();
            final CyUddXmlUtils.CyUddXmlPropSetHandler handler = new CyUddXmlUtils.CyUddXmlPropSetHandler(propSet);

            CyUddXmlUtils.parseXml(mInfoParser, infoXml, handler);
            // Only the exact lowercase string "true" selects the marketing branch. For example,
            // "TRUE", "yes" or an absent property all lead to handlePhysical.
            final String partStr = propSet.getValue(CyUddConstants.PART_PROPERTY);
            if (partStr != null && partStr.equals(CySharedResources.verbatim("true")))
            {
                handleMarketingDirectory(parent, subDir, propSet);
            }
            else
            {
                handlePhysical(parent, subDir, propSet);
            }
        }
    }

    private void handlePhysical(final CyUddPhysical    parent,
                                final Path             baseDir,
                                final CyUddPropertySet infoXmlProps)
        throws CyUddException,
               IOException
    {
        // The name and description are passed as read from info.xml, with no check here.
        final CyUddPhysical physical = new CyUddPhysical(this,
                                                         parent,
                                                         baseDir,
                                                         infoXmlProps.getValue(CyUddConstants.NAME_PROPERTY),
                                                         infoXmlProps.getValue(CyUddConstants.DESCRIPTION_PROPERTY),
                                                         getDebugStream());
        // The whole info.xml property set is copied onto the node, including the name, description
        // and part entries.
        physical.addProperties(infoXmlProps);
        // The node is attached before its children are read, so each child's parent is already in
        // the tree.
        parent.add(physical);
        // A physical node recurses into its subdirectories; a marketing part never does.
        readDirectory(physical, baseDir);
    }

    private void handleMarketingDirectory(final CyUddPhysical    parent,
                                          final Path             baseDir,
                                          final CyUddPropertySet infoXmlProps)
        throws CyUddException,
               IOException
    {
        // check the view
        boolean load = true;

        // The part is built before the view check because isViewValid is a method on the element
        // and resolves views against its base directory.
        final CyUddMarketing marketing = new CyUddMarketing(this,
                                                            parent,
                                                            baseDir,
                                                            infoXmlProps.getValue(CyUddConstants.NAME_PROPERTY),
                                                            infoXmlProps.getValue(CyUddConstants.DESCRIPTION_PROPERTY),
                                                            getDebugStream());
        marketing.addProperties(infoXmlProps);
        // Each required view needs baseDir/<view>/view.xml. The first missing view stops the
        // check, and the part is dropped with no log entry or exception. For example, with views
        // ["x","base"], a part without x/view.xml is left out of the tree.
        for (String viewName : mViews)
        {
            if (!marketing.isViewValid(viewName))
            {
                load = false;
                break;
            }
        }
        if (load)
        {
            // The base view is read before the part is attached, so a parse error leaves the part
            // out and aborts construction.
            marketing.readBaseView(mBaseViewParser);
            parent.add(marketing);
        }
    }


    public Path getBaseDirectory()
    {
        return mBaseDir;
    }

    /**
     * Returns the internal list, which includes the base view.
     */
    public final Iterable<String> getViews()
    {
        return mViews;
    }

    /**
     * Builds a new list on each call and fills it by walking from the root.
     */
    public List<CyUddMarketing> getAllMarketingParts()
    {
        List<CyUddMarketing> result = new ArrayList<>();
        mRoot.getAllMarketingParts(result);
        return result;
    }


    public List<CyUddMarketing> findMarketingPartsWithView(final String name)
    {
        final List<CyUddMarketing> result = new ArrayList<>();
        mRoot.findMarketingPartsWithView(name, result);
        return result;
    }

    public CyUddMarketing findMarketingPartByName(@NotNull final String name)
    {
        return mRoot.findMarketingPartByName(name);
    }


    /**
     * The caller's list is handed straight to the root for filling.
     */
    public void findMarketingPartByCypressId(final long cypressId,
                                             final boolean useMajor,
                                             final boolean useMinor,
                                             final List<CyUddMarketing> list)
    {
        mRoot.findMarketingPartByCypressId(cypressId,
                                           useMajor,
                                           useMinor,
                                           list);
    }


    public CyUddPhysical getRoot()
    {
        return mRoot;
    }
}
