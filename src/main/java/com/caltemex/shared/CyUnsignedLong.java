package com.caltemex.shared;

/**
 * In a 2's Complement arithmetic, signed and unsigned versions of add(), sub(), and mul() are identical (except for possible overflow conditions).
 * The primary difference between signed and unsigned are in the following area:
 *    The need to adjust operand sign
 *    The need to adjust result sign
 *    Comparison
 *    Division
 */
@CyImmutable
public final class CyUnsignedLong {
   
   /*
    * This class is used to facilitate code clarity involving assets that are representative of an unsigned long
    */   
   
   @CyConst
   public static final long MIN_VALUE = 0x0000000000000000l;
   
   @CyConst
   public static final long MAX_VALUE = 0xFFFFFFFFFFFFFFFFl;
   
   @CyConst
   private final long UnsignedValue;
   
   public CyUnsignedLong(long unsignedValue) {
      this.UnsignedValue = unsignedValue;
   }
   
   public final long ulongValue() {
      return UnsignedValue;
   }
   
   /**
    * Unsigned division. -1L / 2 gives 0x7FFFFFFFFFFFFFFF here. A zero divisor throws
    * ArithmeticException.
    */
   public final static long divideUnsigned(long dividend, long divisor) {
      return Long.divideUnsigned(dividend, divisor);
   }
   
   public final static long remainderUnsigned(long dividend, long divisor) {
      return Long.remainderUnsigned(dividend, divisor);
   }
   
   public final static int compare(long x, long y) {
      return Long.compareUnsigned(x, y);
   }
   
   public final static double toDouble(long x) {
      double rslt = x;
      // A value above Long.MAX_VALUE unsigned is negative as a signed long, so it needs 2^64 added
      // back.
      if (compare(x, Long.MAX_VALUE) > 0) {
         // add 2^64 in two steps of 2^63
         rslt = rslt + (double)Long.MAX_VALUE + (double)Long.MAX_VALUE;
      }
      return rslt;
   }
   
   public static CyUnsignedLong valueOf(long value) {
      return new CyUnsignedLong(value);
   }
   
   /**
    * @param value double value to be cast as an unsigned long.
    * @return The 2's compliment 64-bit Binary representation of the truncated value.
    * 
    * Notes:
    *    The Java compiler defaults to signed number.  That isn't a problem until you're dealing very large values.
    *    A plain cast of a value above Long.MAX_VALUE saturates, so it can't be used directly.
    *   
    *    We have to accomplish this by dividing by 2, casting, shifting by 1, and OR'ing in the LSB of the original value.
    */
   public static long castUnsigned(double value) {
      // Halving brings any value below 2^64 into signed long range before the cast.
      double adjusted = value / 2;
      long result = (long)adjusted;
      result <<= 1;
      // Restores the low bit lost by halving. For example, 7 / 2 = 3.5 truncates to 3, 3 << 1
      // gives 6, and 7 % 2 = 1 gives 7.
      result |= ((long)(value % 2)) & 1;
      return result;   
   }
   
   public static final String toString(long value) {
      return Long.toUnsignedString(value);
   }
   
   /**
    * We want to treat these values as unsigned, so we can't just print them out normally.
    */
   public final String toString() {
      return Long.toUnsignedString(UnsignedValue);
   }
   
   public boolean equals(Object obj){
      boolean value = false;
      if (obj instanceof CyUnsignedLong) {
         value = (UnsignedValue == ((CyUnsignedLong) obj).ulongValue());
      }
      return value;
   }
   
   public int hashCode() {
      return Long.hashCode(UnsignedValue);
   }
}
