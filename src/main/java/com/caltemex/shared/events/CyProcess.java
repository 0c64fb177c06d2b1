package com.caltemex.shared.events;

import com.caltemex.shared.CyEnvironment;
import com.caltemex.shared.functional.ICyAction1;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.validation.constraints.NotNull;

/**
 * Wrapper for process execution.
 */
public class CyProcess
{
    /** Buffer for stdout stream, appended by its reader thread and read by any thread */
    private final StringBuffer mSbOut = new StringBuffer();
    /** Buffer for stderr stream, appended by its reader thread and read by any thread */
    private final StringBuffer mSbErr = new StringBuffer();

    /** Commands */
    private final String[] mCommands;
    /** Environment */
    private final String[] mEnvironment;
    /** Working directory */
    private final File mDirectory;
    /** Process */
    private Process mProcess;
    /** Out stream reader */
    private Reader mOutReader;
    /** Err stream reader */
    private Reader mErrReader;
    /** If streams should be redirected  */
    private boolean mUseStreams;

    /**
     * Create new CyProcess.
     *
     * @param commands The commands
     * @param environment The new environment
     * @param directory The working directory
     */
    public CyProcess(@NotNull final String[] commands, final String[] environment,
                     final File directory)
    {
        this(commands, environment, directory, true);
    }

    /**
     * Create new CyProcess.
     *
     * @param commands The commands
     * @param environment The new environment
     * @param directory The working directory
     * @param useStreams Flag indicating if the stdout & stderr should be redirected
     */
    public CyProcess(@NotNull final String[] commands, final String[] environment,
                     final File directory, final boolean useStreams)
    {
        // Both arrays are cloned, so later changes to the caller's arrays do not change what run()
        // executes. A null environment stays null, so exec inherits this process's environment. A
        // null directory means the current working directory.
        mCommands = commands.clone();
        mEnvironment = environment == null ? null : environment.clone();
        mDirectory = directory;
        mUseStreams = useStreams;
    }

    /**
     * Runs the process without line handlers for the stdout & stderr streams.
     *
     * @exception IOException
     */
    public void run() throws IOException
    {
        run(null, null);
    }

    /**
     * Runs the process processing the stdout & stderr streams with given handlers.
     *
     * @param outHandler The handler for stdout stream
     * @param errHandler The handler for stderr stream
     *
     * @exception IOException
     */
    public void run(final ICyAction1<String> outHandler,
                    final ICyAction1<String> errHandler)
        throws IOException
    {
        // Each call starts a new process and replaces mProcess and the readers. isAlive and
        // waitFor require run() to have been called first.
        mProcess = Runtime.getRuntime().exec(mCommands, mEnvironment, mDirectory);

        // Each pipe is drained on its own thread, so the child cannot stall on a full stdout or
        // stderr pipe while the other one is being read. Without redirection the output is read
        // and dropped. Handlers run on these reader threads, not on the caller's thread.
        mOutReader = new Reader(mProcess.getInputStream(), mUseStreams ? mSbOut : null, mUseStreams ? outHandler : null);
        mErrReader = new Reader(mProcess.getErrorStream(), mUseStreams ? mSbErr : null, mUseStreams ? errHandler : null);
        mOutReader.start();
        mErrReader.start();
    }

    /**
     * Checks if the process is alive.
     *
     * @return {@code true} if alive
     */
    public boolean isAlive()
    {
        return mProcess.isAlive();
    }

    /**
     * Waits for termination of the process & buffering of stdout & stderr streams.
     *
     * @return Exit code
     *
     * @exception InterruptedException
     */
    public int waitFor() throws InterruptedException
    {
        // The readers are joined before waiting on the process, so both buffers hold all output
        // once this returns. A reader ends when the child closes its pipe.
        mOutReader.join();
        mErrReader.join();

        return mProcess.waitFor();
    }

    /**
     * Gets the exit code of this process or 1 if the process was not started.
     *
     * @return Exit code
     */
    public int getExitCode()
    {
        // Returns 1 before run(). While the process is still running, exitValue throws
        // IllegalThreadStateException.
        return mProcess == null ? 1 : mProcess.exitValue();
    }

    /**
     * Gets the stdout stream.
     *
     * @return stdout stream
     */
    public String getStdOut()
    {
        // The output is complete only after waitFor has returned; earlier calls may see partial
        // output.
        return mSbOut.toString();
    }

    /**
     * Gets the stderr stream.
     *
     * @return stderr stream
     */
    public String getStdErr()
    {
        return mSbErr.toString();
    }

    /**
     * Reader task that reads out of the process.
     */
    private static final class Reader extends Thread
    {
        /** Stream to read */
        private final InputStream mStream;
        /** Buffer for the whole stream, or null to drop it */
        private final StringBuffer mSb;
        /** Line handler */
        private final ICyAction1<String> mHandler;

        /**
         * Creates an instance of Reader.
         *
         * @param stream The stream to read
         * @param sb The buffer used to capture entire stream, or null to drop it
         * @param handler The line handler
         */
        public Reader(final InputStream stream, final StringBuffer sb,
                      final ICyAction1<String> handler)
        {
            mStream = stream;
            mSb = sb;
            mHandler = handler;
        }

        /**
         * Actual thread method.
         */
        @Override
        public void run()
        {
            try (final InputStreamReader isr =
                     new InputStreamReader(mStream, StandardCharsets.UTF_8);
                 final BufferedReader br = new BufferedReader(isr))
            {
                String line;
                // readLine strips line terminators, so NEW_LINE is appended after every line,
                // including a last line that had none. For example, "a\nb" is stored as "a"
                // NEW_LINE "b" NEW_LINE.
                while ((line = br.readLine()) != null)
                {
                    if (mSb != null)
                    {
                        mSb.append(line).append(CyEnvironment.NEW_LINE);
                    }
                    if (mHandler != null)
                    {
                        mHandler.run(line);
                    }
                }

                mStream.close();
            }
            catch (final IOException e)
            {
                // Reading stops silently when the stream fails
            }
        }
    }
}
