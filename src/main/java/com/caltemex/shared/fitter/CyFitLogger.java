package com.caltemex.shared.fitter;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.functional.ICyFunc;

import java.time.LocalDateTime;

import javax.validation.constraints.NotNull;

/**
 * Wrapper that provides logging for CyFitter.
 */
public class CyFitLogger
    implements AutoCloseable
{
    /** Name of the variable used to control CyFitter tracing that will result in the log file described below */
    @CyConst
    /*package*/ static final String VAR_TRACE_LOGGING = CySharedResources.verbatim("CY_TRACE_FITTER");
    /** Name of the cyfitter log file */
    @CyConst
    /*package*/ static final String LOG_FILE_NAME = CySharedResources.verbatim("cyfitter.log");

    /**
     * Internal logger
     */
    private final ICyLogger mFitLog;

    /**
     * Creates an instance of CyFitLogger setting for the internal log file to be deleted on close or not.
     *
     * @param deleteOnClose Whether fitter log file should be deleted when the instance of CyFitLogger is closed
     */
    public CyFitLogger(final boolean deleteOnClose)
    {
        // The trace variable name and the log file name are passed to ICyLogger.create.
        // deleteOnClose decides whether close() removes the file.
        mFitLog = ICyLogger.create(LOG_FILE_NAME, VAR_TRACE_LOGGING, deleteOnClose);
    }

    /**
     * Logs the start time of the CyFitter logic.
     */
    public void logStart()
    {
        // The start and end of a whole run go to both the default logger and the fitter log; phase
        // messages go only to the fitter log.
        final ICyLogger logger = ICyLogger.getDefaultInstance();
        final String startTime = ICyLogger.DEFAULT_TIMESTAMP_FORMAT.format(LocalDateTime.now());
        final String msg = String.format(CySharedResources.verbatim("Fitter run started at %1$s"), startTime);

        logger.log(ICyLogger.Level.INFO,
                   msg);
        mFitLog.log(ICyLogger.Level.INFO, msg);
    }

    /**
     * Logs the end time of the CyFitter logic.
     */
    public void logEnd(@NotNull final CyErr result)
    {
        final String endTime = ICyLogger.DEFAULT_TIMESTAMP_FORMAT.format(LocalDateTime.now());
        // On failure the CyErr message is appended after the timestamp.
        final String msg = result.isOk() ?
            String.format(CySharedResources.verbatim("Fitter run succeeded at %1$s"), endTime) :
            String.format(CySharedResources.verbatim("Fitter run failed at %1$s. %2$s"), endTime, result.getMessage());

        final ICyLogger logger = ICyLogger.getDefaultInstance();
        logger.log(ICyLogger.Level.INFO,
                   msg,
                   endTime);
        mFitLog.log(ICyLogger.Level.INFO, msg, endTime);
    }

    /**
     * Logs given message using given level.
     *
     * @param level Message level
     * @param msg Message to log
     */
    public void log(final ICyLogger.Level level,
                    final String msg)
    {
        mFitLog.log(level, msg);
    }

    /**
     * Logs start time, the function, end time and CyErr if one was returned.
     *
     * @param phase Phase name
     * @param func Function to run
     *
     * @return Whatever the given function returns
     */
    public <T> CyRsltOrErr<T> logPhase(@NotNull final String phase,
                                       @NotNull final ICyFunc<CyRsltOrErr<T>> func)
    {
        // If func throws, no end entry is written and the exception propagates to the caller.
        logPhaseStart(phase);
        final CyRsltOrErr<T> rslt = func.run();
        logPhaseEnd(phase, rslt.getError());

        return rslt;
    }

    /**
     * Logs the start of the named phase.
     * @param phase The phase being logged
     */
    public void logPhaseStart(@NotNull final String phase)
    {
        final String startTime = ICyLogger.DEFAULT_TIMESTAMP_FORMAT.format(LocalDateTime.now());
        final String msg = String.format(CySharedResources.verbatim("Fitter phase %1$s started at %2$s"), phase, startTime);
        mFitLog.log(ICyLogger.Level.INFO, msg);
    }

    /**
     * Logs the end of a phase.
     * @param phase The phase being logged
     */
    public void logPhaseEnd(@NotNull final String phase, @NotNull final CyErr err)
    {
        final String endTime = ICyLogger.DEFAULT_TIMESTAMP_FORMAT.format(LocalDateTime.now());
        final String msg = err.isOk() ?
            String.format(CySharedResources.verbatim("Fitter phase %1$s succeeded at %2$s"), phase, endTime) :
            String.format(CySharedResources.verbatim("Fitter phase %1$s failed at %2$s. %3$s"), phase, endTime, err.getMessage());
        // Failed phases are also logged at INFO level, not at a higher level.
        mFitLog.log(ICyLogger.Level.INFO, msg, endTime);
    }
    
    /**
     * Disposes internal logger.
     */
    @Override
    public void close()
    {
        // Must be called to release the fitter log; using try-with-resources does this
        // automatically.
        mFitLog.close();
    }
}
