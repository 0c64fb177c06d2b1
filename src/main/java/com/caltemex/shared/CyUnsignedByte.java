/*
 * Wraps a byte whose eight bits are read as an unsigned value from 0 to 255. The static helpers
 * widen bytes with Byte.toUnsignedInt before dividing, comparing or converting, so the sign bit
 * counts as 128 instead of making the value negative.
 */
package com.caltemex.shared;

@CyImmutable
public final class CyUnsignedByte {
   
   /*
    * This class is used to facilitate code clarity involving assets that are representative of an unsigned byte
    */   
   
   @CyConst
   public static final byte MIN_VALUE = (byte)0;
   
   /**
    * This is the bit pattern 0xFF, which reads as -1 when signed; MAX_VALUE_L gives the same limit
    * as the number 255.
    */
   @CyConst
   public static final byte MAX_VALUE = (byte)0xFF;
   
   @CyConst
   public static final long MAX_VALUE_L = 0xFFl;
   
   @CyConst
   private final byte UnsignedValue;
   
   public CyUnsignedByte(byte unsignedValue) {
      this.UnsignedValue = unsignedValue;
   }
   
   public final byte ubyteValue() {
      return UnsignedValue;
   }
   
   /**
    * Both operands are widened to 0..255 first, so (byte)0xC8 divided by 10 gives 200 / 10 = 20,
    * not -56 / 10; a zero divisor throws ArithmeticException.
    */
   public static final byte divideUnsigned(byte dividend, byte divisor) {
      return (byte) Integer.divideUnsigned(toUnsignedInt(dividend), toUnsignedInt(divisor));
   }
   
   public static final byte remainderUnsigned(byte dividend, byte divisor) {
      return (byte) Integer.remainderUnsigned(toUnsignedInt(dividend), toUnsignedInt(divisor));
   }
   
   /**
    * Widened values stay within 0..255, so 0x80 (128) ranks above 0x7F (127).
    */
   public static final int compare(byte x, byte y) {
      return Integer.compareUnsigned(toUnsignedInt(x), toUnsignedInt(y));
   }
   
   public static final int toUnsignedInt(byte x) {
      return Byte.toUnsignedInt(x);
   }
   
   public static final long toUnsignedLong(byte x) {
      return Byte.toUnsignedLong(x);
   }
   
   public static final double toDouble(byte x) {
      return toUnsignedInt(x);
   }
   
   public static final CyUnsignedByte valueOf(byte value) {
      return new CyUnsignedByte(value);
   }
   
   public final String toString() {
      return Integer.toUnsignedString(toUnsignedInt(UnsignedValue));
   }
   
   public boolean equals(Object obj){
      boolean value = false;
      if (obj instanceof CyUnsignedByte) {
         value = (UnsignedValue == ((CyUnsignedByte) obj).ubyteValue());
      }
      return value;
   }
   
   public int hashCode() {
      // Hashes the signed byte, which still agrees with equals because both use the same raw bits.
      return Integer.hashCode(UnsignedValue);
   }
}
