/*
 * Downloads one file per queued request on the service's worker thread and reports each stage
 * through local broadcasts. onStartCommand runs on the main thread before queueing, so a cancel
 * request can reach a download that is already running. It does this by setting the volatile
 * cancelled flags on the service and on the current ProgressListener. onHandleIntent reads the
 * request extras, stores the URI and timestamp that cancel requests are matched against, and calls
 * downloadFile. It then broadcasts CANCELLED, or DOWNLOADED when a file came back. Every broadcast
 * copies the request's extras and then adds its own, so receivers can tie it to their request.
 */
package com.cyrevik.ahmed_alajmi;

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
 * An {@link IntentService} that downloads a file and reports its progress
 * through local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * Actions of the outgoing broadcasts; all are sent with CATEGORY_DEFAULT and carry
     * EXTRA_FROM_URI.
     */
    private static final String BROADCAST_CANCELLED = "com.cyrevik.ahmed_alajmi.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADED = "com.cyrevik.ahmed_alajmi.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.cyrevik.ahmed_alajmi.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ERROR = "com.cyrevik.ahmed_alajmi.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "com.cyrevik.ahmed_alajmi.FileDownloader.broadcast.PROGRESS";
    /**
     * A request with this action is acted on in onStartCommand; its queued copy is dropped in
     * onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.cyrevik.ahmed_alajmi.FileDownloader.action.CANCEL";
    private static final String EXTRA_ACCEPT_HEADER = "com.cyrevik.ahmed_alajmi.extra.ACCEPT_HEADER";
    private static final String EXTRA_ERROR_MESSAGE = "com.cyrevik.ahmed_alajmi.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.cyrevik.ahmed_alajmi.extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = "com.cyrevik.ahmed_alajmi.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.cyrevik.ahmed_alajmi.extra.PROGRESS_BYTES";
    private static final String EXTRA_TIMESTAMP = "com.cyrevik.ahmed_alajmi.extra.TIMESTAMP";
    private static final String EXTRA_TOTAL_BYTES = "com.cyrevik.ahmed_alajmi.extra.TOTAL_BYTES";
    private static final String EXTRA_TO_PATH = "com.cyrevik.ahmed_alajmi.extra.TO_PATH";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cyrevik.ahmed_alajmi.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Written on the main thread by cancel requests and onDestroy, and read on the worker after
     * the download; volatile so each thread sees the other's writes.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the current request, set on the worker and read by onStartCommand to
     * decide whether a cancel request matches.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download; cancel paths set its flag, and its onProgress returns that flag
     * to the downloader.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file on success or when an existing file is kept. Returns null for
     * missing arguments, or after an IOException once an error broadcast has gone out. It needs
     * localBroadcastManager from onCreate.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent request) {
        if ((fromUri == null) || (toPath == null)) {
            return null;
        }

        // Check if a file at the destination location already exists.
        File toFile = new File(toPath);
        // A directory destination gets a file name guessed from fromUri. A null guess throws before
        // the try block, so it leaves without an error broadcast.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, filename);
        }
        // With overwrite false, an existing file counts as a success: nothing is fetched, and the
        // caller still broadcasts DOWNLOADED for it.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // Keep the Wi-Fi radio awake while downloading.
        WifiManager wifiManager =
                (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock no
                // matter how it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Download anyway without holding the lock.
                    e.printStackTrace();
                }
            }

            // Broadcast downloading started.
            Intent miscIntent = new Intent();
            miscIntent.setAction(BROADCAST_DOWNLOADING);
            miscIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (request != null) {
                // The request's extras go in first, so the URI and absolute path written next
                // replace any same-named copies.
                miscIntent.putExtras(request.getExtras());
            }
            miscIntent.putExtra(EXTRA_FROM_URI, fromUri);
            miscIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
            localBroadcastManager.sendBroadcast(miscIntent);

            // Copies the request so progress broadcasts carry the same extras; the field lets
            // onStartCommand and onDestroy reach this listener.
            progressListener = new ProgressListener(fromUri, new Intent(request));

            // Do the download.
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

            // Reached also when the download stopped for a cancel, so onHandleIntent checks
            // cancelled before treating a non-null result as success.
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();

            // After the error broadcast the null return keeps DOWNLOADED from being sent; a cancel
            // set meanwhile still adds a CANCELLED broadcast.
            sendErrorBroadcast(fromUri, e.getMessage(), request);
            return null;
        } finally {
            // isHeld guards the case where acquire threw and the lock was never taken.
            if ((wifiLock != null) && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    private void sendCancelledBroadcast(String fromUri, Intent request) {
        // Broadcast cancelled event.
        Intent miscIntent = new Intent();
        miscIntent.setAction(BROADCAST_CANCELLED);
        miscIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            miscIntent.putExtras(request.getExtras());
        }
        miscIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(miscIntent);
    }

    private void sendErrorBroadcast(String fromUri, String message, Intent request) {
        // Broadcast error event.
        Intent miscIntent = new Intent();
        miscIntent.setAction(BROADCAST_ERROR);
        miscIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            miscIntent.putExtras(request.getExtras());
        }
        miscIntent.putExtra(EXTRA_FROM_URI, fromUri);
        miscIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(miscIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled; every broadcast path uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(FileDownloader.this);
    }

    @Override
    public void onDestroy() {
        // Flags any running download as cancelled, so its loop and the check in onHandleIntent see
        // it.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were already handled in onStartCommand; their queued copy has nothing to
        // do.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which the cancel check treats as matching any time.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((fromUri == null) || (toPath == null)) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Do the download.
        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // If cancelled, send cancelled broadcast.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        }

        // Broadcast downloaded event if download succeeded.
        if (toFile != null) {
            // The path sent is the resolved file, including a name guessed for a directory
            // destination.
            Intent miscIntent = new Intent();
            miscIntent.setAction(BROADCAST_DOWNLOADED);
            miscIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                miscIntent.putExtras(intent.getExtras());
            }
            miscIntent.putExtra(EXTRA_FROM_URI, fromUri);
            miscIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
            localBroadcastManager.sendBroadcast(miscIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if there is a request to cancel this service.
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // If both timestamps are available, a request older than the current download doesn't cancel it.
                boolean timestampsOk = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);
                // A cancel without a URI stops whatever is running, and an empty URI stops
                // nothing; otherwise both the URI and the timestamp must match. For example, a
                // request stamped 100 leaves a download stamped 200 running, while stamp 0 on
                // either side lets it match.
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && timestampsOk)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the URI of the running download, not the one in the cancel request.
                    sendCancelledBroadcast(this.fromUri, intent);
                    // Ending the service also runs onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }

        // Every intent, a cancel request included, is still passed on and queued, so the service
        // stops once its queue is done; onHandleIntent skips a cancel request.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends one PROGRESS broadcast per progress call and returns the cancel flag as the signal to
     * stop.
     */
    private final class ProgressListener implements Downloader.DownloadListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent request;
        /**
         * Zero until setTotalBytes is called, which puts the buffer size at its floor.
         */
        private long totalBytes;

        ProgressListener(String fromUri, Intent request) {
            this.fromUri = fromUri;
            this.request = request;
        }

        /**
         * Worked numbers: a total of 104,857,600 bytes gives 5,242,880, above the floor; a total
         * of 10,485,760 gives 524,288, so the floor of 2,097,152 is used.
         */
        @Override
        public final int getBufferSize() {
            // Make buffer size 5% of total size. At least 2MB.
            return Math.max((int) (0.05 * totalBytes), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long progress) {
            // No broadcast is sent once cancelled, so receivers get no progress after a cancel.
            if (!cancelled) {
                // Broadcast progress.
                Intent miscIntent = new Intent();
                miscIntent.setAction(BROADCAST_PROGRESS);
                miscIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (request != null) {
                    miscIntent.putExtras(request.getExtras());
                }
                miscIntent.putExtra(EXTRA_FROM_URI, fromUri);
                miscIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                miscIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.localBroadcastManager.sendBroadcast(miscIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }
}
