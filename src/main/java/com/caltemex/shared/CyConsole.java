package com.caltemex.shared;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

/**
 * Follows a "London Singleton" pattern.  Services the needs of outputting data to the console.
 * In a command line, that might have an output stream and an error stream.  In an application, this
 * would map to a particular output window.  Those details are handled by whoever spawned the application.
 * <p>
 * Note that CyConsole.getInstance() <b>should be a singleton.</b> It should <b>never</b> be mocked or
 * created directly in tests.
 */
public final class CyConsole implements ICyLogger {

    /**
     * Shared-state keys that hold the console and the optional stream map.
     */
    private final static @CyConst String KEY_CONSOLE           = CySharedResources.verbatim("CyConsole");
    private final static @CyConst String KEY_CONSOLE_STREAM    = CySharedResources.verbatim("CyConsoleStream");
    
    private final Map<Level, PrintStream> mStreams;
    
    private CyConsole(final @NotNull Map<Level, PrintStream> streams) {
        // The console only reads its map through this unmodifiable view.
        mStreams = Collections.unmodifiableMap(streams);
    }
    
    /**
     * Sets the output streams to use for the console. The output streams correspond to the level
     * being output.
     * <p>
     * If this value is not set, it will default to using standard error for the Error stream and
     * standard out for everything else.
     * <p>
     * This value can only be set once.
     * 
     * @param error     The error stream
     * @param warning   The warning stream
     * @param info      The info stream
     * @param text      The debug std out stream
     */
    public static void setConsoleOutput(
            final @NotNull PrintStream error,
            final @NotNull PrintStream warning,
            final @NotNull PrintStream info,
            final @NotNull PrintStream text)
    {
        final Map<Level, PrintStream> streams = createStreamMap(error, warning, info, text);

        final CySharedState state = CySharedState.getInstance();
        // Streams must be set before the first getInstance call; create reads the stream map only
        // once, when the console is built.
        CyAssert.check(null == state.get(KEY_CONSOLE_STREAM), CySharedResources.verbatim("CyConsole stream was already set."));
        CyAssert.check(null == state.get(KEY_CONSOLE), CySharedResources.verbatim("CyConsole was already created."));

        state.getOrCreate(KEY_CONSOLE_STREAM, () -> streams);
    }


    public static CyConsole getInstance() {
        final CySharedState state = CySharedState.getInstance();
        // The console is built lazily on first use and then shared through CySharedState.
        return state.getOrCreate(KEY_CONSOLE, CyConsole::create);
    }
    
    /**
     * Writes data to the console at a specific level.
     * 
     * @param lvl   The output level to write to
     * @param fmt   The format string for the message to write to the console
     * @param args  The String formatting parameters to use
     */
    private void write(final Level lvl, final String fmt, final Object ... args) {
        final PrintStream stream = mStreams.get(lvl);
        // With no args, fmt is written as is, so '%' characters in it are not interpreted.
        if (args.length > 0) {
            stream.format(fmt, args);
        } else {
            stream.append(fmt);
        }
        
        // Everything written to the console is also logged.
        ICyLogger.getDefaultInstance().log(lvl, fmt, args);
    }
    
    /**
     * Writes data to the debug text stream set via 
     * {@link #setConsoleOutput(PrintStream, PrintStream, PrintStream, PrintStream)}. This is considered 
     * text and should be used when no other level is suitable.
     * <p>
     * No trailing newline is appended to the value.
     * 
     * @param fmt   The format string for the message to write to the console
     * @param args  The String formatting parameters to use
     */
    public static void write(final @NotNull String fmt, final @NotNull Object ... args) {
        getInstance().write(Level.DEBUG, fmt, args);
    }
    
    /**
     * Writes a line of data to the debug text stream set via
     * {@link #setConsoleOutput(PrintStream, PrintStream, PrintStream, PrintStream)}.
     * This is considered extra text and should be used when no other level is suitable.
     * <p>
     * A trailing newline is appended to the value.
     * 
     * @param fmt   The format string for the message to write to the console
     * @param args  The String formatting parameters to use
     */
    public static void writeLn(final @NotNull String fmt, final @NotNull Object ... args) {
        // appendLine has already formatted the text, so it is passed with no args. writeLn("%d%%",
        // 5) writes "5%" and a newline verbatim instead of formatting it a second time.
        getInstance().write(Level.DEBUG, appendLine(fmt, args));
    }

    /**
     * Writes data to the info stream set via 
     * {@link #setConsoleOutput(PrintStream, PrintStream, PrintStream, PrintStream)}. 
     * <p>
     * No trailing newline is appended to the value.
     * 
     * @param fmt   The format string for the message to write to the console
     * @param args  The String formatting parameters to use
     */
    public static void writeInfo(final @NotNull String fmt, final @NotNull Object ... args) {
        getInstance().write(Level.INFO, fmt, args);
    }
    
    /**
     * Writes a line of data to the info stream set via
     * {@link #setConsoleOutput(PrintStream, PrintStream, PrintStream, PrintStream)}.
     * <p>
     * A trailing newline is appended to the value.
     * 
     * @param fmt   The format string for the message to write to the console
     * @param args  The String formatting parameters to use
     */
    public static void writeInfoLn(final @NotNull String fmt, final @NotNull Object ... args) {
        getInstance().write(Level.INFO, appendLine(fmt, args));
    }


    /**
     * Writes warning data to the warning stream.
     * 
     * @param fmt   The format string for the message to write to the console
     * @param args  The String formatting parameters to use
     */
    public static void writeWarning(final @NotNull String fmt, final @NotNull Object ... args) {
        getInstance().write(Level.WARNING, fmt, args);
    }

    /**
     * Writes a line of warning data to the warning stream.
     * 
     * @param fmt   The format string for the message to write to the console
     * @param args  The String formatting parameters to use
     */
    public static void writeWarningLn(final @NotNull String fmt, final @NotNull Object ... args) {
        getInstance().write(Level.WARNING, appendLine(fmt, args));
    }

    /**
     * Writes error output to the error stream.
     * 
     * @param fmt   The format string for the message to write to the console
     * @param args  The String formatting parameters to use
     */
    public static void writeError(final @NotNull String fmt, final @NotNull Object ... args) {
        getInstance().write(Level.ERROR, fmt, args);
    }

    /**
     * Writes a line of error output to the error stream.
     * 
     * @param fmt   The format string for the message to write to the console
     * @param args  The String formatting parameters to use
     */
    public static void writeErrorLn(final @NotNull String fmt, final @NotNull Object ... args) {
        getInstance().write(Level.ERROR, appendLine(fmt, args));
    }

    @Override
    public void log(final @NotNull Level lvl, final @NotNull String fmt, final @NotNull Object... args) {
        // Same scheme: format once, then write the result literally.
        final String format = appendLine(fmt, args);
        this.write(lvl, format);
    }

    @Override
    public void log(final @NotNull Level lvl, final @NotNull Throwable e) {
        // A throwable without a message prints as the text "null" followed by the line separator.
        final String message = appendLine(e.getLocalizedMessage());
        this.write(lvl, message);
    }

    /**
     * Creates the console.  The method will query the {@link CySharedState} object to see if a
     * stream mapping has been set: if so, the console uses it; otherwise it uses a default mapping.
     * 
     * @return An instance of the ModusToolbox console
     */
    private static CyConsole create() {
        final CySharedState state = CySharedState.getInstance();
        
        // Unchecked cast; the value under this key is only stored by setConsoleOutput.
        Map<Level, PrintStream> streams = (Map<Level, PrintStream>) state.get(KEY_CONSOLE_STREAM);
        if (null == streams) {
            // Default mapping: ERROR goes to standard error; WARNING, INFO and DEBUG go to
            // standard out.
            streams = CyConsole.createStreamMap(System.err, System.out, System.out, System.out);
        }
        
        return new CyConsole(streams);
    }
    
    /**
     * Appends the line ending to the formatted string.
     * 
     * @param fmt   The format string
     * @param args  The arguments
     * @return A new string containing the line ending
     */
    private static String appendLine(final @NotNull String fmt, final @NotNull Object... args) {
        final String msg = args.length > 0 ? String.format(fmt, args) : fmt;
        // Uses the platform line separator, not a fixed "\n".
        return msg + CyEnvironment.NEW_LINE;
    }

    /**
     * Validates and creates a stream output map.
     * 
     * @param error     The error stream
     * @param warning   The warning stream
     * @param info      The info stream
     * @param text      The debug std out stream
     * @return A map containing all of the console streams
     */
    private static Map<Level, PrintStream> createStreamMap(
            final @NotNull PrintStream error,
            final @NotNull PrintStream warning,
            final @NotNull PrintStream info,
            final @NotNull PrintStream text)
    {
        // Must equal the number of Level values; a new level needs a stream here, or mStreams.get
        // returns null in write.
        final int logLevels = 4;
        // ConcurrentHashMap rejects null values, so a null stream argument throws
        // NullPointerException.
        final Map<Level, PrintStream> streams = new ConcurrentHashMap<Level, PrintStream>(); 
        CyAssert.check(logLevels == ICyLogger.Level.values().length, 
                CySharedResources.verbatim("Unhandled log levels exist!"));
        
        streams.put(Level.ERROR, error);
        streams.put(Level.WARNING, warning);
        streams.put(Level.INFO, info);
        streams.put(Level.DEBUG, text);
        
        return streams;
    }
}
