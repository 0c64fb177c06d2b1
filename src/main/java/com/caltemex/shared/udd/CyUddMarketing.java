package com.caltemex.shared.udd;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CyUnsignedByte;
import com.caltemex.shared.CyUnsignedShort;
import com.caltemex.shared.utils.CyStringUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.parsers.SAXParser;

/**
 * Class representing a marketing part in the UDD database. It is used to
 * document a Cypress IC for a particular environment. It includes a base
 * view, which is used to specify the Cypress identifier for the part, and
 * a set of optional views, one per environment. The actual information
 * needed to build the application or document the product features for a
 * particular environment is found in these optional views.
 *
 */
public class CyUddMarketing extends CyUddElement
{
    /**
     * Don't need any of these constants public, they are just used to parse
     * the Cypress Id out of the silicon id.
     */
    @CyConst private static final long MASK_ID_FAMILY      = 0x0000_FFFF_0000_0000L;
    /**
     * Each mask covers one field of the Cypress Id. The matching shift equals the mask's lowest
     * set bit, so a mask and its shift must change together or a field will split. Bits 48 to 63
     * are never set by createCypressId.
     */
    @CyConst private static final long MASK_ID_SILICON     = 0x0000_0000_FFFF_0000L;
    @CyConst private static final long MASK_ID_REV_MAJOR   = 0x0000_0000_0000_FF00L;
    @CyConst private static final long MASK_ID_REV_MINOR   = 0x0000_0000_0000_00FFL;
    @CyConst private static final long SHIFT_ID_FAMILY     = 32L;
    @CyConst private static final long SHIFT_ID_SILICON    = 16L;
    @CyConst private static final long SHIFT_ID_REV_MAJOR  = 8L;
    @CyConst private static final long SHIFT_ID_REV_MINOR  = 0L;

    /**
     * The four ids hold raw field bits, and -1 means readBaseView has not run yet. The byte and
     * short casts keep only the low bits, so values of 0x80 or more read back negative here.
     */
    private short mFamilyId;                        ///< Cypress ID.
    private byte  mMajorId;                         ///< Cypress ID.
    private byte  mMinorId;                         ///< Cypress ID.
    private short mShortSid;                        ///< Silicon ID.
    private CyUddBaseView mBaseView = null;
    
    /**
     * Ctor.
     * @param db        Database.
     * @param parent    My direct parent. Can be marketing or physical.
     * @param baseDir   Location of my elements.
     * @param name      Name of the element.
     * @param desc      Description of the element.
     * @param log       Operation logger.
     */
    public CyUddMarketing ( final CyUddDatabase db, final CyUddPhysical parent
                          , final Path baseDir, final @NotNull String name
                          , final @NotNull String desc, final PrintStream log )
    {
        super (db, parent, baseDir, name, desc, log);
        // These are sentinels until readBaseView stores the parsed values.
        this.mFamilyId = -1;
        this.mShortSid = -1;
        this.mMajorId  = -1;
        this.mMinorId  = -1;
    }

    /**
     * The unique Cypress Id that this part maps to.
     * @return  The identifier associated with this part.
     */
    public long getCypressId()
    {
        // Before readBaseView, every component is still -1.
        return createCypressId (this.mFamilyId, this.mShortSid, this.mMajorId, this.mMinorId);
    }

    /**
     * This method returns an array of all valid view names for this part. It
     * traverses up the entire UDD file, so the array may contain views
     * defined in different nodes in the tree. Use \c getBaseDir on the
     * returned object to retrieve where the view came from.
     * @param viewName  The name of the view to find.
     * @return          The list of applicable matches.
     */
    public List<Path> getViewList(final String viewName)
    {
        final ArrayList<Path> result = new ArrayList<> ();

        // The walk starts at this part, so its own view comes first, then each ancestor up to the
        // root. The list is empty if no element has the view.
        CyUddElement elem = this;
        while (elem != null)
        {
            if (elem.isViewValid (viewName))
            {
                // The path is resolved against the element that holds the view, not against this
                // part.
                final Path viewPath = elem.getBaseDir ().resolve (viewName);
                result.add (viewPath);
            }
            elem = elem.getParent ();
        }

        return (result);
    }
    
    /**
     * This method is used to retrieve the base view for this IC/Module.
     * @return  The base view
     */
    public CyUddBaseView getBaseView()
    {
        return this.mBaseView;
    }
    
    /**
     * Needed for backward compatibility.
     * @return  The short silicon id. 
     */
    public short getShortSiliconId()
    {
        return this.mShortSid;
    }

    /**
     * Each view of the IC is able to reference some documentation. This
     * documentation file is arranged hierarchically, this routine determines
     * the hierarchy for the passed in view.
     * @param view  The view to find the hierarchy for.
     * @return      The presentation hierarchy for the file. Note that the
     *              root is first in the list, children last.
     */
    public List<String> getPresentationHierarchy(final String view)
    {
        final ArrayList<String> result = new ArrayList<> ();
        boolean presentationParsed = false;

        /**
         * Format of file is simple, iterate over lines and stop reading on
         * the first blank line. Elements in that list are the path.
         */
        final Path present = this.getBaseDir ().resolve (view).resolve (CyUddConstants.PRESENTATION_VIEW_NAME);
        // A missing or unreadable file ends up in the catch below, and the fallback hierarchy is
        // used instead.
        try (final FileInputStream fs = new FileInputStream (present.toString ()) )
        {
            try (final InputStreamReader isr = new InputStreamReader (fs, StandardCharsets.UTF_8.name ()))
            {
                try (final BufferedReader in = new BufferedReader (isr) )
                {
                    String line;
                    // Reading stops at end of file or at the first blank line, so any lines after
                    // a blank line are ignored. Lines are stored as read, without trimming.
                    while ( ((line = in.readLine()) != null)
                         && !CyStringUtils.isBlank (line))
                    {
                        result.add (line);
                    }

                    // An empty file, or one whose first line is blank, counts as not parsed.
                    if (!result.isEmpty ())
                    {
                        presentationParsed = true;
                    }
                }
            }
        }
        catch (IOException e) { /* File doesn't need to exist. */ }

        /**
         * If the file doesn't contain anything we need to build a presentation
         * hierarchy to mirror the physical layout.
         */
        if (!presentationParsed)
        {
            // This discards any lines read before an IOException cut the read short.
            result.clear ();

            // A parent is required here because getParent() is called on it. The root's name and
            // this part's own name are both left out. Inserting at 0 puts the root-most name
            // first, so root/A/B/part gives [A, B].
            CyUddElement elem = this.getParent ();
            while (elem.getParent () != null)
            {
                result.add (0, elem.getName ());
                elem = elem.getParent ();
            }
        }

        return (result);
    }

    @Override
    public void dump ( @NotNull final String indent, final PrintStream out )
    {
        out.print (indent);
        // Only the part's name is printed; its properties and views are not.
        out.print (CySharedResources.verbatim ("device "));    
        out.println (this.getName ());        
    }

    /**
     * Given the Cypress Id components, this routine creates a unique number
     * representing them. The number returned is sufficient for unsigned
     * comparisons, however, it can yield a negative value. The assumption is
     *  that casting perserves order.
     * @param family    The Cypress family id.
     * @param sid       The Cypress silicon id, short form.
     * @param major     The Cypress major revision number.
     * @param minor     The Cypress minor revision number.
     * @return          The unsigned output number.
     */
    public static long createCypressId ( final short family, final short sid
                                       , final byte major, final byte minor )
    {
        // Example: family 0x0100, sid 0x2345, major 0x01, minor 0x02 gives 0x0000_0100_2345_0102.
        long ret = 0;

        ret |= ((CyUnsignedShort.toUnsignedLong (family)) << SHIFT_ID_FAMILY);
        ret |= ((CyUnsignedShort.toUnsignedLong (sid)) << SHIFT_ID_SILICON);
        ret |= ((CyUnsignedByte.toUnsignedLong (major)) << SHIFT_ID_REV_MAJOR);
        ret |= ((CyUnsignedByte.toUnsignedLong (minor)) << SHIFT_ID_REV_MINOR);

        return (ret);
    }

    /**
     * Given a unique Cypress Id, this routine returns the family component.
     * @param cypressId The identifier to process.
     * @return          The family id.
     */
    public static short getFamilyId (final long cypressId)
    {
        // The field is masked before the shift, so no other field leaks in. The cast back to short
        // keeps 16 bits, so a family of 0x8001 returns -32767.
        return ((short)((cypressId & MASK_ID_FAMILY) >> SHIFT_ID_FAMILY));
    }

    /**
     * Given a unique Cypress Id, this routine returns the silicon component.
     * @param cypressId The identifier to process.
     * @return          The silicon id (short form).
     */
    public static short getSiliconId (final long cypressId)
    {
        return ((short)((cypressId & MASK_ID_SILICON) >> SHIFT_ID_SILICON));
    }

    /**
     * Given a unique Cypress Id, this routine returns the major revision component.
     * @param cypressId The identifier to process.
     * @return          The major revision id.
     */
    public static short getMajorId (final long cypressId)
    {
        // The result is widened to short, so a major of 0xFF returns 255 here, while mMajorId
        // holds it as the byte -1.
        return ((short)((cypressId & MASK_ID_REV_MAJOR) >> SHIFT_ID_REV_MAJOR));
    }

    /**
     * Given a unique Cypress Id, this routine returns the minor revision component.
     * @param cypressId The identifier to process.
     * @return          The minor revision id.
     */
    public static short getMinorId (final long cypressId)
    {
        // The result ranges from 0 to 255, just as for the major revision.
        return ((short)((cypressId & MASK_ID_REV_MINOR) >> SHIFT_ID_REV_MINOR));
    }

    /**
     * Tests two Cypress ids to see if they match. The caller can specify if the
     * minor number and major numbers matter.
     * @param id1       First id to compare.
     * @param id2       Second id to compare.
     * @param useMajor  True to consider the major number.
     * @param useMinor  True to consider the minor number.
     * @return          True if they match, false otherwise.
     */
    public static boolean compareCypressIds (long id1, long id2, final boolean useMajor, final boolean useMinor)
    {
        // Family, silicon and bits 48 to 63 are always compared. Only the revision fields can be
        // masked out, and the mask is applied to both ids alike.
        long myId1 = id1;
        long myId2 = id2;

        if (!useMinor)
        {
            myId1 &= (~MASK_ID_REV_MINOR);
            myId2 &= (~MASK_ID_REV_MINOR);
        }

        if (!useMajor)
        {
            myId1 &= (~MASK_ID_REV_MAJOR);
            myId2 &= (~MASK_ID_REV_MAJOR);
        }

        return (myId1 == myId2);
    }

    /**
     * Extracts the base view from the XML. This XML describes a particular
     * silicon part and associates documentation with it. This method is
     * used to load the view from disk to complete the object.
     * @param baseViewParser    The parser to use to read the view file.
     * @throws CyUddException   Error reading the element.
     */
    void readBaseView ( @NotNull final SAXParser baseViewParser )
                      throws CyUddException, IOException
    {
        // viewDir is used only in error messages; the properties come from the parsed view.
        final Path viewDir = this.getBaseDir().resolve (CyUddConstants.BASE_VIEW_NAME);
        final CyUddBaseView view = new CyUddBaseView (this, baseViewParser);
        // The view is stored before any check below. If a check throws, mBaseView stays set and
        // the remaining ids keep their earlier values.
        this.mBaseView = view;

        /**
         * Load the silicon id and convert to a short.
         */
        String sid = this.processProperty (viewDir, view, CyUddBaseView.SHORT_SILICON_ID_NAME);
        // Only the upper bound is checked, and the cast keeps the low 16 bits. "0xFFFF" is
        // accepted and stored as -1, the same bits as the unread sentinel.
        int data = this.parseHexNumber (sid);
        if (data > CyUnsignedShort.MAX_VALUE_L)
        {
            final String msg = String.format
                ( CySharedResources.translate ("%1$s: the silcon id '%2$s' is not valid -- greater than 16 bits.")
                , this.getBaseDir (), sid);
            throw new CyUddException (CyUddException.ErrorCode.INVALID_SILICON_ID, msg);
        }
        this.mShortSid = (short)data;

        /**
         * Load the family id and validation.
         */
        String fam = this.processProperty (viewDir, view, CyUddBaseView.FAMILY_ID_NAME);
        data = this.parseHexNumber (fam);
        if (data > CyUnsignedShort.MAX_VALUE_L)
        {
            final String msg = String.format
                ( CySharedResources.translate ("%1$s: the family id '%2$s' is not valid -- greater than 16 bits.")
                , this.getBaseDir (), fam);
            // Family, major and minor range errors all reuse the INVALID_SILICON_ID code.
            throw new CyUddException (CyUddException.ErrorCode.INVALID_SILICON_ID, msg);
        }
        this.mFamilyId = (short)data;
        
        /**
         * Load the major rev and validate.
         */
        String major = this.processProperty (viewDir, view, CyUddBaseView.MAJOR_REV_ID_NAME);
        data = this.parseHexNumber (major);
        if (data > CyUnsignedByte.MAX_VALUE_L)
        {
            final String msg = String.format
                ( CySharedResources.translate ("%1$s: the major revision id '%2$s' is not valid -- greater than 8 bits.")
                , this.getBaseDir (), major);
            throw new CyUddException (CyUddException.ErrorCode.INVALID_SILICON_ID, msg);
        }
        // Values from 0x80 to 0xFF are stored as negative bytes; createCypressId reads them back
        // as unsigned.
        this.mMajorId = (byte)data;
        
        /**
         * Load the minor rev and validate.
         */
        String minor = this.processProperty (viewDir, view, CyUddBaseView.MINOR_REV_ID_NAME);
        data = this.parseHexNumber (minor);
        if (data > CyUnsignedByte.MAX_VALUE_L)
        {
            final String msg = String.format
                ( CySharedResources.translate ("%1$s: the minor id '%2$s' is not valid -- greater than 8 bits.")
                , this.getBaseDir (), minor);
            throw new CyUddException (CyUddException.ErrorCode.INVALID_SILICON_ID, msg);
        }
        this.mMinorId = (byte)data;
    }

    /**
     * Utility method used to parse properties out of a view.
     * @param viewDir               Directory containing the view.
     * @param view                  The view to search for the property.
     * @param propName              The property name.
     * @return                      The property value (if found).
     * @throws CyUddException       Unable to find the property.
     */
    private String processProperty ( final Path viewDir, final CyUddBaseView view
                                   , @NotNull final String propName )
                                 throws CyUddException
    {
        // The check must come first because getValue gives no error for a name that is absent.
        if (!view.getProps ().hasProperty (propName))
        {
            final String msg = String.format
                ( CySharedResources.translate ("%1$s: base view does not contain property '%2$s'")
                , viewDir.toString (), propName);
            throw new CyUddException (CyUddException.ErrorCode.INFO_MISSING_PROPERTY, msg);
        }
        
        return (view.getProps ().getValue (propName));
    }

    /**
     * Parses a string assumed to contain a HEX number and returns the
     * value if it is valid. Will throw if invalid.
     * @param text              The hex number string to decode.
     * @return                  Its value.
     * @throws CyUddException   Error parsing.
     */
    private int parseHexNumber (@NotNull final String text) throws CyUddException
    {
        try
        {
            // Integer.decode accepts "0x1A", "0X1A", "#1A", decimal "26" and octal "032", with an
            // optional sign. Text that is malformed or outside the int range throws
            // NumberFormatException.
            return (Integer.decode (text));
        }
        catch (NumberFormatException e)
        {
            // The offending text becomes the exception's message.
            throw new CyUddException (text, e);
        }
    }       
}
