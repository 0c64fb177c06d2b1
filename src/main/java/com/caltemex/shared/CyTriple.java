/*
 * Groups three values of independent types with value-based equality, hashing and a
 * comma-separated text form. Equality and hashing both go through the shared helpers item by item,
 * so two triples with equal items in the same order match regardless of their type arguments.
 */
package com.caltemex.shared;

import static com.caltemex.shared.CySharedResources.verbatim;
import static com.caltemex.shared.utils.CyObjectUtils.areEqual;
import static com.caltemex.shared.utils.CyObjectUtils.generateHashCode;
import static com.caltemex.shared.utils.CyObjectUtils.getHashCode;

public class CyTriple<T, U, V> {
   
   private final T mItem1;
   private final U mItem2;
   private final V mItem3;
   
   public CyTriple(T item1, U item2, V item3) {
      this.mItem1 = item1;
      this.mItem2 = item2;
      this.mItem3 = item3;
   }
   
   public T getItem1() { return this.mItem1; }
   public U getItem2() { return this.mItem2; }
   public V getItem3() { return this.mItem3; }
   
   public boolean equals(Object other) {
      boolean equals;
      
      if ( this == other ) {
         equals = true;
         
      } else {
         if ( other instanceof CyTriple ) {
            // Type arguments are erased at run time, so the cast uses wildcards and the items are
            // compared as plain objects.
            CyTriple<?, ?, ?> otherTriple = (CyTriple<?, ?, ?>) other;
            
            equals = (
               areEqual(this.mItem1, otherTriple.mItem1) &&
               areEqual(this.mItem2, otherTriple.mItem2) &&
               areEqual(this.mItem3, otherTriple.mItem3)
            );
            
         } else {
            equals = false;
         }
      }
      
      return equals;
   }
   
   @Override
   public int hashCode() {
      // Combines the hash of the same three items that equals compares, keeping hashCode
      // consistent with equals.
      return generateHashCode(getHashCode(this.mItem1), getHashCode(this.mItem2), getHashCode(this.mItem3));
   }
   
   public String toString() {
      return String.format(verbatim("%1$s, %2$s, %3$s"), this.mItem1, this.mItem2, this.mItem3);
   }
}
