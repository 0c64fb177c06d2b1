package com.caltemex.shared;

import com.caltemex.shared.utils.CyObjectUtils;

/**
 * Two items.
 *
 * This is useful as a return type, when multiple values need to be returned.
 * <br><br>
 * @param <T>  Type of the first item.
 * @param <U>  Type of the second item.  
 * ----------------------------------------------------------------------------
 */
public class CyPair<T, U>
{    
    /** Item 1 **/
    private final T mItem1;
   
    /** Item 2 **/
    private final U mItem2;


    // -------------------------------------------------------------------------------
    // Constructors
    /**
     * Construct a pair object from two values.
     * 
     * @param  item1  First value.
     * @param  item2  Second value.
     */
    public CyPair( T item1, U item2 )
    {
        mItem1 = item1;
        mItem2 = item2;
    }


    // -------------------------------------------------------------------------------
    // Public Methods
    /**
     * Return the first item in the pair.
     * 
     * @return First value.
     */
    public T getItem1()
    {
        return mItem1;
    }
    

    /**
     * Return the second item in the pair.
     * 
     * @return Second value.
     */
    public U getItem2()
    {
        return mItem2;
    }
    

    // -------------------------------------------------------------------------------
    // Object overrides    
    /** {@inheritDoc} */
    @Override
    public boolean equals( Object other )
    {
        boolean equals;
        if ( this == other ) {
            equals = true;
        } else if ( other instanceof CyPair ) {
            CyPair<?, ?> otherPair = (CyPair<?, ?>) other;
            // The cast ignores type arguments, so a CyPair<Integer,String> and a
            // CyPair<Object,Object> with equal items compare equal.
            equals = CyObjectUtils.areEqual( this.mItem1, otherPair.mItem1 ) &&
                    CyObjectUtils.areEqual( this.mItem2, otherPair.mItem2 );
        } else {
            equals = false;
        } 
        return equals;
    }


    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // Built from the same two items that equals() compares, which keeps hashCode() consistent
        // with equals().
        return CyObjectUtils.generateHashCode(
                CyObjectUtils.getHashCode( this.mItem1 ), CyObjectUtils.getHashCode( this.mItem2 ) );
    }
    
    
    /**
     * Both items, separated by a comma.
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // For example, a pair of 1 and "x" prints "1, x", and a null item prints "null". An item
        // that itself contains ", " makes the output ambiguous.
        return String.format( CySharedResources.verbatim("%1$s, %2$s"), mItem1, mItem2 );
    }
    
}
