/*
 * Checks the shared state's singleton life cycle and the services that live in it: keyed objects,
 * file loggers, the default logger, console output and failed checks. Each test opens its own
 * state with try-with-resources, so closing it releases what it created, log files included, and
 * leaves no instance behind for the next test.
 */
package com.caltemex.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CySharedStateTest
{
    @Test
    void keyedSingletonsAreCreatedOnceAndClosedWithTheState() throws Exception
    {
        final AtomicInteger created = new AtomicInteger();
        final AtomicInteger closed = new AtomicInteger();
        final CySharedState state = CySharedState.create();
        assertSame(state, CySharedState.getInstance());
        // Only one state may be open at a time, and creating another before close throws.
        assertThrows(UnsupportedOperationException.class, CySharedState::create);

        final AutoCloseable first = state.getOrCreate("key", () -> {
            created.incrementAndGet();
            return (AutoCloseable) closed::incrementAndGet;
        });
        // The key already holds a value, so the same object comes back and the null from this
        // supplier is not used.
        assertSame(first, state.getOrCreate("key", () -> null));
        assertSame(first, state.get("key"));
        assertNull(state.get("other"));
        assertEquals(1, created.get());

        // Closing the state closes the stored object, here once, and clears the global instance.
        state.close();
        assertEquals(1, closed.get());
        assertNull(CySharedState.getInstance());
    }

    @Test
    void fileLoggerWritesLinesAtOrAboveItsLevelAndDefaultLoggerLogs() throws Exception
    {
        // With no open state, the default logger is the stub.
        assertSame(ICyLogger.DEFAULT_STUB, ICyLogger.getDefaultInstance());
        final Path file;
        final Path defaultFile;
        try (CySharedState state = CySharedState.create())
        {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG, "default %s", "line");
            file = ICyLogger.getLogFilePath().resolve("named.log");
            defaultFile = ICyLogger.getLogFilePath().resolve(ICyLogger.DEFAULT_LOG_FILE_NAME);
            // The WARNING threshold drops INFO lines, and with the true flag the file is removed
            // when the logger closes, as checked after the block.
            try (ICyLogger logger = ICyLogger.create("named.log", ICyLogger.Level.WARNING, true))
            {
                logger.log(ICyLogger.Level.INFO, "dropped %d", 1);
                logger.log(ICyLogger.Level.WARNING, "kept %d", 2);
                // No arguments are given, so the percent sign stays literal.
                logger.log(ICyLogger.Level.ERROR, "done 100%");
                final List<String> lines = Files.readAllLines(file);
                assertEquals(2, lines.size());
                // Each line ends with a space, the level name, a colon and the message.
                assertTrue(lines.get(0).endsWith(" WARNING: kept 2"));
                assertTrue(lines.get(1).endsWith(" ERROR: done 100%"));
            }
            assertFalse(Files.exists(file));
            assertTrue(Files.readString(defaultFile).contains("DEBUG: default line"));
        }
        // The default log file goes away together with the state.
        assertFalse(Files.exists(defaultFile));

        // The first logger's close removes the then empty log folder; a later logger still writes.
        try (CySharedState state = CySharedState.create())
        {
            // The read below shows that second.log exists even though this close has just removed
            // the log folder.
            ICyLogger.create("first.log", ICyLogger.Level.INFO, true).close();
            try (ICyLogger logger = ICyLogger.create("second.log", ICyLogger.Level.INFO, true))
            {
                logger.log(ICyLogger.Level.INFO, "written");
                assertTrue(Files.readString(ICyLogger.getLogFilePath().resolve("second.log")).contains("written"));
            }
        }
    }

    @Test
    void defaultLoggerWithoutItsFileWritesToTheConsoleAndLeavesItOpen() throws Exception
    {
        final PrintStream console = System.out;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            final Path blocked;
            try (CySharedState state = CySharedState.create())
            {
                // A directory where the default log file belongs stops the file from opening, so
                // the default logger writes to System.out instead.
                blocked = Files.createDirectory(ICyLogger.getLogFilePath().resolve(ICyLogger.DEFAULT_LOG_FILE_NAME));
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, "to the console");
            }
            // Printing after the state closes shows that the fallback logger left System.out open.
            System.out.print("after close");
            assertTrue(out.toString(StandardCharsets.UTF_8).contains("to the console"));
            assertTrue(out.toString(StandardCharsets.UTF_8).endsWith("after close"));
            // The blocking directory, and the log folder that holds it, are removed by hand.
            Files.delete(blocked);
            Files.delete(blocked.getParent());
        }
        finally
        {
            System.setOut(console);
        }
    }

    @Test
    void consoleWritesEachLevelToItsStream() throws Exception
    {
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        final ByteArrayOutputStream warn = new ByteArrayOutputStream();
        final ByteArrayOutputStream info = new ByteArrayOutputStream();
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (CySharedState state = CySharedState.create())
        {
            // The streams are given in order: errors, warnings, info, plain text.
            CyConsole.setConsoleOutput(new PrintStream(err, true), new PrintStream(warn, true),
                new PrintStream(info, true), new PrintStream(text, true));
            CyConsole.writeErrorLn("error %d", 1);
            CyConsole.writeWarning("warning");
            CyConsole.writeInfoLn("%d%%", 5);
            CyConsole.write("text %s", "a");
            CyConsole.writeLn("!");
            CyConsole.getInstance().log(ICyLogger.Level.WARNING, "logged");
        }
        final String nl = CyEnvironment.NEW_LINE;
        assertEquals("error 1" + nl, err.toString(StandardCharsets.UTF_8));
        // The logger's WARNING goes to the warning stream, and writeWarning adds no line break, so
        // both land on one line.
        assertEquals("warninglogged" + nl, warn.toString(StandardCharsets.UTF_8));
        assertEquals("5%" + nl, info.toString(StandardCharsets.UTF_8));
        // write adds no line break, so writeLn continues the same line.
        assertEquals("text a!" + nl, text.toString(StandardCharsets.UTF_8));
    }

    @Test
    void failedCheckIsLoggedAsAnError() throws Exception
    {
        try (CySharedState state = CySharedState.create())
        {
            CyAssert.check(true, "not logged");
            assertThrows(AssertionError.class, () -> CyAssert.check(false, "broken %s", "rule"));
            final Path log = ICyLogger.getLogFilePath().resolve(ICyLogger.DEFAULT_LOG_FILE_NAME);
            final String text = Files.readString(log);
            // A failed check logs its formatted message at ERROR before throwing, and a passing
            // check logs nothing.
            assertTrue(text.contains("ERROR: broken rule"));
            assertFalse(text.contains("not logged"));
        }
    }
}
