package com.caltemex.shared.udd;

import com.caltemex.shared.CySharedResources;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * When reading a presenter to update the UDD database, documentation for
 * each IC is placed into a tree like this one. There is a routing to
 * allow subsystems in SCPS to read it back out and display the documentation
 * to the user, but it should be noted that not every IC has this information.
 * Thus, this object is likely null in most cases.
 *
 */
public class CyUddPresNode
{
    private final String mName;
    /**
     * Child names are unique among siblings only when children are added through findOrCreateNode.
     */
    private final List<CyUddPresNode> mNodes;
    private final List<CyUddMarketing> mParts;

    /**
     * Ctor.
     * @param name The name of this leve in the hierarchy.
     */
    public CyUddPresNode (@NotNull final String name)
    {
        this.mName = name;
        this.mNodes = new ArrayList<> ();
        this.mParts = new ArrayList<> ();
    }

    /**
     * Used to get the hierarchy name. This name will be unique within a
     * sibling set only. It is NOT unique for the entire UDD.
     * @return  The hierarchy name.
     */
    @NotNull
    public String getName ()
    {
        return (this.mName);
    }

    /**
     * Returns all of the parts that are documented by this node. Note that in
     * normal usage, this will either be a node without parts and may have sub
     * nodes, or a node with parts and no subnodes.
     * @return  The list of documented parts.
     */
    public List<CyUddMarketing> getParts ()
    {
        // Callers get a read-only view, and later additions to this node remain visible through
        // it.
        return (Collections.unmodifiableList (this.mParts));
    }

    /**
     * A node can have children of its own. This is the hierarchy used to
     * present UDD information to the users. Note that in normal usage, this
     * will either be a node without parts and may have sub nodes, or a node
     * with parts and no subnodes.
     * @return  The list of child nodes.
     */
    public List<CyUddPresNode> getChildNodes ()
    {
        return (Collections.unmodifiableList (this.mNodes));
    }

    /**
     * Adds a single part to this node. This method allows the presenter to
     * add a single marketing object to this node.
     * @param part  The part to add.
     */
    public void addPart (final CyUddMarketing part)
    {
        // There is no duplicate check, so adding the same part twice lists it twice.
        this.mParts.add (part);
    }

    /**
     * Displays this node. If it has parts, they are displayed as well. Note that
     * only a dump of the parts is provided. Their attached properties and views
     * are not included.
     * @param indent    Indent string for the node.
     * @param out       Output stream.
     */
    public void dump (final String indent, final PrintStream out)
    {
        out.print (indent);
        out.print (CySharedResources.verbatim ("node "));
        out.println (this.mName);

        final String newIndent = indent + CySharedResources.verbatim ("  ");
        // Parts are printed before child nodes, one level deeper than this node.
        for (final CyUddMarketing mkt : this.mParts)
        {
            mkt.dump (newIndent, out);
        }

        for (final CyUddPresNode node : this.mNodes)
        {
            node.dump (newIndent, out);
        }
    }

    /**
     * Used by the presenter to find the right UDD object for the passed name.
     * If the node does not exist, it is created.
     * @param name  The name to search for.
     * @return      The matching (or created) node.
     */
    CyUddPresNode findOrCreateNode (@NotNull final String name)
    {
        CyUddPresNode rslt = null;

        // The first child whose name matches exactly, case sensitive, is reused. A new node goes
        // at the end, so children keep first-seen order.
        for (final CyUddPresNode node : this.mNodes)
        {
            if (node.getName ().equals (name))
            {
                rslt = node;
                break;
            }
        }

        if (rslt == null)
        {
            rslt = new CyUddPresNode (name);
            this.mNodes.add (rslt);
        }

        return (rslt);
    }
}
