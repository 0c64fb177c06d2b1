package com.caltemex.shared;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.validation.constraints.NotNull;

/// <summary>
/// interface for logging to a data stream
/// </summary>
/// <threadsafety static="false" instance="false"/>
public interface ICyLogger
    extends AutoCloseable
{
    /// <summary>
    /// log severity levels
    /// </summary>
    public enum Level
    {
        /// <summary>
        /// Debug information 
        /// </summary>
        DEBUG(0),
        /// <summary>
        /// logger information
        /// </summary>
        INFO(1),
        /// <summary>
        /// log warning
        /// </summary>
        WARNING(2),
        /// <summary>
        /// log error 
        /// </summary>
        ERROR(3);
        
        /**
         * log() writes a message only when its level value is >= this one. Example: a WARNING
         * logger writes WARNING and ERROR and drops DEBUG and INFO.
         */
        private final int mLevel;

        /// <summary>
        /// Constructor
        /// </summary>
        /// <param name="lvl">numeric level value</param>
        Level(int lvl)
        {
            mLevel = lvl;
        }

        /// <summary>
        /// Gets the value
        /// </summary>
        /// <returns>numeric level value</returns>
        public int getValue()
        {
            return mLevel;
        }
    }

    /// <summary>
    /// The default timestamp format for ICyLogger implementations
    /// </summary>
    @CyConst
    DateTimeFormatter DEFAULT_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern(
        CySharedResources.verbatim("yyyy/MM/dd HH:mm:ss"));

    /// <summary>
    /// Default log file name
    /// </summary>
    @CyConst
    String DEFAULT_LOG_FILE_NAME = CySharedResources.verbatim("cylogger.log");

    /// <summary>
    /// Stub instance for graceful failure 
    /// </summary>
    @CyConst
    ICyLogger DEFAULT_STUB = new CyLoggerStub();

    /// <summary>
    /// Log the given formatted string
    /// </summary>
    /// <param name="level">logging level</param>
    /// <param name="fmt">string format</param>
    /// <param name="args">string format arguments</param>
    void log(@NotNull Level level, @NotNull String fmt, Object... args);

    /// <summary>
    /// Log the given exception
    /// </summary>
    /// <param name="level">logging level</param>
    /// <param name="e">exception to log</param>
    void log(@NotNull Level level, @NotNull Throwable e);

    @Override
    default void close()
    {
    }

    /// <summary>
    /// The path for the log file
    /// </summary>
    /// <returns>log file directory</returns>
    static Path getLogFilePath()
    {
        // Created once per shared state, keyed by this interface's class name. Every logger in the
        // process then writes into the same directory.
        final Path path = CySharedState.getInstance().getOrCreate(
            ICyLogger.class.getName(),
            ICyLogger::createLogDirectoryPath);
        // A delete-on-close logger removes the directory once it is empty, so it is made again
        // for the loggers that come after.
        path.toFile().mkdirs();
        return path;
    }

    /// <summary>
    /// Create the log file directory location.
    /// </summary>
    /// <returns>directory location or the temporary directory if an error</returns>
    static Path createLogDirectoryPath()
    {
        Path result;
        try
        {
            // createTempDirectory adds a generated suffix to the "Logs" prefix, so each process
            // gets its own new directory.
            result = Files.createTempDirectory(CySharedResources.verbatim("Logs"));
        }
        catch (IOException e)
        {
            // Reported on the console because no logger exists yet at this point.
            System.out.println(String.format(
                CySharedResources.translate(
                    "Unable to get log file directory: %1$s"), e.getLocalizedMessage()));
            // Falls back to the temp directory itself. On close, deleteParentFolder removes a
            // folder only when it is empty.
            result = Paths.get(CyEnvironment.TEMP_DIR);
        }

        return result;
    }

    /// <summary>
    /// Get the default instance of the logger for the current process.
    /// </summary>
    /// <returns>ICyLogger instance</returns>
    @SuppressWarnings("resource")
    static ICyLogger getDefaultInstance()
    {
        // The stub is returned when there is no shared state, so callers never receive null.
        ICyLogger logger = DEFAULT_STUB;
        final CySharedState state = CySharedState.getInstance();
        if (state != null)
        {
            // Built once under this key; later calls return the same instance.
            logger = state.getOrCreate(
                CySharedResources.verbatim("CyLogger"),
                () ->
                {
                    Path path;
                    PrintStream stream;
                    try
                    {
                        path = getLogFilePath().resolve(DEFAULT_LOG_FILE_NAME);
                        stream = new PrintStream(path.toFile(), StandardCharsets.UTF_8.name());
                    }
                    catch (IOException e)
                    {
                        // A null path tells close() that there is no log file to delete.
                        path = null;
                        stream = System.out;
                    }

                    // The default logger records every level and deletes its file on close.
                    return new CyLogger(path, stream, Level.DEBUG, true);
                });
        }

        return logger;
    }

    /// <summary>
    /// Creates the logger with the given name.
    /// </summary>
    /// <param name="fileName">log filename</param>
    /// <param name="level">log level</param>
    /// <param name="deleteOnClose">true, delete the file on close</param>
    /// <returns>ICyLogger instance</returns>
    @SuppressWarnings("resource")
    static ICyLogger create(@NotNull String fileName, Level level, boolean deleteOnClose)
    {
        ICyLogger logger;

        try
        {
            // This instance is not cached, so each call opens a new stream. Opening a PrintStream
            // on a File truncates any existing file of that name in the shared log directory.
            final Path path = getLogFilePath().resolve(fileName);
            final PrintStream stream = new PrintStream(path.toFile(), StandardCharsets.UTF_8.name());

            // create the logger instance
            logger = new CyLogger(path, stream, level, deleteOnClose);
        }
        catch (UnsupportedEncodingException | FileNotFoundException e)
        {
            CyAssert.fail(String.format(CySharedResources.verbatim("Unable to create logger %1$s: %2$s"),
                fileName, e.getLocalizedMessage()));
            
            // On failure, callers get a stub that discards all messages instead of an exception.
            logger = new CyLoggerStub();
        }

        return logger;
    }

    /// <summary>
    /// Gets the environment variable value to retrieve the log level.
    /// </summary>
    /// <param name="fileName">the log file name</param>
    /// <param name="envVar">the environment variable to get the log level</param>
    /// <param name="deleteOnClose">true, delete the file on close</param>
    /// <returns>ICyLogger instance, or a stub if the variable is not set</returns>
    static ICyLogger create(
        @NotNull String fileName, @NotNull String envVar, boolean deleteOnClose)
    {
        final String value = CySystemInfo.getVariableValue(envVar);
        final ICyLogger logger;
        // An unset variable yields a stub, and no log file is created.
        if (value == null)
        {
            logger = new CyLoggerStub();
        }
        else
        {
            Level level;
            try
            {
                // Enum.valueOf is exact and case-sensitive, so "ERROR" works but "error" or "
                // ERROR" falls back to INFO.
                level = Level.valueOf(value);
            }
            catch (IllegalArgumentException e)
            {
                level = Level.INFO;
            }

            logger = create(fileName, level, deleteOnClose);
        }

        return logger;
    }

    /***************************************************************************************************
    * Nested Types
    ***************************************************************************************************/

    /// <summary>
    /// implementation
    /// </summary>
    final class CyLogger implements ICyLogger
    {
        private final Path mPath;
        private final PrintStream mStream;
        private final Level mLevel;
        private final boolean mDeleteOnClose;

        /// <summary>
        /// Constructor
        /// </summary>
        /// <param name="path">log file path</param>
        /// <param name="stream">log file stream</param>
        /// <param name="level">logging level</param>
        /// <param name="deleteOnClose">true, delete the file on close</param>
        CyLogger(Path path, @NotNull PrintStream stream, @NotNull Level level, boolean deleteOnClose)
        {
            mPath = path;
            mStream = stream;
            mLevel = level;
            mDeleteOnClose = deleteOnClose;
        }

        /// <summary>
        /// Log the given formatted string
        /// </summary>
        /// <param name="lvl">logging level</param>
        /// <param name="fmt">string format</param>
        /// <param name="args">string format arguments</param>
        @SuppressWarnings("hiding")
        @Override
        public void log(@NotNull Level lvl, @NotNull String fmt, Object... args)
        {
            // All writes and close lock on the stream, so lines from different threads do not
            // interleave.
            synchronized (mStream)
            {
                if(lvl.getValue() >= mLevel.getValue())
                {
                    final String logTime = DEFAULT_TIMESTAMP_FORMAT.format(LocalDateTime.now());
                    // The message is formatted only when arguments are given, so "done 100%"
                    // logged without arguments prints as is instead of failing in String.format.
                    final String msg = (args.length > 0) ? String.format(fmt, args) : fmt;
                    mStream.println(String.format(CySharedResources.verbatim("%1$s %2$s: %3$s"),
                        logTime, lvl, msg));
                }
            }
        }

        /// <summary>
        /// Log the given exception
        /// </summary>
        /// <param name="lvl">logging level</param>
        /// <param name="e">exception to log</param>
        @SuppressWarnings("hiding")
        @Override
        public void log(@NotNull Level lvl, @NotNull Throwable e)
        {
            synchronized (mStream)
            {
                if(lvl.getValue() >= mLevel.getValue())
                {
                    final String logTime = DEFAULT_TIMESTAMP_FORMAT.format(LocalDateTime.now());
                    // print, not println, so the stack trace starts on the same line as the
                    // timestamp and level.
                    mStream.print(String.format(CySharedResources.verbatim("%1$s %2$s: "),
                        logTime, lvl));
                    e.printStackTrace(mStream);
                }
            }
        }

        @Override
        public void close()
        {
            synchronized (mStream)
            {
                // The stream is closed before the file is deleted, because on Windows a file that
                // is still open cannot be deleted. The console that a logger without a file writes
                // to belongs to the whole process and stays open.
                if (mPath != null)
                {
                    mStream.close();
                }

                if (mDeleteOnClose)
                {
                    // no log file exists when logging fell back to the console
                    if (mPath != null)
                    {
                        try
                        {
                            Files.delete(mPath);
                        }
                        catch (IOException e)
                        {
                            System.out.println(String.format(CySharedResources.translate(
                                "Unable to delete log file : %1$s"), e.getLocalizedMessage()));
                        }
                    }

                    // The shared log directory is removed only once it is empty, so it stays while
                    // other loggers' files remain in it.
                    final Path parentPath = mPath == null ? null : mPath.getParent();
                    if (parentPath != null)
                    {
                        deleteParentFolder(parentPath);
                    }

                }
            }
        }

        /// <summary>
        /// Delete the parent folder (if empty)
        /// </summary>
        /// <param name="parentPath">parent folder</param>
        /// <returns>true if deleted, otherwise false</returns>
        boolean deleteParentFolder(@NotNull Path parentPath)
        {
            boolean result = false;
            if (Files.exists(parentPath) && Files.isDirectory(parentPath))
            {
                try(DirectoryStream<Path> entries = Files.newDirectoryStream(parentPath);)
                {
                    // Only the first entry is checked; any entry at all leaves the folder in place
                    // and returns false.
                    if (!entries.iterator().hasNext())
                    {
                        Files.delete(parentPath);
                        result = true;
                    }
                }
                catch (IOException e)
                {
                    System.out.println(String.format(CySharedResources.translate(
                        "Unable to delete log file directory: %1$s"), e.getLocalizedMessage()));
                }
            }

            return result;
        }
    }

    /// <summary>
    /// stub implementation
    /// </summary>
    final class CyLoggerStub implements ICyLogger
    {
        CyLoggerStub()
        {
        }

        /// <summary>
        /// Log the given formatted string
        /// </summary>
        /// <param name="level">logging level</param>
        /// <param name="fmt">string format</param>
        /// <param name="args">string format arguments</param>
        @Override
        public void log(Level level, String fmt, Object... args)
        {
            // nothing to do...
        }

        /// <summary>
        /// Log the given exception
        /// </summary>
        /// <param name="level">logging level</param>
        /// <param name="e">exception to log</param>
        @Override
        public void log(Level level, Throwable e)
        {
            // nothing to do...
        }
    }
}
