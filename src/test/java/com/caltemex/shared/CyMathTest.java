/*
 * Checks the parsing helpers: strict long parsing in C notation, relaxed parsing that stops at the
 * first bad character, locale-independent doubles, comparison within a tolerance and rounding to a
 * step.
 */
package com.caltemex.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class CyMathTest
{
    @Test
    void strictParseAcceptsCNotationAndRejectsTextWithoutDigits()
    {
        // Surrounding spaces and a u suffix are accepted, 0x marks hex (1F is 31), and a leading
        // zero marks octal (017 is 1*8+7=15).
        assertEquals(12, CyMath.parseLong(" 12u ", true));
        assertEquals(31, CyMath.parseLong("0x1F", true));
        assertEquals(15, CyMath.parseLong("017", true));
        assertEquals(-3, CyMath.parseLong("-3", true));
        assertEquals(Long.MIN_VALUE, CyMath.parseLong("-9223372036854775808", true));
        // Each of these has no digits, a non-octal digit after a leading zero, a doubled suffix or
        // trailing text, and strict mode rejects every one of them.
        for (String bad : new String[] { "+", "0x", "u", "+ ", "0x ", "0xu", "08", "12uu", "12 x", "19a" })
        {
            assertThrows(IllegalArgumentException.class, () -> CyMath.parseLong(bad, true), bad);
        }
        // One past Long.MAX_VALUE overflows and throws, even in relaxed mode.
        assertThrows(ArithmeticException.class, () -> CyMath.parseLong("9223372036854775808", false));
    }

    @Test
    void relaxedParseKeepsTheDigitsReadSoFar()
    {
        // Relaxed mode returns what was read before the first invalid character: 08 stops at the 8
        // and yields 0, and 19a yields 19.
        assertEquals(0, CyMath.parseLong("08", false));
        assertEquals(19, CyMath.parseLong("19a", false));
        assertEquals(0, CyMath.parseLong("0x", false));
        assertEquals(0, CyMath.parseLong("u", false));
        assertEquals(-1431655766L, CyMath.parseLong("-1431655766", false));
        assertEquals(26, CyMath.tryParseInt("0x1a").getValue());
        assertTrue(CyMath.tryParseLong("1.5").isNotOk());
    }

    @Test
    void doublesParseAndFormatIndependentOfTheLocale()
    {
        final Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, so parsing the dotted strings shows the
        // helpers ignore the default locale; the finally block restores the locale for other
        // tests.
        Locale.setDefault(Locale.GERMANY);
        try
        {
            assertEquals(1234.5, CyMath.parseDouble("1234.5"));
            assertEquals(1.5e3, CyMath.tryParseDouble("1.5e3").getValue());
            assertEquals(2.5, CyMath.parseDouble(" 2.5"));
            assertTrue(CyMath.tryParseDouble("1.5x").isNotOk());
            assertEquals(0.0, CyMath.parseDouble("abc"));
            assertEquals("1234.50", CyMath.toStringDouble(1234.5, 2, 4));
            assertEquals("0.25", CyMath.toStringDouble(0.25));
            assertTrue(CyMath.isParsableFloatNotInt("1e5"));
            assertFalse(CyMath.isParsableFloatNotInt("12"));
        }
        finally
        {
            Locale.setDefault(locale);
        }
        // Values within EPSILON compare equal, and roundTo picks the nearest multiple of the step:
        // 7.3/0.5=14.6 rounds to 15, giving 7.5.
        assertEquals(0, CyMath.doubleCompare(1.0, 1.0 + 1e-9, CyMath.EPSILON));
        assertEquals(-1, CyMath.doubleCompare(1.0, 1.1, CyMath.EPSILON));
        assertEquals(7.5, CyMath.roundTo(7.3, 0.5));
    }
}
