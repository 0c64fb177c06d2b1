package com.caltemex.shared.network;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CySharedResources;

import java.net.URI;
import java.nio.file.Path;

/**
 * Represents the result of a download operation attempt.
 */
@CyImmutable
public class CyWebResult {
    @CyConst
    public final URI Source;

    @CyConst
    public final CyErr Status;

    @CyConst
    public final Path Target;

    @CyConst
    public final boolean WasLocal;


    /**Constructor.
     * @param source The URI requested.
     * @param status The result of the downloading.
     * @param wasLocal Indicates if the source had the `file` scheme.
     * @param target The location of the local file. May be null.
     */
    public CyWebResult(URI source, CyErr status, Path target, boolean wasLocal) {
        // Target is null whenever Status is an error. When WasLocal is true, Target is the
        // caller's own file, which the client never deletes. Otherwise it lies in the client's
        // temp directory and is removed on close.
        Source = source;
        Status = status;
        Target = target;
        WasLocal = wasLocal;
    }

    @Override
    public String toString() {
        return String.format(
                CySharedResources.verbatim("'%1$s' => '%2$s' [%3$s]"),
                Source,
                Target,
                Status.toString()
        );
    }
}
