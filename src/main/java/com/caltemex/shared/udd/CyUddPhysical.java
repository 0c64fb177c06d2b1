package com.caltemex.shared.udd;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyEnvironment;
import com.caltemex.shared.CySharedResources;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * This class models a UDD directory in the database. Any directory can have
 * zero or more physical and marketing directories.
 * So this can contain a 'union' or list of derivitive classes.
 *
 */
public class CyUddPhysical extends CyUddElement
{
    /**
     * Used by the asserts that require every child to be either marketing or physical.
     */
    @CyConst private static final String ERR_MARKETING_OR_PHYSICAL = CySharedResources.verbatim ("UDD elements should be marketing or physical");

    /**
     * Children keep their insertion order, and every search and dump below visits them in that
     * order.
     */
    private final ArrayList<CyUddElement> mChildren = new ArrayList<> ();
    private Path mSchemaFile = null;

    /**
     * @param db        The database this belongs to.
     * @param parent    My direct parent. Can be marketing or physical.
     * @param path      Location of my elements.
     * @param name      Name of the element.
     * @param desc      Description of the element.
     * @param log       Operation logger.
     */
    public CyUddPhysical ( @NotNull final CyUddDatabase db, final CyUddPhysical parent
                         , @NotNull final Path path, @NotNull final String name
                         , @NotNull final String desc, final PrintStream log )
    {
        super (db, parent, path, name, desc, log);
    }
  
 
    /**
     * Adds a list of marketing and physical directories to the internal list.
     * This method is used when building up the database.
     * @param elem  A marketing or physical element.
     */
    void add (@NotNull final CyUddElement elem)
    {
        // No type check is made here; the recursive searches assert the marketing-or-physical rule
        // later.
        this.mChildren.add (elem);
    }

    /**
     * @return  The location of the UDD schema file.
     */
    Path getSchemaFile ()
    {
        return (this.mSchemaFile);
    }

    /**
     * Only the root UDD element has a schema file. It is used to instantiate all parsers
     * during initialization. It is also important that the trailing file separator be
     * removed before storing it here.
     * @param schemaFile The Schema file.
     */
    void setSchemaFile (@NotNull final Path schemaFile)
    {
        // The schema file can be set only once per element.
        CyAssert.check (this.mSchemaFile == null,
            CySharedResources.verbatim ("There is already a schema file, should not add a second"));

        this.mSchemaFile = schemaFile;
    }

    /**
     * Returns the marketing directories under this physical directory.
     * @param results Supplied by the caller into which results are placed.
     */
    public void getMarketingParts (@NotNull final List<CyUddMarketing> results)
    {
        // Only direct children are examined. Results are appended, so anything already in the
        // caller's list stays.
        for (final CyUddElement elem : this.mChildren)
        {
            if (elem instanceof CyUddMarketing)
            {
                final CyUddMarketing mkt = (CyUddMarketing) elem;
                results.add (mkt);
            }
        }
    }

    /**
     * Returns the physical directories under this physical directory.
     * @param results Supplied by the caller into which results are placed.
     */
    public void getPhysicalDirs (@NotNull final List<CyUddPhysical> results)
    {
        for (final CyUddElement elem : this.mChildren)
        {
            if (elem instanceof CyUddPhysical)
            {
                final CyUddPhysical phy = (CyUddPhysical) elem;
                results.add (phy);
            }
        }
    }

    /**
     * Finds all marketing parts by traversing the array looking them up.
     * Note that the caller is responsible for determining if this node is
     * a match, and only calling this method if it can have matching children.
     * @param results   The list to place matches into.
     */
    public void getAllMarketingParts (@NotNull final List<CyUddMarketing> results)
    {
        // This is a depth-first walk in child order. Parts come out in the order the tree is
        // visited, appended to the caller's list.
        for (final CyUddElement elem : this.mChildren)
        {
            if (elem instanceof CyUddMarketing)
            {
                final CyUddMarketing mkt = (CyUddMarketing) elem;
                results.add (mkt);
            }
            else
            {
                // Any child that is not a marketing part must be a physical directory, or the cast
                // below fails.
                CyAssert.check (elem instanceof CyUddPhysical, ERR_MARKETING_OR_PHYSICAL);
                final CyUddPhysical phy = (CyUddPhysical) elem;
                phy.getAllMarketingParts (results);
            }
        }
    }

    /**
     * Some packages only contain certain views. This method finds all of
     * them that contain the specified view.
     * @param view      The name of the view to answer for.
     * @param results   The list to place matches into.
     */
    public void findMarketingPartsWithView (@NotNull final String view, final List<CyUddMarketing> results)
    {
        for (final CyUddElement elem : this.mChildren)
        {
            if (elem instanceof CyUddMarketing)
            {
                final CyUddMarketing mkt = (CyUddMarketing) elem;
                // The view is tested only on the part itself, unlike getViewList, which also walks
                // the ancestors.
                if (mkt.isViewValid (view))
                {
                    results.add (mkt);
                }
            }
            else
            {
                CyAssert.check (elem instanceof CyUddPhysical, ERR_MARKETING_OR_PHYSICAL);
                final CyUddPhysical phy = (CyUddPhysical) elem;
                phy.findMarketingPartsWithView (view, results);
            }
        }
    }

    /**
     * Finds the first marketing part that matches the supplied name.
     * @param name              The name to search for.
     * @return                  The first match, or null if no match is found.
     */
    public CyUddMarketing findMarketingPartByName (@NotNull final String name)
    {
        CyUddMarketing result = null;

        /**
         * Search first at this level then lower.
         */
        for (final CyUddElement elem : this.mChildren)
        {
            if (!(elem instanceof CyUddMarketing))
            {
                continue;
            }

            final CyUddMarketing mkt = (CyUddMarketing) elem;
            if (mkt.getName ().equals (name))
            {
                result = mkt;
                break;
            }
        }

        /**
         * If no match found, descend into the tree.
         */
        if (result == null)
        {
            // Each physical child is searched fully, including its own direct parts first, before
            // the next sibling is tried.
            for (final CyUddElement elem : this.mChildren)
            {
                if (elem instanceof CyUddPhysical)
                {
                    final CyUddPhysical phy = (CyUddPhysical) elem;
                    result = phy.findMarketingPartByName (name);

                    if (result != null)
                    {
                        break;
                    }
                }
            }
        }

        return (result);
    }

    /**
     * Given an explicit Cypress Id, this routine returns all marketing
     * parts that match. It is possible for 2 parts to have identical
     * Ids, which cannot be distinquished by the part number alone.
     * @param cypressId The identifier we are looking for.
     * @param useMajor  True to consider the major rev part of the equation.
     * @param useMinor  True to consider the minor rev part of the equation.
     * @param results   The list to place matches in.
     */
    public void findMarketingPartByCypressId ( final long cypressId
                                             , final boolean useMajor, final boolean useMinor
                                             , @NotNull final List<CyUddMarketing> results )
    {
        /**
         * The family and silicon parts of the Cypress Id always have to match; the
         * caller decides whether the major and minor revisions matter.
         */
        for (final CyUddElement elem : this.mChildren)
        {
            // Every matching part is collected, so two parts with identical ids both appear in
            // results.
            if (elem instanceof CyUddMarketing)
            {
                final CyUddMarketing mkt = (CyUddMarketing) elem;
                final long mktId = mkt.getCypressId ();

                if (CyUddMarketing.compareCypressIds (mktId, cypressId, useMajor, useMinor))
                {
                    results.add (mkt);
                }
            }
            else
            {
                CyAssert.check (elem instanceof CyUddPhysical, ERR_MARKETING_OR_PHYSICAL);
                final CyUddPhysical phy = (CyUddPhysical) elem;
                phy.findMarketingPartByCypressId (cypressId, useMajor, useMinor, results);
            }
        }
    }

    @Override
    public void dump (@NotNull final String indent, final PrintStream out)
    {
        out.print (indent);
        out.print (CySharedResources.verbatim ("dir "));
        out.print (this.getName ());
        // Because println prints NEW_LINE and then another line break, a blank line follows each
        // directory line.
        out.println (CyEnvironment.NEW_LINE);
        
        final String newIndent = indent + CySharedResources.verbatim ("  ");
        for (final CyUddElement elem : this.mChildren)
        {
            elem.dump (newIndent, out);
        }
    }
}
