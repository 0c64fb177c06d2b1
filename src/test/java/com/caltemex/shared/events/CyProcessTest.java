/*
 * Runs real shell commands through CyProcess and CyProcess2. The tests check captured stdout and
 * stderr, per-line handlers, exit codes, the environment, a working directory and commands that
 * cannot start. A large-output case checks that waiting still finishes when output is not
 * captured. Each test runs inside its own CySharedState.
 */
package com.caltemex.shared.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltemex.shared.CySharedState;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CyProcessTest
{
    /**
     * Captured output ends each line with the platform separator, so the expected text is built
     * with it.
     */
    private static final String NL = System.lineSeparator();
    private CySharedState mState;

    @BeforeEach
    void createState()
    {
        mState = CySharedState.create();
    }

    @AfterEach
    void closeState() throws Exception
    {
        mState.close();
    }

    @Test
    void processCapturesBothStreamsLineHandlersAndExitCode() throws Exception
    {
        final List<String> outLines = new CopyOnWriteArrayList<>();
        final List<String> errLines = new CopyOnWriteArrayList<>();
        // Writes two lines to stdout, one to stderr, then the working directory, and exits with 3;
        // the third argument makes /tmp that directory.
        final CyProcess process = new CyProcess(
            new String[] { "sh", "-c", "echo one; echo two; echo bad >&2; pwd; exit 3" }, null, new File("/tmp"));
        // The handlers receive each line without its separator, while getStdOut and getStdErr keep
        // the joined text.
        process.run(outLines::add, errLines::add);
        assertEquals(3, process.waitFor());
        assertFalse(process.isAlive());
        assertEquals(3, process.getExitCode());
        assertEquals("one" + NL + "two" + NL + "/tmp" + NL, process.getStdOut());
        assertEquals("bad" + NL, process.getStdErr());
        assertEquals(List.of("one", "two", "/tmp"), outLines);
        assertEquals(List.of("bad"), errLines);

        // The environment entry is visible to the shell as $GREETING.
        final CyProcess env = new CyProcess(new String[] { "sh", "-c", "echo $GREETING" }, new String[] { "GREETING=hi" }, null);
        env.run();
        assertEquals(0, env.waitFor());
        assertEquals("hi" + NL, env.getStdOut());

        // A process that was never run reports exit code 1.
        assertEquals(1, new CyProcess(new String[] { "true" }, null, null).getExitCode());
        // A command that cannot be found makes run throw IOException.
        assertThrows(IOException.class, () -> new CyProcess(new String[] { "no-such-command-xyz" }, null, null).run());
    }

    @Test
    void process2TellsItsListenerOnceWithTheWholeOutput() throws Exception
    {
        final StringBuilder expected = new StringBuilder();
        for (int i = 1; i <= 20000; i++)
        {
            expected.append(i).append(NL);
        }
        // Five runs of 20000 lines check that every time the listener is told exactly once and
        // already sees the full output.
        for (int run = 0; run < 5; run++)
        {
            final List<String> seen = new CopyOnWriteArrayList<>();
            final CyProcess2 process = new CyProcess2(new String[] { "seq", "1", "20000" }, null, null);
            process.addProcessListener(p -> seen.add(p.getStdOut()));
            process.start();
            // Waits up to 10 s on the CyProcess2 thread before checking.
            process.join(10000);
            assertTrue(process.isProcessStarted());
            assertEquals(0, process.getExitCode());
            assertEquals(1, seen.size());
            assertEquals(expected.toString(), seen.get(0));
            assertEquals("", process.getStdErr());
        }

        final List<String> never = new CopyOnWriteArrayList<>();
        final CyProcess2 missing = new CyProcess2(new String[] { "no-such-command-xyz" }, null, null);
        missing.addProcessListener(p -> never.add("told"));
        missing.start();
        missing.join(10000);
        // A command that cannot start leaves isProcessStarted false, and the listener is never
        // called.
        assertFalse(missing.isProcessStarted());
        assertTrue(never.isEmpty());
    }

    @Test
    void processesWithoutRedirectionDoNotStallOnAFullPipe() throws Exception
    {
        final String big = "head -c 300000 /dev/zero";
        // With false as the fourth argument, stdout is not captured. The command writes 300000
        // bytes to each stream, and waitFor must still return 4 within 10 seconds.
        final CyProcess process = new CyProcess(new String[] { "sh", "-c", big + "; " + big + " >&2; exit 4" }, null, null, false);
        process.run();
        assertEquals(4, assertTimeoutPreemptively(Duration.ofSeconds(10), process::waitFor));
        assertEquals("", process.getStdOut());

        final List<Integer> codes = new CopyOnWriteArrayList<>();
        final CyProcess2 process2 = new CyProcess2(new String[] { "sh", "-c", big }, null, null, false);
        process2.addProcessListener(p -> codes.add(p.getExitCode()));
        process2.start();
        process2.join(10000);
        // The listener still fires once, with exit code 0.
        assertEquals(List.of(0), codes);
    }
}
