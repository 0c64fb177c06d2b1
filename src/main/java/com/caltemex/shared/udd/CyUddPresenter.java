package com.caltemex.shared.udd;

import com.caltemex.shared.CyEnvironment;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyStringUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * The \c CyUddPresenter is a class used to read/write presentation hierarchies
 * to the UDD database. Presentation hierarchies are used to provide structured
 * documentation for a particular view.
 */
public class CyUddPresenter
{
    @NotNull private final String mView;
    @NotNull private final CyUddPresNode mRoot;

    /**
     * Ctor.
     * @param view          The view that this presenter operates on. It is assumed that
     *                          all parts have this view (the method does not check this
     *                          assumption).
     * @param parts         The list of parts to build this tree out of.
     * @throws IOException  Unable to read the part.
     */
    public CyUddPresenter (@NotNull final String view, final List<CyUddMarketing> parts)
           throws IOException
    {
        this.mView = view;
        // The root is not named by any hierarchy list; each list starts at the level just below
        // it.
        this.mRoot = new CyUddPresNode (CySharedResources.verbatim ("root"));

        /**
         * Apply each part to the tree.
         */
        for (final CyUddMarketing part : parts)
        {
            // The order of the parts decides the order of the created nodes and of the parts
            // within each node.
            this.placePart (part);
        }
    }

    /**
     * Utility method that shows the entire tree. It isnt pretty, but it is useful.
     * @param out   Wherever the info is dumped.
     */
    public void dump (final PrintStream out)
    {
        out.print (CySharedResources.verbatim ("Target View: "));
        out.print (this.mView);
        out.println (CyEnvironment.NEW_LINE);
    
        this.mRoot.dump (CyStringUtils.EMPTY, out);
    }

    /**
     * Returns the top node of the tree. The tree may have multiple children off
     * of this node.
     * @return  The top level UDD object.
     */
    public CyUddPresNode getTop ()
    {
        return (this.mRoot);
    }

    /**
     * Finds (or creates) the associated node for this part.
     * @param part          The part to add.
     * @throws IOException  Unable to read the part.
     */
    private void placePart (final CyUddMarketing part) throws IOException
    {
        // The hierarchy comes from the part's presentation file for this view, or otherwise from
        // its physical directories.
        final List<String> hier = part.getPresentationHierarchy (this.mView);
        final CyUddPresNode node = this.findOrCreatePresentationNode (hier);
        node.addPart (part);
    }

    /**
     * Walks the directory tree to find (or create) the node to place the
     * part associated with. This method returns the node that this object
     * should be within.
     * @param hier  The name of each directory to lookup.
     * @return      The node associated with this object.
     */
    private CyUddPresNode findOrCreatePresentationNode (final List<String> hier)
    {
        /**
         * Follow the chain from the node to the lowest level.
         */
        CyUddPresNode here = this.mRoot;
        // Missing levels are created along the way. An empty hierarchy places the part on the root
        // itself.
        for (final String level : hier)
        {
            here = here.findOrCreateNode (level);
        }

        return (here);
    }
}
