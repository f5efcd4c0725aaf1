/*
 * Downloads one URL at a time to a file on a background worker and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts. Each broadcast carries the request's own
 * extras plus the source URI. A start request passes the URI and a target path, which may be a
 * file or a directory. ACTION_CANCEL intents are handled by onStartCommand on the main thread
 * before they are queued. A cancel sets the shared cancelled flags on the service and on the
 * current DownloadProgressListener, which returns that flag from each progress callback, and a
 * Wi-Fi lock is held while a transfer runs.
 */
package com.bralefen.SynthSounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file download requests.
 * Progress, completion, cancellation and errors are reported through local broadcasts.
 */
public class FileDownloader extends IntentService {
    // Broadcast actions
    public static final String ACTION_CANCEL = "com.bralefen.SynthSounds.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.pinewoodsoft.SynthSounds.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.pinewoodsoft.SynthSounds.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.pinewoodsoft.SynthSounds.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.pinewoodsoft.SynthSounds.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.pinewoodsoft.SynthSounds.FileDownloader.broadcast.ERROR";
    // Broadcast extras or intent parameters
    public static final String EXTRA_FROM_URI = "com.pinewoodsoft.SynthSounds.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.pinewoodsoft.SynthSounds.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.pinewoodsoft.SynthSounds.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.pinewoodsoft.SynthSounds.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.pinewoodsoft.SynthSounds.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.pinewoodsoft.SynthSounds.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.pinewoodsoft.SynthSounds.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pinewoodsoft.SynthSounds.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.pinewoodsoft.SynthSounds.extra.OVERWRITE";
    /**
     * Obtained in onCreate and used for every broadcast, so only receivers in this app process see
     * them.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile; with timestamp it identifies the download that a cancel must match.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    private volatile long timestamp;
    /**
     * Replaced for each download, so onStartCommand and onDestroy can mark the transfer in
     * progress as cancelled.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service also ends a running transfer, because the next onProgress call
        // returns true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String broadcastFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long broadcastTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // a cancel request older than the current download is ignored
                boolean timestampsMatch = false;
                // A timestamp of 0 on either side counts as unknown and matches. Otherwise a
                // download stamped 1000 is cancelled by a request stamped 1000 or 1500, but not by
                // one stamped 900.
                if (broadcastTimestamp == 0 || timestamp == 0 || broadcastTimestamp >= timestamp) {
                    timestampsMatch = true;
                }
                // A cancel with no URI stops whatever is running, and an empty URI never matches;
                // any other URI must equal the current download's.
                if (broadcastFromUri == null || (broadcastFromUri.length() > 0 && broadcastFromUri.equals(fromUri) && timestampsMatch)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    stopSelf();
                }
            }
        }

        // The cancel intent is still queued here, and onHandleIntent later skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued copy is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Returns null after an I/O error, which downloadFile has already broadcast as ERROR.
        File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a download stopped by a cancel is never reported as
        // downloaded; this is the one CANCELLED broadcast, sent once the download has stopped.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null result means an error was already reported, so nothing more is sent.
        if (outputFile != null) {
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            // This is the resolved absolute path, which differs from the requested one when the
            // request named a directory.
            downloadedIntent.putExtra(EXTRA_TO_PATH, outputFile.getAbsolutePath());
            localBroadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // For a directory target, URLUtil guesses the file name from the URL alone, since no
        // content disposition or MIME type is passed.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // Thrown rather than broadcast; neither this method nor onHandleIntent catches it.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        final File destinationFile = file;

        // With overwrite off, an existing file counts as done: it is returned without any
        // transfer, and onHandleIntent reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        Context context = getApplicationContext();

        WifiManager.WifiLock wl = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).
                createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wl != null) {
                // The lock is not reference-counted, so the single release in the finally block
                // frees it.
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            final String filePath = destinationFile.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(BROADCAST_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                downloadingIntent.putExtras(originalIntent.getExtras());
            }
            downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadingIntent.putExtra(EXTRA_TO_PATH, filePath);
            localBroadcastManager.sendBroadcast(downloadingIntent);
            // Set up before the transfer starts, so a cancel arriving now still reaches it; it
            // gets a copy of the request intent for its PROGRESS extras.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            DownloadUtils.download(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return destinationFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            if (wl != null) {
                // Checked because acquire may have failed above.
                if (wl.isHeld()) {
                    wl.release();
                }
            }
        }

        // Reached only after an IOException.
        return null;
    }

    private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copies nothing from a request with no extras at all.
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives the total size and running byte counts from DownloadUtils.download and turns each
     * count into a PROGRESS broadcast. It also returns the cancel flag, which the service sets
     * from the main thread.
     */
    final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        DownloadProgressListener(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressStepBytes() {
            // Steps are 5% of the total, but never smaller than 2 MiB. A 100 MiB file gives 5 MiB
            // steps; a 10 MiB file gives 524288 bytes, so 2 MiB is used; before setTotalBytes the
            // total is 0, which also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS is sent, and returning true tells the caller a
            // cancel was requested.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progressIntent.putExtras(originalIntent.getExtras());
                }
                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }
    }
}
