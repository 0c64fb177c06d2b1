package com.caltemex.shared;

import com.caltemex.shared.utils.CyUtilityCtorException;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

/**
 * Basic math utilities.
 * ----------------------------------------------------------------------------
 */
@CyImmutable
public final class CyMath
{
    /** Tolerance for double equality. */
    @CyConst
    public static final double EPSILON = 1e-8;
    
    /**
     * Every part after the whitespace is optional, so "1.", ".5" and "-2e10" all match. Callers
     * use matches(), so the whole string must fit.
     */
    @CyConst
    private static final Pattern PARSABLE_FLOAT = Pattern.compile( CySharedResources.verbatim("^\\s*([+-]?[0-9]*(\\.([0-9]+)?)?([eE]([+-])?[0-9]+)?)") );
    
    /**
     * Leading-zero octal allows only digits 1-7 after the 0, and a 'u'/'U' suffix is accepted.
     */
    @CyConst
    private static final Pattern PARSABLE_INT = Pattern.compile( CySharedResources.verbatim("^\\s*([-+]?(0[1-7]*|[1-9][0-9]*|0[xX]([0-9A-Fa-f])+))[uU]?") );
    
    @CyConst
    private static final int BASE_10 = 10;
    
    @CyConst
    private static final int BASE_8 = 8;
    
    @CyConst
    private static final int BASE_16 = 16;
    
    @CyConst
    private static final char HYPHEN = '-';
    
    @CyConst
    private static final char PLUS = '+';
    
    @CyConst
    private static final char ZERO = '0';     // ASCII(48)
    
    @CyConst
    private static final char X_UPPER = 'X';
    
    @CyConst
    private static final char X_LOWER = 'x';
    
    // -------------------------------------------------------------------------------
    /**
     * Utility class; always throws.
     */
    private CyMath()
        throws UnsupportedOperationException
    {
        // Instances are never created; every member is static.
        throw new CyUtilityCtorException();
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Try to parse an integer from the value.
     * 
     * @param value  Value to parse.
     * @return Parsed integer, if possibly parsable, and so on.
     */
    public static CyRsltOrErr<Integer> tryParseInt( @NotNull String value )
    {
        CyRsltOrErr<Integer> rslt;
        
        try {
            // Integer.decode takes an optional sign and a "0x", "#" or leading-0 octal prefix, but
            // no surrounding whitespace. Values outside the int range also end up as an error
            // result.
            Integer intVal = Integer.decode( value );
            
            rslt = new CyRsltOrErr<>( intVal );
        } catch ( NumberFormatException e ) {
            rslt = new CyRsltOrErr<>( new CyErr( e, e.getLocalizedMessage() ) );
        }
        
        return ( rslt );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Try to parse an long integer from the value.
     * 
     * @param value  Value to parse.
     * @return Parsed long integer, if possibly parsable, and so on.
     */
    public static CyRsltOrErr<Long> tryParseLong( @NotNull String value )
    {
        CyRsltOrErr<Long> rslt;
        
        try {
            // Same prefixes and rules as tryParseInt(), limited to the long range.
            Long longVal = Long.decode( value );
            
            rslt = new CyRsltOrErr<>( longVal );
        } catch ( NumberFormatException e ) {
            rslt = new CyRsltOrErr<>( new CyErr(e, CySharedResources.translate("Failed to parse long: ")+value) );
        }
        
        return ( rslt );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Parse the long integer from the input string. The parser can handle one
     * integral value in hex, octal or decimal notation.
     * 
     * This is the C/C++ parser for integral types. It can also handle negative
     * values with a leading sign (e.g. '-1431655766' or '0xaAaAaAaA').
     * 
     * @param value  Input string from which to extract value.
     * @param strict  True to be strict about parsing for warnings, false to be
     *                relaxed about parsing. Examples of strict are trailing 'u'
     *                at the end ('u' is supported though not required) and 
     *                numbers like "08" which are illegal digits for base 8. A 
     *                relaxed parse will parse "08" as 0 octal with valid text
     *                "8" left over. A strict parse will throw an exception.
     * @return Parsed integral result, if possibly parsable, and so on.
     */
    public static long parseLong( @NotNull String value, boolean strict )
    {
        long result = 0;
        boolean foundInt = false;
        boolean cont;
        int pos;
        int base;
        int sign;
        
        // Leading whitespace
        cont = true;
        pos = 0;
        while ( cont && pos < value.length() ) {
            char ch = value.charAt( pos );
            
            if ( ! Character.isWhitespace(ch) ) {
                cont = false;
            } else {
                pos++;
            }
        }
        
        // Sign
        sign = 1;
        if ( pos < value.length() ) {
            char ch = value.charAt( pos );
            
            if ( ch == HYPHEN ) {
                sign = -1;
                pos++;
            } else if ( ch == PLUS ) {
                sign = 1;
                pos++;
            }
        }
        
        // Base
        base = BASE_10;
        // A lone leading '0' already counts as a number, so "0" and "-0" parse to 0. It also
        // switches to octal: "017" gives 1*8+7 = 15.
        if ( (pos < value.length()) && (value.charAt(pos) == ZERO) ) {
            base = BASE_8;
            pos++;
            foundInt = true;
            
            if ( (pos < value.length())
                    && (value.charAt(pos) == X_LOWER || value.charAt(pos) == X_UPPER) ) {
                // In strict parse, hex digits must follow the prefix
                foundInt = ! strict;
                // "0x1F" gives 1*16+15 = 31. In relaxed mode a bare "0x" returns 0.
                base = BASE_16;
                pos++;
            }
        }
        
        // Integral result
        cont = true;
        while ( cont && (pos < value.length()) ) {
            char ch = value.charAt( pos );
            
            switch ( ch ) {
                case '7':
                case '6':
                case '5':
                case '4':
                case '3':
                case '2':
                case '1':
                case '0':
                    foundInt = true;
                    // Each digit is added with the sign already applied, so the value builds up
                    // negative directly and "-9223372036854775808" reaches Long.MIN_VALUE. Any
                    // overflow throws ArithmeticException from multiplyExact/addExact, in strict
                    // and relaxed mode alike.
                    result = Math.multiplyExact( result, base );
                    result = Math.addExact( result, (ch - '0')*sign );
                    break;
                case '9':
                case '8':
                    // '8' and '9' are digits only in base 10 and 16. In octal, strict mode rejects
                    // the input and relaxed mode keeps the digits read so far, so "08" gives 0.
                    if ( base >= BASE_10 ) {
                        foundInt = true;
                        result = Math.multiplyExact( result, base );
                        result = Math.addExact( result, (ch - '0')*sign );
                    } else {
                        // Illegal number means not an integral value
                        foundInt &= ! strict;
                        cont = false;
                    }
                    break;
                case 'F':
                case 'E':
                case 'D':
                case 'C':
                case 'B':
                case 'A':
                    // Letters are digits only after a 0x prefix. In decimal, relaxed "19a" stops
                    // at the 'a' and returns 19.
                    if ( base == BASE_16 ) {
                        foundInt = true;
                        result = Math.multiplyExact( result, base );
                        result = Math.addExact( result, (ch - 'A' + 10)*sign );
                    } else {
                        // Illegal number means not an integral value
                        foundInt &= ! strict;
                        cont = false;
                    }
                    break;
                case 'f':
                case 'e':
                case 'd':
                case 'c':
                case 'b':
                case 'a':
                    if ( base == BASE_16 ) {
                        foundInt = true;
                        result = Math.multiplyExact( result, base );
                        result = Math.addExact( result, (ch - 'a' + 10)*sign );
                    } else {
                        // Illegal number means not an integral value
                        foundInt &= ! strict;
                        cont = false;
                    }
                    break;
                default:
                    // Include a single 'u' behind int and trailing whitespace
                    if ( strict ) {
                        // Strict mode accepts one 'u' or 'U' suffix plus trailing whitespace and
                        // nothing else, after at least one digit: "12u " passes, while "12uu",
                        // "12 x", "u" and "0x " throw.
                        if (    (value.charAt(pos) == 'u')
                             || (value.charAt(pos) == 'U') ) {
                            pos++;
                        }
                        
                        while ( (pos < value.length())
                                    && (Character.isWhitespace(value.charAt(pos))) ) {
                            pos++;
                        }
                        
                        foundInt &= pos >= value.length();
                    }
                    
                    // In any case, found unparsable character
                    cont = false;
                    break;
            }
            
            pos++;
        }
        
        // Relaxed mode never throws here. Input with no digits at all returns 0, the same as "0".
        if ( (! foundInt) && strict ) {
            throw new IllegalArgumentException( String.format(
                    CySharedResources.translate("Unable to find an integral number in '%1$s'"), value) );
        }
        
        return ( result );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Try to parse a double value from the input string.
     * 
     * @param value  Input string from which to extract value.
     * @return Parsed double value, if possibly parsable, and so on.
     */
    public static CyRsltOrErr<Double> tryParseDouble( @NotNull String value )
    {
        ParsePosition position = new ParsePosition( 0 );
        Matcher m = CyMath.PARSABLE_FLOAT.matcher( value );
        
        Number number = null;
        if ( (m.matches()) && (m.groupCount() > 0) ) {
            NumberFormat format = DecimalFormat.getInstance( Locale.ROOT );
            
            // Use our locale; not user. The parse starts after any leading whitespace.
            position.setIndex( m.start( 1 ) );
            number = format.parse( value.toUpperCase(Locale.ROOT), position );
        }
        
        // The parse must consume the whole string; any leftover text makes this an error rather
        // than a partial value.
        if ( (number == null) || (value.length() != position.getIndex()) ) {
            return ( new CyRsltOrErr<>(new CyErr(CySharedResources.translate("Failed to parse double: ")+value)) );
        } else {
            return ( new CyRsltOrErr<>(number.doubleValue()) );
        }
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Return a double.
     * 
     * @param value  Input string from which to extract value.
     * @return Parsed double value, if possibly parsable.
     */
    public static double parseDouble( @NotNull String value )
    {
        // Returns 0.0 for any input that does not parse, so a failure cannot be told apart from
        // "0".
        double f = 0.0;
        Matcher m = CyMath.PARSABLE_FLOAT.matcher( value );
        
        if ( (m.matches()) && (m.groupCount() > 0) ) {
            try {
                // Group 1 leaves out the leading whitespace that the pattern allows.
                String str = m.group( 1 ).toUpperCase();
                
                // Use our locale; not user.
                NumberFormat format = DecimalFormat.getInstance( Locale.ROOT );
                
                Number number = format.parse( str );
                f = number.doubleValue();
            } catch ( ParseException e ) {
                ; // Ignore
            }
        }
        
        return ( f );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Emulate C++ toStringDouble (snprintf) using our own locale. Use dynamic
     * precision (0 to 20 fraction digits) -- don't pad if exact value is without
     * extra precision.
     * 
     * @param dval  Double value to emit as a string.
     * @return Double value emitted as a string.
     */
    public static String toStringDouble( double dval )
    {
        // Up to 20 fraction digits without padding: 0.25 prints as "0.25".
        return toStringDouble( dval, 0, 20 );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Emulate C++ toStringDouble (snprintf) using our own locale. Use dynamic
     * precision (minFractDigits to maxFractDigits) -- don't pad if exact value is
     * without extra precision.
     * 
     * @param dval  Double value to emit as a string.
     * @param minFractDigits  Minimum fraction digits,
     * @param maxFractDigits  Maximum fraction digits,
     * @return Double value emitted as a string.
     */
    public static String toStringDouble( double dval, int minFractDigits, int maxFractDigits )
    {
        NumberFormat format = DecimalFormat.getInstance( Locale.ROOT );
        // One integer digit keeps 0.5 from printing as ".5", and the root locale always uses '.'.
        // For example, toStringDouble(2.0) gives "2" and toStringDouble(1234.5, 2, 4) gives
        // "1234.50".
        format.setMinimumIntegerDigits( 1 );
        format.setMinimumFractionDigits( minFractDigits );
        format.setMaximumFractionDigits( maxFractDigits );
        
        // 1,234 output requires comparing against 1234 input.
        format.setGroupingUsed( false );
        
        return ( format.format(dval) );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Has the matcher found a floating point value not an int?
     * @param scanned  Scanned string to check.
     * @return Value is floating point parsable but is not also integer parsable.
     */
    public static boolean isParsableFloatNotInt( String scanned )
    {
        Matcher m = CyMath.PARSABLE_FLOAT.matcher( scanned );
        
        boolean notIntLike = false;
        if ( (m.matches()) && (m.groupCount() > 1) ) {
            // group(1) excludes the leading whitespace. "1." and "1e5" count as floating point;
            // "12" and "-3" do not.
            String group = m.group(1);
            
            // Check for '.' or 'e/E' (since parsable)
            notIntLike = ( (group.indexOf('.') >= 0)
                            || (group.indexOf('e') >= 0) || (group.indexOf('E') >= 0) );
        }
        
        if ( (m.matches()) && (notIntLike) ) {
            return true;
        }
        
        return false;
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Has the matcher found an integral value?
     * @param scanned  Scanned string to check.
     * @return Value is parsable as a long.
     */
    public static boolean isParsableLong( String scanned )
    {
        // find() with the '^' anchor only needs a valid prefix, so "12abc" and "08" both return
        // true even though strict parseLong() rejects them.
        return ( CyMath.PARSABLE_INT.matcher(scanned).find() );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Is the flag set?
     * 
     * @param value  Test value to check against the flag.
     * @param flag  Flag to test.
     * @return  True if the flag is set in the value.
     */
    public static boolean isFlagSet( int value, int flag )
    {
        boolean isset = false;
        
        // Every bit of a multi-bit flag must be set, and a flag of 0 is always reported as set.
        if ( (value & flag) == flag ) {
            isset = true;
        }
        
        return ( isset );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Calculate the distance between two x,y points. (This is the hypotenuse
     * of a right triangle with legs calculated using the Pythagorean theorem.)
     * 
     * @param x_1  X value of the first point.
     * @param y_1  Y value of the first point.
     * @param x_2  X value of the second point.
     * @param y_2  Y value of the second point.
     * 
     * @return Distance between the pairs of coordinates.
     */
    public static double distance( double x_1, double y_1, double x_2, double y_2 )
    {
        double d = Math.sqrt( Math.pow(x_1 - x_2, 2) + Math.pow(y_1 - y_2, 2) );
        return ( d );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Round to a certain resolution.
     * 
     * @param value  Value to round.
     * @param resolution  Resolution to round to.
     * 
     * @return Rounded value.
     */
    public static double roundTo( double value, double resolution )
    {
        // Math.round rounds halves up. For example, roundTo(7.3, 0.5) is round(14.6)*0.5 = 7.5,
        // and roundTo(-0.25, 0.5) is round(-0.5)*0.5 = 0.0.
        return ( Math.round(value / resolution) * resolution );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Compare two double values, abiding by any epsilon.
     * 
     * If | d1 - d2 | < epsilon, return zero.
     * Otherwise, return -1 if d0 is less than d1, else 1.
     * 
     * @param d0  First value.
     * @param d1  Second value.
     * @param epsilon  Precision tolerance.
     * @return See description.
     */
    public static int doubleCompare( double d0, double d1, double epsilon )
    {
        int result;
        
        double diff = d0 - d1;
        // The comparison is a strict '<', so with epsilon 0 even equal values return 1, and NaN on
        // either side also returns 1. Closeness within epsilon is not transitive: a~b and b~c do
        // not make a~c.
        if ( Math.abs(diff) < epsilon ) {
            result = 0;
        } else if ( diff < 0 ) {
            result = -1;
        } else {
            result = 1;
        }
        
        return ( result );
    }
}
