package com.caltemex.shared.events;

import com.caltemex.shared.CyEnvironment;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.functional.ICyAction1;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.validation.constraints.NotNull;

/**
 * Wrapper for process execution.
 */
public class CyProcess2
    extends Thread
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
    /** List of registered listeners */
    private final ArrayList<ICyProcessListener> mListeners =
        new ArrayList<>();
    /** Flag indicating if the run method was called */
    private boolean mExecCalled;

    /**
     * Create new CyProcess2.
     *
     * @param commands The commands
     * @param environment The new environment
     * @param directory The working directory
     */
    public CyProcess2(@NotNull final String[] commands, final String[] environment,
                      final File directory)
    {
        this(commands, environment, directory, true);
    }

    /**
     * Create new CyProcess2.
     *
     * @param commands The commands
     * @param environment The new environment
     * @param directory The working directory
     * @param useStreams Flag indicating if the stdout & stderr should be redirected
     */
    public CyProcess2(@NotNull final String[] commands, final String[] environment,
                      final File directory, final boolean useStreams)
    {
        // Both arrays are cloned, so later changes by the caller do not affect the executed
        // command. A null environment inherits this process's environment.
        mCommands = commands.clone();
        mEnvironment = environment == null ? null : environment.clone();
        mDirectory = directory;
        mUseStreams = useStreams;

        // One INFO header is logged, then one tab-indented INFO line for each command.
        ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO,
                   CySharedResources.verbatim("Creating process wrapper with the following commands:"));
        for (final String command : mCommands)
        {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, CySharedResources.verbatim("\t%1$s"), command);
        }
    }

    /**
     * Runs the process without line handlers for the stdout & stderr streams.
     */
    @Override
    public void run()
    {
        // This is reached through start(), so the process is executed and awaited on this thread.
        // An IOException from exec is only logged as a warning; mExecCalled then stays false and
        // no listener is notified.
        try
        {
            run(null, null);
        }
        catch (final IOException ex)
        {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.WARNING, ex.getLocalizedMessage());
        }
    }

    /**
     * Runs the process processing the stdout & stderr streams with given handlers.
     *
     * @param outHandler The handler for stdout stream
     * @param errHandler The handler for stderr stream
     *
     * @throws IOException
     */
    public void run(final ICyAction1<String> outHandler,
                    final ICyAction1<String> errHandler)
        throws IOException
    {
        mProcess = Runtime.getRuntime().exec(mCommands, mEnvironment, mDirectory);

        // Without redirection the output is still read, and dropped, so a child that writes more
        // than a pipe holds does not block.
        mOutReader = new Reader(mProcess.getInputStream(), mUseStreams ? mSbOut : null, mUseStreams ? outHandler : null);
        mErrReader = new Reader(mProcess.getErrorStream(), mUseStreams ? mSbErr : null, mUseStreams ? errHandler : null);
        mOutReader.start();
        mErrReader.start();

        try
        {
            // This is set only after exec succeeded and the readers started, so isProcessStarted
            // is true only once a process exists.
            mExecCalled = true;
            // The readers are joined first, as in CyProcess.waitFor, so the out and err buffers
            // hold all output when the listeners run.
            mOutReader.join();
            mErrReader.join();
            mProcess.waitFor();
        }
        catch (final InterruptedException ex)
        {
            // The wait was cut short and the child may still run, so the listeners are not told
            // that it finished; the interrupt status is kept for the caller.
            Thread.currentThread().interrupt();
            return;
        }

        // Listeners are called on this thread in registration order. A listener that adds or
        // removes listeners inside processFinished makes this ArrayList iteration throw
        // ConcurrentModificationException.
        for (final ICyProcessListener listener : mListeners)
        {
            listener.processFinished(this);
        }
    }

    /**
     * Checks if the process is alive.
     *
     * @return {@code true} if alive
     */
    public boolean isProcessAlive()
    {
        // Requires a started process; mProcess is null until exec has run.
        return mProcess.isAlive();
    }

    /** Check if the process was started */
    public boolean isProcessStarted()
    {
        return mExecCalled;
    }

    /**
     * Gets the exit code of this process.
     *
     * @return Exit code
     */
    public int getExitCode()
    {
        // Requires a started process that has exited. While the process is still running,
        // exitValue throws IllegalThreadStateException.
        return mProcess.exitValue();
    }

    /**
     * Gets the stdout stream.
     *
     * @return stdout stream
     */
    public String getStdOut()
    {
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
     * Adds process listener.
     *
     * @param listener Listener to add
     */
    public void addProcessListener(final ICyProcessListener listener)
    {
        // The same listener may be added twice and is then notified twice. A remove drops only one
        // occurrence.
        mListeners.add(listener);
    }

    /**
     * Removes process listener.
     *
     * @param listener Listener to remove
     */
    public void removeProcessListener(final ICyProcessListener listener)
    {
        mListeners.remove(listener);
    }

    /**
     * Reader task that reads out of the process.
     */
    private static final class Reader
        extends Thread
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
                // readLine strips terminators, so NEW_LINE follows every stored line, including an
                // unterminated last one.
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
