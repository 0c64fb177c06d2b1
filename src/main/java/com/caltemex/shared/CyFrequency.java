package com.caltemex.shared;

import com.caltemex.shared.utils.CyObjectUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

/**
 * This class stores the Frequency and Unit class.
 * It is also responsible for parsing frequency from a string. the string can be specified as 128 kHz, 16000 Hz, 48.0 MHz, etc.
 * If no units are defined, it is assumed to be Hz.
 */
@CyImmutable
public class CyFrequency implements Comparable<CyFrequency> {

	/**
	 * Enumeration is for units
	 */
	public enum Units
    {
        /**
         * The number is the power of UNIT_FACTOR relative to Hz; GHZ (3) is 1000^3 Hz.
         */
        HZ(0, CySharedResources.verbatim("Hz")),
        KHZ(1, CySharedResources.verbatim("kHz")),    // 1 kHz = 1000Hz
        MHZ(2, CySharedResources.verbatim("MHz")),    // 1 MHz = 1000kHz
        GHZ(3, CySharedResources.verbatim("GHz"));   // 1 GHz = 1000MHz

        private int mVal;
        private String mDisplay;

        Units(int val, String dsp) {
            mVal = val;
            mDisplay = dsp;
        }

        public int getValue() {
            return mVal;
        }

        @Override
        public String toString() {
            return mDisplay;
        }

        public static final @CyConst int UNIT_FACTOR = 1000;
    }

    private final @CyConst double Freq;
    private final @CyConst Units Unit;

    /**
     * Constructor
     * @param freq frequency value
     * @param unit unit of frequency
     */
    public CyFrequency(final double freq, final Units unit) {
        // Non-finite, zero and negative values are stored as 0.
        this.Freq = Double.isFinite(freq) && freq > 0 ? freq : 0;
        this.Unit = unit;
    }

    /**
     * This constructor takes a period in seconds and converts it to a frequency in Hz.
     * @param period period of the frequency
     */
    public CyFrequency(final double period) {
        this.Unit = Units.HZ;
        // Example: a period of 0.002 s gives 500 Hz. An invalid period gives 0 Hz.
        this.Freq = Double.isFinite(period) && period > 0 ? 1 / period : 0;
    }

    /**
     * Tries to parse the string, if fails returns the CyErr value
     * @param freqStr frequency string
     * @return an instance containing either the frequency or an error message.
     */
    public static CyRsltOrErr<CyFrequency> tryParse(final @NotNull String freqStr)
    {
        CyRsltOrErr<CyFrequency> rslt;

        // Requires digits before an optional decimal point. There is no sign, exponent or
        // leading-dot form, and units are case-sensitive, so "1 khz" fails to match.
        final Pattern pattern = Pattern.compile(CySharedResources.verbatim("\\s*(\\d+\\.?\\d*)\\s*([GMk]?Hz)?\\s*"));
        final Matcher match = pattern.matcher(freqStr);
        if (match.matches()) {
            final double freq = CyMath.parseDouble(match.group(1));

            // If the unit match fails, default to Hz
            Units unit = Units.HZ;
            // Null when no unit is given. The regex admits only listed units, so the loop always
            // finds one.
            String unitStr = match.group(2);
            if(null != unitStr) {
                for(Units u : Units.values()) {
                    if(unitStr.equals(u.toString())) {
                        unit = u;
                        break;
                    }
                }
            }

            rslt = new CyRsltOrErr<>(new CyFrequency(freq, unit));
        } else {
            rslt = new CyRsltOrErr<>(new CyErr(String.format(
                    CySharedResources.translate("Unable to parse %1$s"), 
                    freqStr)));
        }
        return rslt;
    }

    /**
     * Get the frequency associated with the object
     * @return frequency
     */
    public double getFrequency() {
        return Freq;
    }

    /**
     * Gets the frequency in the supplied units
     * @param unit The units to use
     * @return The frequency in the supplied units
     */
	public double getFrequency(final Units unit) {
        // Example: 48 MHz in kHz gives s = 2 - 1 = 1, so 48 * 1000^1 = 48000.
        final int s = Unit.getValue() - unit.getValue();
        return Freq * Math.pow(Units.UNIT_FACTOR, s);
    }

	/**
	 * Gets the period of the signal
     * @return The period of the signal
	 */
    public double getPeriod() {
        // A frequency of 0 gives a period of Infinity.
        return 1 / getFrequency(Units.HZ);
    }

    /**
     * Get the unit associated with the object
     * @return unit
     */
    public Units getUnit() {
        return Unit;
    }

    @Override
    public boolean equals(final Object other) {
        final boolean equals;

        // Compares the stored value and unit, not Hz: 1 kHz does not equal 1000 Hz, although
        // compareTo returns 0. eps is an absolute tolerance.
        if (other instanceof CyFrequency) {
            final double eps = 1e-7;
            final CyFrequency otherFreq = (CyFrequency)other;
            equals = Math.abs(this.Freq - otherFreq.Freq) < eps &&
                    this.Unit == otherFreq.Unit;
        } else {
            equals = false;
        }

        return equals;
    }

    @Override
    public int hashCode() {
        // equals allows a tolerance on the value, so only the unit is hashed: frequencies that
        // are equal must hash alike.
        return CyObjectUtils.generateHashCode(Unit.hashCode());
    }

    @Override
    public int compareTo(final CyFrequency otherFreq) {
        final int val;

        // A null argument sorts below any instance.
        if (null == otherFreq) {
            val = 1;
        } else {
            final double myHz = this.getFrequency(Units.HZ);
            final double otherHz = otherFreq.getFrequency(Units.HZ);
            
            // Both values are converted to Hz, so mixed units compare correctly.
            val = Double.compare(myHz, otherHz);
        }
        return val;
    }

    @Override
    public String toString() {
        return toString(Unit);
    }
    
    /**
     * Formats the object in a human readable form.
     * @param unit The desired output unit.
     */
    public String toString(final Units unit) {
        final double freq = this.getFrequency(unit);
        // Three decimals with a default-locale separator, e.g. "48.000 MHz".
        return String.format(CySharedResources.verbatim("%1$.3f %2$s"), freq, unit.toString());
    }
}
