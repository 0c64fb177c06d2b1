/*
 * Checks version parsing, ordering and printing; frequency parsing, unit conversion, comparison
 * and formatting; and the choice of localized text for a preferred locale.
 */
package com.caltemex.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class CyVersionTest
{
    @Test
    void versionsParseCompareAndPrint()
    {
        final CyVersion version = CyVersion.create(" 2.5.1 ").getValue();
        assertEquals("2.5.1", version.toString());
        // Passing false prints only 2.5 here.
        assertEquals("2.5", version.toString(false));
        assertTrue(version.compareTo(CyVersion.create("2.5.0.9").getValue()) > 0);
        assertTrue(version.compareTo(new CyVersion(10, 0)) < 0);
        // 1.2 and 1.2.0 are not equal, so the number of parts matters for equality.
        assertNotEquals(new CyVersion(1, 2), CyVersion.create("1.2.0").getValue());
        assertTrue(version.shouldReplace(new CyVersion(2, 5, 7)));
        // Empty parts, a trailing dot, five parts, letters, a negative part, blank text and null
        // each give an error result.
        for (String bad : new String[] { "1..2", "1.", "1.2.3.4.5", "a.b", "1.-2", " ", null })
        {
            assertTrue(CyVersion.create(bad).isNotOk(), String.valueOf(bad));
        }
    }

    @Test
    void frequenciesParseConvertCompareAndFormat()
    {
        final CyFrequency khz = CyFrequency.tryParse("128 kHz").getValue();
        final CyFrequency mhz = CyFrequency.tryParse("48.0 MHz").getValue();
        // A bare number is taken as hertz.
        final CyFrequency hz = CyFrequency.tryParse("16000").getValue();
        assertEquals(CyFrequency.Units.HZ, hz.getUnit());
        assertEquals(128000.0, khz.getFrequency(CyFrequency.Units.HZ));
        assertEquals(48000.0, mhz.getFrequency(CyFrequency.Units.KHZ));
        assertEquals(1.0 / 16000, hz.getPeriod(), 1e-15);
        assertTrue(hz.compareTo(khz) < 0 && mhz.compareTo(khz) > 0);
        // The one-argument constructor takes a period in seconds: 0.001 s is 1 kHz, and 1/49 s is
        // 49 Hz, which is equal to it with the same hash.
        assertEquals(0, new CyFrequency(1, CyFrequency.Units.KHZ).compareTo(new CyFrequency(0.001)));
        final CyFrequency fromPeriod = new CyFrequency(1.0 / 49);
        assertEquals(new CyFrequency(49, CyFrequency.Units.HZ), fromPeriod);
        assertEquals(new CyFrequency(49, CyFrequency.Units.HZ).hashCode(), fromPeriod.hashCode());
        // Unit names are case sensitive, and negative values are rejected.
        assertTrue(CyFrequency.tryParse("1 khz").isNotOk());
        assertTrue(CyFrequency.tryParse("-5 Hz").isNotOk());
        // Formatting uses three decimals, so the expected text is built with String.format for the
        // current locale; 16000 Hz shown in kHz is 16.000.
        assertEquals(String.format("%.3f MHz", 48.0), mhz.toString());
        assertEquals(String.format("%.3f kHz", 16.0), hz.toString(CyFrequency.Units.KHZ));
    }

    @Test
    void localizedTextPicksTheMostSpecificMatch()
    {
        final CyLocalizedText text = new CyLocalizedText(Locale.forLanguageTag("en-GB"));
        text.setCurrentLocaleTag("fr");
        text.setCurrentText("Bonjour");
        assertEquals("Bonjour", text.getBestText());
        text.setCurrentLocaleTag("en");
        text.setCurrentText("Color");
        text.setCurrentLocaleTag("en-GB");
        text.setCurrentText("Colour");
        text.setCurrentLocaleTag("en-US");
        text.setCurrentText("Color US");
        // With en-GB preferred, the exact tag wins over en and en-US; before any English text was
        // added, the French text was the only choice.
        assertEquals("Colour", text.getBestText());
        assertEquals(Locale.forLanguageTag("en-GB"), text.getBestLocale());
        // The default text is the one stored under en.
        assertEquals("Color", text.getDefaultText());
    }
}
