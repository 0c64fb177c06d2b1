/*
 * Wraps a short whose sixteen bits are read as an unsigned value from 0 to 65535. The static
 * helpers widen shorts with Short.toUnsignedInt before dividing, comparing or converting, so
 * values with the top bit set stay positive.
 */
package com.caltemex.shared;

@CyImmutable
public final class CyUnsignedShort {
   
   /*
    * This class is used to facilitate code clarity involving assets that are representative of an unsigned short
    */   
   
   @CyConst
   public static final short MIN_VALUE = (short)0;
   
   /**
    * This is the bit pattern 0xFFFF, which reads as -1 when signed; MAX_VALUE_L holds the same
    * limit as 65535.
    */
   @CyConst
   public static final short MAX_VALUE = (short)0xFFFF;
   
   @CyConst
   public static final long MAX_VALUE_L = 0xFFFFl;
   
   @CyConst
   private final short UnsignedValue;
   
   public CyUnsignedShort(short unsignedValue) {
      this.UnsignedValue = unsignedValue;
   }
   
   public final short ushortValue() {
      return UnsignedValue;
   }
   
   /**
    * (short)0xFFFF divided by 2 widens to 65535 / 2 = 32767; a zero divisor throws
    * ArithmeticException.
    */
   public static final short divideUnsigned(short dividend, short divisor) {
      return (short) Integer.divideUnsigned(toUnsignedInt(dividend), toUnsignedInt(divisor));
   }
   
   /**
    * Unlike divideUnsigned, the result stays an int in 0..65534 rather than being cast back to
    * short.
    */
   public static final int remainderUnsigned(short dividend, short divisor) {
      return Integer.remainderUnsigned(toUnsignedInt(dividend), toUnsignedInt(divisor));
   }
   
   public static final int compare(short x, short y) {
      return Integer.compareUnsigned(toUnsignedInt(x), toUnsignedInt(y));
   }
   
   public static final int toUnsignedInt(short x) {
      return Short.toUnsignedInt(x);
   }
   
   public static final long toUnsignedLong(short x) {
      return Short.toUnsignedLong(x);
   }
   
   /**
    * Widened to 0..65535 first, so 0x8000 becomes 32768.0.
    */
   public static final double toDouble(short x) {
      return toUnsignedInt(x);
   }
   
   public static CyUnsignedShort valueOf(short value) {
      return new CyUnsignedShort(value);
   }
   
   public final String toString() {
      return Integer.toUnsignedString(toUnsignedInt(UnsignedValue));
   }
   
   public boolean equals(Object obj){
      boolean value = false;
      if (obj instanceof CyUnsignedShort) {
         value = (UnsignedValue == ((CyUnsignedShort) obj).ushortValue());
      }
      return value;
   }
   
   public int hashCode() {
      // Hashes the signed short, which still agrees with equals because both use the same raw
      // bits.
      return Short.hashCode(UnsignedValue);
   }
}
