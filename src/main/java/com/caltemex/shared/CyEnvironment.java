package com.caltemex.shared;

import com.caltemex.shared.utils.CyUtilityCtorException;

import javax.validation.constraints.NotNull;

/**
 * API to access system properties and environment information.
 */
public final class CyEnvironment {

    /**
     * Utility class with no instances. The constants below are read from system properties once,
     * at class load, and later property changes are not reflected.
     */
    private CyEnvironment() { throw new CyUtilityCtorException(); }
    
    /**
     * The system-dependent default name-separator character, represented as a string for 
     * Convenience.  This string contains a single character: <code>'/'</code> on UNIX systems
     * and <code>'\\'</code> on Microsoft Windows systems.
     */
    public final static @CyConst String FILE_SEPARATOR = System.getProperty(CySharedResources.verbatim("file.separator"));

    /**
     * The system-dependent path-separator character, represented as a string for convenience. This
     * string contains a single character, namely <code>':'</code> on UNIX systems,
     * <code>';'</code> on Microsoft Windows systems.
     */
    public final static @CyConst String PATH_SEPARATOR = System.getProperty(CySharedResources.verbatim("path.separator"));
    
    /**
     * The system-dependent line separator string.  On UNIX systems, it is <code>"\n"</code>; on Microsoft
     * Windows systems it is <code>"\r\n"</code>.
     */
    public final static @CyConst String NEW_LINE = System.getProperty(CySharedResources.verbatim("line.separator"));

    /**
     * User's account name.
     */
    public final static @CyConst String USER_NAME = System.getProperty(CySharedResources.verbatim("user.name"));
    
    /**
     * User's Home directory
     */
    public final static @CyConst String USER_HOME_DIR = System.getProperty(CySharedResources.verbatim("user.home"));

    /**
     * User's Work Directory
     */
    public final static @CyConst String USER_WORK_DIR = System.getProperty(CySharedResources.verbatim("user.dir"));

    /**
     * Location to use for temporary files
     */
    public final static @CyConst String TEMP_DIR = System.getProperty(CySharedResources.verbatim("java.io.tmpdir"));

    /**
     * Installation directory for Java Runtime Environment (JRE)
     */
    public final static @CyConst String JAVA_HOME = System.getProperty(CySharedResources.verbatim("java.home"));

    /**
     * Converts new line characters to be multi-platform compliant.
     * @param input The input string to clean.
     * @return A correctly formatted copy of the input value.
     */
    public static String standardizeNewLines(final @NotNull String input) {
        // Order matters: "\r\n" is reduced first so it does not become "\r" plus a new separator.
        final String windowsFormat = CySharedResources.verbatim("\r\n");
        final String unixFormat = CySharedResources.verbatim("\n");

        String clean = input.replace(windowsFormat, unixFormat);
        // With a "\r\n" separator, "a\r\nb\nc" becomes "a\nb\nc" and then "a\r\nb\r\nc". A lone
        // "\r" is left as is.
        clean = clean.replace(unixFormat, CyEnvironment.NEW_LINE);

        return clean;
    }
}
