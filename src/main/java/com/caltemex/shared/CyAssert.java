package com.caltemex.shared;

import com.caltemex.shared.utils.CyUtilityCtorException;

import javax.validation.constraints.NotNull;

/**
 * Utility class to deal with error checking.  Failures are always logged as errors; the
 * assertion itself only triggers when assertions are enabled.  For vetting test cases, prefer to
 * use Junit asserts instead.
 */
public final class CyAssert {

    /**
     * Utility class with no instances; construction always throws.
     */
    private CyAssert() throws UnsupportedOperationException {
        throw new CyUtilityCtorException();
    }
 
    /**
     * Checks to see if the supplied value should result in an error.  If the value is false, it
     * will call {@link #fail(String, Object...)}
     * 
     * @param condition The value to validate should definitely be true
     * @param message   The message to write to the output
     * @param fmtArgs   The optional format arguments to use
     */
    public static void check(final boolean condition, final @NotNull String message, final @NotNull Object... fmtArgs) {
        if (!condition) {
            CyAssert.fail(message, fmtArgs);
        }
    }

    /**
     * Logs the formatted message as an error and forces an assertion failure.
     * 
     * @param message   The message to write to the output
     * @param fmtArgs   The optional format arguments to use
     */
    public static void fail(final @NotNull String message, final @NotNull Object... fmtArgs) {
        // message is always treated as a format string, even with no arguments, so a literal '%'
        // must be written as "%%".
        final String formattedMessage = String.format(message, fmtArgs);
        ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, formattedMessage);
        // With assertions disabled this returns normally after logging, so callers keep running.
        assert(false) : formattedMessage;
    }

    /**
     * Reports a failure for an enum value that a switch does not handle. This is used
     * when all enum values should be handled.
     * 
     * @param unhandledValue    The unhandled value
     */
    public static void unhandledEnumCase(final Object unhandledValue) {
        // unhandledValue must not be null; toString is called on it.
        CyAssert.fail(CySharedResources.translate("Unhandled enum value: ") + unhandledValue.toString());
    }
}
