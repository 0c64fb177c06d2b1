/*
 * Holds the outcome of one fit run: the error result, the notices it raised and the paths of files
 * it generated or updated, all exposed as final public fields.
 */
package com.caltemex.shared.fitter;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyNotice;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

import javax.validation.constraints.NotNull;

/**
 Stores CyFitter's Fit function result.
 */
@CyImmutable
public class CyFitterResult
{
    /**
     * Fit function result
     */
    @CyConst
    public final CyErr Result;

    /**
     * Fit function notices
     */
    @CyConst
    public final Collection<CyNotice> Notices;

    /**
     * Files generated or updated by CyFitter.
     */
    @CyConst
    public final Collection<Path> GeneratedFiles;

    /**
     * Null arguments are not checked here; a null collection makes the unmodifiable wrapper below
     * throw NullPointerException.
     */
    public CyFitterResult(@NotNull final CyErr result,
                          @NotNull final Collection<CyNotice> notices,
                          @NotNull final Collection<Path> generatedFiles)
    {
        Result = result;
        // The wrapper is a read-only view rather than a copy, so later changes the caller makes to
        // the passed collection still show through.
        Notices = Collections.unmodifiableCollection(notices);
        GeneratedFiles = Collections.unmodifiableCollection(generatedFiles);
    }
}
