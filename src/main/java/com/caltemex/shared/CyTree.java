/*
 * Builds a tree of payload nodes that grows only through addChild(), with each child linked to its
 * parent. Traversal uses explicit work lists: a queue for breadth-first order and a stack for
 * depth-first pre-order, and iterator() defaults to depth-first. createImmutableCopy() rebuilds a
 * subtree into ImmutableCopy nodes whose addChild() throws, linking each copied child to its
 * copied parent. toString() and calculateSize() recurse over the children.
 */
package com.caltemex.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

/**
 * A generic tree that cannot be modified other than to add children.
 *
 * @param <N> The node payload type
 */
public class CyTree<N> implements Iterable<CyTree<N>>
{
    /**
     * Walks the tree level by level. Each next() returns the head of the queue and enqueues that
     * node's children. For a root with children A and B, where A has child C, the order is root,
     * A, B, C.
     */
    private static class BreadthFirstIterator<N> implements Iterator<CyTree<N>>
    {
        private final Queue<CyTree<N>> mQueue = new LinkedList<>();

        public BreadthFirstIterator(CyTree<N> node) { mQueue.add(node); }

        @Override public boolean hasNext() { return !mQueue.isEmpty(); }

        @Override
        public CyTree<N> next()
        {
            CyTree<N> node = mQueue.poll();
            node.getChildren().forEach((CyTree<N> child) -> mQueue.add(child));
            return node;
        }
    }

    private static class DepthFirstIterator<N> implements Iterator<CyTree<N>>
    {
        private final Stack<CyTree<N>> mStack = new Stack<>();

        public DepthFirstIterator(CyTree<N> node) { mStack.push(node); }

        @Override public boolean hasNext() { return !mStack.isEmpty(); }

        @Override
        public CyTree<N> next()
        {
            CyTree<N> node = mStack.pop();
            // Children are pushed last to first so that the first child is popped next. This gives
            // left-to-right pre-order, so the same tree yields root, A, C, B. Calling next() past
            // the end makes pop() throw EmptyStackException.
            for (int i = node.getChildren().size() - 1; i >= 0; --i)
            {
                mStack.push(node.getChildren().get(i));
            }
            return node;
        }
    }

    private final N mData;
    /**
     * Not final, because addChild() and createImmutableCopy() set it after the node is
     * constructed.
     */
    private CyTree<N> mParent;
    private final List<CyTree<N>> mChildren;

    protected CyTree(N data, CyTree<N> parent, List<CyTree<N>> children)
    {
        mData = data;
        mParent = parent;
        mChildren = children;
    }

    public CyTree(N data)
    {
        this(data, null, new ArrayList<>());
    }

    public CyTree<N> addChild(N data)
    {
        CyTree<N> child = new CyTree<>(data);
        // The parent is set after construction because the public constructor always makes a root.
        child.mParent = this;
        mChildren.add(child);
        return child;
    }

    public N getData() { return mData; }

    public CyTree<N> getParent() { return mParent; }

    /**
     * A read-only view: callers see later additions but cannot change the list through it.
     */
    public List<CyTree<N>> getChildren() { return Collections.unmodifiableList(mChildren); }

    public CyTree<N> createImmutableCopy()
    {
        List<CyTree<N>> children = new LinkedList<>();
        for (CyTree<N> child : mChildren)
        {
            children.add(child.createImmutableCopy());
        }
        // The copy keeps the original's parent reference, so getParent() on the copy's root
        // returns the node in the mutable tree that the original hung from.
        CyTree<N> copy = new ImmutableCopy<>(mData, mParent, children);
        // The copied children link back to the copy, so getParent() stays inside it.
        for (CyTree<N> child : children)
        {
            child.mParent = copy;
        }
        return copy;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // Example: a root "a" with children "b" and "c" gives "[a,[b],[c]]". A null payload makes
        // mData.toString() throw.
        builder.append('[').append(mData.toString());
        for (CyTree<N> child : mChildren)
        {
            builder.append(',').append(child.toString());
        }
        builder.append(']');
        return builder.toString();
    }

    //<editor-fold desc="~~~ Iterating ~~~">
    @Override
    public Iterator<CyTree<N>> iterator()
    {
        return this.getDepthFirstIterator();
    }

    public Iterator<CyTree<N>> getDepthFirstIterator()
    {
        return new DepthFirstIterator<>(this);
    }

    public Iterator<CyTree<N>> getBreadthFirstIterator()
    {
        return new BreadthFirstIterator<>(this);
    }
    //</editor-fold>

    public int calculateSize()
    {
        // Counts this node plus every descendant, so a lone node gives 1. The recursion is as deep
        // as the tree is tall.
        int sum = 1;
        for (CyTree<N> child : mChildren)
        {
            sum += child.calculateSize();
        }
        return sum;
    }

    //==========================================================================

    private static class ImmutableCopy<N> extends CyTree<N>
    {
        public ImmutableCopy(N data, CyTree<N> parent, List<CyTree<N>> children)
        {
            super(data, parent, children);
        }

        /**
         * Only adding is blocked here, and getChildren() already returns a read-only view.
         */
        @Override
        public CyTree<N> addChild(N data)
        {
            throw new UnsupportedOperationException();
        }
    }
}
