/*
 * Wraps an int whose 32 bits are read as an unsigned value from 0 to 4294967295. The static
 * helpers delegate to the unsigned methods of Integer for division, remainder, comparison and
 * widening.
 */
package com.caltemex.shared;

@CyImmutable
public final class CyUnsignedInteger {
   
   /*
    * This class is used to facilitate code clarity involving assets that are representative of an unsigned integer
    */   
   
   @CyConst
   public static final int MIN_VALUE = 0;
   
   /**
    * This is the all-ones pattern, -1 when read signed; MAX_VALUE_L holds it as the long
    * 4294967295.
    */
   @CyConst
   public static final int MAX_VALUE = 0xFFFFFFFF;
   
   @CyConst
   public static final long MAX_VALUE_L = 0xFFFFFFFFl;
   
   @CyConst
   private final int UnsignedValue;
   
   public CyUnsignedInteger(int unsignedValue) {
      this.UnsignedValue = unsignedValue;
   }
   
   public final int uintValue() {
      return UnsignedValue;
   }
   
   /**
    * 0xFFFFFFFF divided by 2 gives 2147483647 here, whereas signed division of -1 by 2 gives 0.
    */
   public final static int divideUnsigned(int dividend, int divisor) {
      return Integer.divideUnsigned(dividend, divisor);
   }
   
   public final static int remainderUnsigned(int dividend, int divisor) {
      return Integer.remainderUnsigned(dividend, divisor);
   }
   
   public final static int compare(int x, int y) {
      return Integer.compareUnsigned(x, y);
   }
   
   public final static long toUnsignedLong(int x) {
      return Integer.toUnsignedLong(x);
   }
   
   /**
    * Widening to long first keeps a value with the top bit set positive, so 0x80000000 becomes
    * 2147483648.0.
    */
   public final static double toDouble(int x) {
      return toUnsignedLong(x);
   }
   
   public static CyUnsignedInteger valueOf(int value) {
      return new CyUnsignedInteger(value);
   }
   
   public final String toString() {
      // The all-ones value prints as 4294967295, not -1.
      return Integer.toUnsignedString(UnsignedValue);
   }
   
   public boolean equals(Object obj){
      boolean value = false;
      if (obj instanceof CyUnsignedInteger) {
         value = (UnsignedValue == ((CyUnsignedInteger) obj).uintValue());
      }
      return value;
   }
   
   public int hashCode() {
      return Integer.hashCode(UnsignedValue);
   }
}
