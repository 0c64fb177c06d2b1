/*
 * Fetches a set of URIs as an asynchronous task, putting each remote file in a temporary
 * directory. The constructor copies the sources into a thread-safe queue and creates that
 * directory. Several CyWebClientDownload runnables, made through createActivity, drain the same
 * queue: file URIs resolve to existing local paths, other URIs are downloaded, and each outcome
 * goes into a shared result queue. taskDone folds the failed results into one CyErr. taskClosed
 * deletes the downloaded files and the directory, so results should be read before closing.
 */
package com.caltemex.shared.network;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyEnvironment;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.events.CyAsyncTask;
import com.caltemex.shared.utils.CyPathUtils;
import com.caltemex.shared.utils.CyStreamUtils;
import com.caltemex.shared.utils.CyStringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.validation.constraints.NotNull;

public class CyWebClient
        extends CyAsyncTask
    {
        /**
         * Passed to the base task constructor together with the activity name and auto-close flag.
         */
        @CyConst
        static final int WAIT_MS = 100;
        /**
         * Number of download runnables requested from the base task; they share one queue, so
         * adding more only changes how many URIs are fetched at once.
         */
        @CyConst
        private static final int CONCURRENT_DOWNLOADS = 3;
        /**
         * A URL path ending in this separator names no file, so getTargetPath gives it a generated
         * temp file name instead.
         */
        @CyConst
        private static final String ROOT = CySharedResources.verbatim("/");
        /**
         * Shared by every download runnable; each remove() hands one URI to exactly one runnable,
         * and an empty queue ends that runnable.
         */
        private final ConcurrentLinkedQueue<URI>        mSources;
        /**
         * Gets one entry per URI that a runnable processed without being interrupted; read by
         * taskDone, taskClosed and both getters.
         */
        private final ConcurrentLinkedQueue<CyWebResult> mResults;
        /**
         * Holds every downloaded file, each in its own subfolder; the whole tree is removed in
         * taskClosed.
         */
        private final Path mTempDir;

        //region constructors

        /**
         * Constructor.
         * @param activityName The name to use for the download task.
         * @param sources The files to download.
         * @param autoCloseWhenDone Set to `true` if the task should be closed when downloading completes.
         */
        public CyWebClient(@NotNull String activityName, @NotNull Collection<URI> sources, boolean autoCloseWhenDone) throws IOException {
            super(activityName, WAIT_MS, autoCloseWhenDone);
            // Copying the collection means later changes by the caller do not affect the work; a
            // null element makes this constructor throw NullPointerException.
            mSources = new ConcurrentLinkedQueue<>(sources);
            mResults = new ConcurrentLinkedQueue<>();
            // Failure to create the directory propagates as IOException, so no client exists
            // without its download folder.
            mTempDir = Files.createTempDirectory(CySharedResources.verbatim("mtb-dnl"));
            // The queue's identity hash is logged here and again by each runnable, so the logs
            // show whether all threads drain the same queue.
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, String.format(
                    CySharedResources.verbatim("%1$s CREATED (size=%2$s thread='%3$s [id=%4$s]' queueReference=%5$s contents=%6$s)"),
                    CyWebClient.class.getSimpleName(),
                    mSources.size(),
                    Thread.currentThread().getName(),
                    Thread.currentThread().getId(),
                    System.identityHashCode(mSources),
                    mSources
                ));
        }
        //endregion constructors

        //region properties

        /**
         * Gets the results of downloading files.
         * Blocks until downloading is complete.
         * @return Enumerates the files requested, and any errors incurred trying to find or download them.
         */
        public Iterable<CyWebResult> getResults() throws InterruptedException {
            // Blocks until the task finishes; an interrupt while waiting propagates and no results
            // are returned.
            waitForTask();
            // Returns the live queue rather than a copy; entries are only valid until taskClosed
            // deletes their files.
            return mResults;
        }

        public Iterable<CyWebResult> getResultsNoWait() {
            // May return a partial set while downloads are running; iterating a
            // ConcurrentLinkedQueue is weakly consistent and does not throw
            // ConcurrentModificationException.
            return mResults;
        }
        //endregion properties

        //region overrides
        @Override
        protected Runnable createActivity(ICyAsyncTaskHeartbeat heartbeat) {
            // Each call makes a new runnable that works on the outer client's shared queues,
            // reporting progress and checking for cancellation through the heartbeat.
            return new CyWebClientDownload(heartbeat);
        }

        @Override
        protected int getTaskActivityCount() {
            return CONCURRENT_DOWNLOADS;
        }

        @Override
        protected int taskPrepareForStart() {
            // Each runnable reports one completed work unit per processed URI, so this total
            // matches the units reported once every source is handled.
            return mSources.size();
        }

        @Override
        protected CyErr taskDone(boolean cancelled) {
            // A cancelled task returns a single cancellation message and ignores the results.
            // Otherwise, two failures give a header line followed by two tab-indented messages,
            // and no failures give OK.
            CyErr status = CyErr.OK;
            if (!cancelled) {
                boolean seenAnyErrors = false;
                StringBuilder sb = new StringBuilder();
                for (CyWebResult result : mResults) {
                    if (result.Status.isNotOk()) {
                        // The header is written only before the first error, so it appears once
                        // however many downloads fail.
                        if (!seenAnyErrors) {
                            sb.append(CySharedResources.translate("Errors downloading files:"));
                            sb.append(CyEnvironment.NEW_LINE);
                        }
                        sb.append('\t');
                        sb.append(result.Status.getMessage());
                        sb.append(CyEnvironment.NEW_LINE);

                        seenAnyErrors = true;
                    }
                }
                if (seenAnyErrors) {
                    status = new CyErr(sb.toString());
                }
            } else {
                status = new CyErr(CySharedResources.translate("downloads cancelled"));
            }
            return status;
        }

        @Override
        protected void taskClosed() {
            for (CyWebResult result : mResults) {
                // Only files this client downloaded are deleted; local results point at the
                // caller's own files, and failed downloads have a null target.
                if (!result.WasLocal && result.Target != null) {
                    try {
                        Files.deleteIfExists(result.Target);
                    } catch (IOException ignored) {
                    }
                }
            }

            // Removing the folder also removes the per-file subfolders that getTargetPath created
            // and that tryDeleteTempFile leaves behind.
            CyPathUtils.deleteFolder(mTempDir.toFile());
        }
        //endregion overrides

        //region helpers
        static Path getTargetPath(Path tempDir, URI source) throws IOException {
            // For example, a source whose path is "/a/report.pdf" gives "report.pdf" inside a new
            // subfolder of tempDir, while an empty path or one like "/dir/" gets a generated
            // "mtb-file…tmp" name.
            Path result;
            String urlPath = source.getPath();
            if (!CyStringUtils.isNullOrEmpty(urlPath) && !urlPath.endsWith(ROOT)) {
                // Each file keeps its name in a folder of its own, so two sources with the same
                // file name do not write the same file.
                result = Files.createTempDirectory(tempDir, CySharedResources.verbatim("mtb-file"))
                        .resolve(new File(urlPath).getName());
            }
            else {
                result = Files.createTempFile(
                        tempDir,
                        CySharedResources.verbatim("mtb-file"),
                        CySharedResources.verbatim(".tmp")
                );
            }
            return result;
        }

        /**
         * Exposes the temporary root to classes in the same package.
         */
        Path getDownloadDir() {
            return mTempDir;
        }
        //endregion helpers

        private class CyWebClientDownload
                implements Runnable {
            /**
             * Lets this runnable report finished URIs and interruptions and ask whether it should
             * stop.
             */
            private final ICyAsyncTaskHeartbeat mHeartbeat;
            public CyWebClientDownload(ICyAsyncTaskHeartbeat heartbeat) {
                mHeartbeat = heartbeat;
            }

            @Override
            public void run() {
                boolean cancelled;
                boolean stop = false;
                CyWebResult result;
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, String.format(
                        CySharedResources.verbatim("%1$s RUNNING (size=%2$s thread='%3$s [id=%4$s]' queueReference=%5$s contents=%6$s)"),
                        CyWebClient.class.getSimpleName(),
                        mSources.size(),
                        Thread.currentThread().getName(),
                        Thread.currentThread().getId(),
                        System.identityHashCode(mSources),
                        mSources
                ));
                // The loop ends when the queue is empty, when an interrupt occurs, or when the
                // heartbeat requests cancellation after an item. An item that is already being
                // fetched is not abandoned except through copyStream's cancellation check.
                while (!stop) {
                    try {
                        // remove() throws NoSuchElementException when the queue is empty, and that
                        // is the end signal. Checking the size first would race with the other
                        // runnables.
                        URI uri = mSources.remove();
                        ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, String.format(
                                CySharedResources.verbatim("%1$s DEQUEUE (file=%2$s thread='%3$s [id=%4$s]' queueReference=%5$s)"),
                                CyWebClient.class.getSimpleName(),
                                uri.toString(),
                                Thread.currentThread().getName(),
                                Thread.currentThread().getId(),
                                System.identityHashCode(mSources)
                        ));
                        // acquireFile records failures in the result's status rather than
                        // throwing, so only an interrupt skips adding the result and reporting the
                        // work unit.
                        result = acquireFile(uri);
                        mResults.add(result);
                        mHeartbeat.completedWorkUnits(1);
                    } catch (NoSuchElementException ex) {
                        ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, String.format(
                                CySharedResources.verbatim("%1$s EMPTY (thread='%2$s [id=%3$s]' queueReference=%4$s)"),
                                CyWebClient.class.getSimpleName(),
                                Thread.currentThread().getName(),
                                Thread.currentThread().getId(),
                                System.identityHashCode(mSources)
                        ));
                        stop = true;
                    }catch (InterruptedException ex) {
                        ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, String.format(
                                CySharedResources.verbatim("%1$s INTERRUPTED (thread='%2$s [id=%3$s]' queueReference=%4$s)"),
                                CyWebClient.class.getSimpleName(),
                                Thread.currentThread().getName(),
                                Thread.currentThread().getId(),
                                System.identityHashCode(mSources)
                        ));
                        // Interruption is reported to the base task, and this runnable stops
                        // without taking more URIs.
                        mHeartbeat.activityInterrupted();
                        stop = true;
                    }
                    // Cancellation is polled after every pass, but it can only set stop to true,
                    // never clear a stop already decided by an empty queue or an interrupt.
                    cancelled = mHeartbeat.activitiesShouldCancel();
                    if (!stop) {
                        stop = cancelled;
                    }
                }
            }

            private CyWebResult acquireFile(URI source) throws InterruptedException {
                CyWebResult result;
                // A null path means no file system provider maps the URI, as for http URLs, so the
                // file must be fetched over the network.
                Path file = tryGetPath(source);

                ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, String.format(
                        CySharedResources.verbatim("%1$s DOWNLOADING : %2$s"),
                        CyWebClient.class.getSimpleName(),
                        source.toString()
                        ));

                // There are three outcomes: not mappable, so download; mapped and present, so use
                // it in place, marked local so it is never deleted; mapped but missing, so record
                // an error with no target.
                if (file == null) {
                    //File not known locally. Try accessing over web.
                    result = downloadFile(source);
                }
                else if (Files.exists(file) ) {
                    //File known locally
                    result = new CyWebResult(source, CyErr.OK, file, true);
                }
                else {
                    //File does not exist locally
                    result = new CyWebResult(
                            source,
                        new CyErr(String.format(
                            CySharedResources.translate("File '%1$s' does not exist"),
                            file.toString()
                        )),
                        null,
                        false
                    );
                }

                ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, String.format(
                        CySharedResources.verbatim("%1$s RESULT : %2$s"),
                        CyWebClient.class.getSimpleName(),
                        result.toString()
                ));

                return result;
            }

            /**
             * Any of the three exceptions Paths.get(URI) can throw for an unusable URI is turned
             * into a null result, which acquireFile treats as a network source.
             */
            private Path tryGetPath(URI source) {
                Path result = null;
                try {
                    result = Paths.get(source);
                } catch (IllegalArgumentException ignored) {
                    //Not a file
                }
                catch (FileSystemNotFoundException ignored) {
                    //No file system exists for this URI
                }
                catch (SecurityException ignored) {
                    // the caller does not have permission to access
                    // the provider to which the given URI is mapped
                }
                return result;
            }

            /**
             * Opens the connection, creates the target only after connecting succeeds, then
             * streams the content with copyStream, which can check the heartbeat for cancellation.
             * On an I/O failure the partial file is deleted and the target is null, so taskClosed
             * has nothing to clean up for it.
             */
            private CyWebResult downloadFile(URI source) throws InterruptedException {
                CyErr err = CyErr.OK;
                Path targetPath = null;

                try {
                    URL url = source.toURL();
                    URLConnection connection = url.openConnection();
                    // Caching is disabled so each download fetches the resource itself rather than
                    // a cached copy.
                    connection.setUseCaches(false);
                    connection.connect();
                    // If toURL, openConnection or connect throws, targetPath is still null, so no
                    // file is created and the cleanup below does nothing.
                    targetPath = CyWebClient.getTargetPath(mTempDir, source);
                    try (InputStream content = connection.getInputStream()) {
                        // Passing false truncates rather than appends, although the target is
                        // always a new path inside a fresh subfolder or a fresh temp file.
                        try (FileOutputStream target = new FileOutputStream(targetPath.toString(), false)) {
                            CyStreamUtils.copyStream(
                                    content,
                                    target,
                                    mHeartbeat::activitiesShouldCancel
                            );
                        }
                    }
                } catch (FileNotFoundException ex) {
                    // This catch must come before the IOException one because
                    // FileNotFoundException is a subclass; HttpURLConnection reports a missing
                    // resource, such as HTTP 404, this way from getInputStream.
                    err = new CyErr(String.format(
                            CySharedResources.translate("Error connecting to '%1$s'."),
                            source.toString()
                    ));
                    // Only the file is deleted; its subfolder stays until taskClosed removes the
                    // whole temporary tree.
                    tryDeleteTempFile(targetPath);
                    targetPath = null;
                } catch (IOException ex) {
                    // Other I/O failures keep the exception itself in the error, along with its
                    // localized message.
                    err = new CyErr(ex, ex.getLocalizedMessage());
                    tryDeleteTempFile(targetPath);
                    targetPath = null;
                }

                // Downloads are never marked local, so taskClosed deletes any target that was
                // kept.
                return new CyWebResult(source, err, targetPath, false);
            }

            /**
             * The path is null when the failure happened before getTargetPath ran; a failed delete
             * is ignored because taskClosed later removes the whole folder.
             */
            private void tryDeleteTempFile(Path tempFile) {
                if (tempFile != null) {
                    try {
                        Files.deleteIfExists(tempFile);
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
