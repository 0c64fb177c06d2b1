package com.caltemex.shared;

import com.caltemex.shared.utils.CyCollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class implements the disjoint set (union-find) algorithm.
 * 
 * @param <T>    The type of object in the set
 */
public class CyDisjointSet<T> {

	// Map that stores parent element of corresponding element
    private final Map<T, T> mParentMap = new ConcurrentHashMap<>();
    
    // Map that stores size of corresponding tree
    private final Map<T, Integer> mSizeMap = new ConcurrentHashMap<>();

    // Constructor to initialize the map
    public CyDisjointSet(final Collection<T> elements) {
        // Initial values
        for(final T element: elements) {
        	// Set parent element to itself
            mParentMap.put(element, element);
            
            // Set the size of the sub-set to 1
            mSizeMap.put(element, 1);
        }
    }  
    
    // Uses the path compression algorithm
    public T find(final T element) {
    	// Traverse the parent map, until we find the root of the whole set
        T parent = mParentMap.get(element);
        // An element not passed to the constructor gets a null parent, and find(null) then throws
        // NullPointerException from ConcurrentHashMap.
        if(!element.equals(parent)) {
            // Recursion depth equals the path length; union by size keeps it logarithmic in the
            // set size.
            parent = find(parent);  
            mParentMap.put(element, parent);
        }
        return parent;
    }
    
    // Uses the union by size algorithm
    // Merges two sets
    public void union(final T x, final T y) {
        T rootX = find(x);    // Get root of first set
        T rootY = find(y);    // Get root of second set
        
        // Get sizes of each sets
        int rootXSize = mSizeMap.get(rootX);
        // Sizes are kept current only for roots; values for non-root elements are stale.
        int rootYSize = mSizeMap.get(rootY);
        
        // Enforce the condition that smaller set needs to be merged
        // to the larger set
        if (rootXSize < rootYSize) {
            // Swap so rootX is the larger tree; on a tie, x's root stays the root.
            T t = rootX;
            rootX = rootY;
            rootY = t;
        }
        
        // Don't need to merge if sets are already same
        if (!rootX.equals(rootY)) {
            // Make root of smaller tree point to root of larger tree
            mParentMap.put(rootY, rootX);
            // Update size of larger tree
            mSizeMap.put(rootX, rootXSize + rootYSize);
        }
    }

    /**
     * Groups every element under its root, so each disjoint set appears once; order is
     * unspecified. Calls to find also compress paths as a side effect.
     */
    public Collection<Set<T>> gatherSets() {
        // Add each element in the parent map into the final collection
        final Map<T, Set<T>> map = new ConcurrentHashMap<>();
        for (final T element : mParentMap.keySet()) {
        	final T parent = this.find(element); 
        	CyCollectionUtils.addOrAppend(map, parent, element, HashSet::new);
        }
        // A values view of a map built per call, so later unions do not change it.
        return map.values();
    }
}
