package com.syderio.aldkerapp;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling file downloads. The download is initiated
 * with an intent and the work is performed on a single background thread. The download's
 * progress and result are reported using local broadcasts.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.syderio.aldkerapp.FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADING = "com.syderio.aldkerapp.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.syderio.aldkerapp.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED = "com.syderio.aldkerapp.FileDownloader.broadcast.CANCELLED";
    static final String ACTION_PROGRESS = "com.syderio.aldkerapp.FileDownloader.broadcast.PROGRESS";
    static final String ACTION_ERROR = "com.syderio.aldkerapp.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.syderio.aldkerapp.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.syderio.aldkerapp.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.syderio.aldkerapp.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.syderio.aldkerapp" +
            ".extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.syderio.aldkerapp.extra.OVERWRITE";
    static final String EXTRA_PROGRESS_BYTES = "com.syderio.aldkerapp.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.syderio.aldkerapp.extra.TOTAL_BYTES";
    private static final String EXTRA_TIMESTAMP = "com.syderio.aldkerapp.extra.TIMESTAMP";

    /** Progress listener of the download currently in progress */
    volatile DownloadProgressListener progressListener;
    static final String EXTRA_ERROR_MESSAGE = "com.syderio.aldkerapp.extra.ERROR_MESSAGE";
    /** The LocalBroadcastManager of this service */
    LocalBroadcastManager localBroadcastManager;
    /** State variables */
    private volatile String fromUri;
    /**
     * Zero means no timestamp was sent, which turns off the age check on cancel requests.
     */
    private volatile long timestamp;

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile. It is only ever set to true, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file from fromUri to toPath (if it isn't already there).
     *
     * @param fromUri              Uri of the file to download
     * @param toPath               the path to download the file to - either a filepath or a directory
     * @param acceptHeader         the "accept" request header field value
     * @param unacceptableMimeTypes a {@link Collection} of unacceptable mime types
     * @param overwrite            whether to overwrite the the file if it exists at path "toPath"
     * @param originalIntent       the intent that started the download; its extras are added to
     *                             the broadcasts
     * @return the {@link File} that was (or had been previously) downloaded, or null if the
     * download failed (an error broadcast is sent in that case)
     * @throws IllegalArgumentException if toPath is a directory and a file name cannot be determined
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File downloadedFile = null;
        if (fromUri == null || toPath == null) {
            return null;
        }

        File destinationFile = new File(toPath);
        // if toPath is a directory, we'll try to guess the file's name from the Uri
        if (destinationFile.isDirectory()) {

            // determine the destination file's name
            String fileName = URLUtil.guessFileName(fromUri, null, null);

            if (fileName == null) {
                // a name cannot be determined
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }

            // override destinationFile with a new file instance that uses the toPath as the parent
            // and the fileName as the name
            destinationFile = new File(destinationFile, fileName);
        }

        // if the file already exists and we're not allowed to overwrite it, just return it
        if (!overwrite && destinationFile.exists()) {
            // An existing file is returned without a DOWNLOADING broadcast, and onHandleIntent
            // still reports it as DOWNLOADED.
            return destinationFile;
        }

        //noinspection ConstantConditions
        final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            // if we have a wifiLock, try to acquire it
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // If the lock cannot be taken, the download still goes ahead without it.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // since we are within our own process, I am using the local broadcast manager
            String absoluteFilePath = destinationFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(ACTION_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //also add original intent's extras
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            // These are put after the starting intent's extras so they replace any keys of the
            // same name copied from it.
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, absoluteFilePath);
            localBroadcastManager.sendBroadcast(intent);
            // download the file
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            FileTransfer.transfer(fromUri, destinationFile, acceptHeader,
                    unacceptableMimeTypes, progressListener);
            downloadedFile = destinationFile;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // The lock may not be held if acquire failed, so release is guarded.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
        return downloadedFile;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //also add original intent's extras
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent){
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //also add original intent's extras
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initialize the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The service flag turns the final broadcast into CANCELLED. The listener flag stops
        // progress broadcasts and is returned from onProgress.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * If it isn't already there, downloads the file at {@value EXTRA_FROM_URI} to
     * {@value EXTRA_TO_PATH}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was acted on in onStartCommand; queued here, it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // make sure the parameters are valid
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader,
                unacceptableMimeTypes, overwrite, intent);

        // if we've been cancelled, broadcast the cancellation and return
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (downloadedFile != null) {
            // broadcast success
            // since we are staying within our own app, I am using the local broadcast manager
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(ACTION_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            //also add original intent's extras
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
            localBroadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                // If the Uri matches the Uri currently being downloaded, we will cancel it.
                // If the Uri is null, then we will cancel ANY request that is currently being processed.
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);

                // if a timestamp was provided, we will only continue with the cancellation if
                // the timestamp is not older than the timestamp of the current download
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // The request is ignored only when both timestamps are non-zero and it is older.
                // With a current timestamp of 2000, a request of 1500 is skipped, while 0 or 2500
                // proceeds.
                boolean notOlder = !(cancelTimestamp != 0 && timestamp != 0 &&
                        cancelTimestamp < timestamp);

                // if a Uri was provided, we will ignore the request if the Uri currently being downloaded does not match
                boolean toCancel = cancelUri == null || (cancelUri.length() > 0 &&
                        cancelUri.equals(fromUri) && notOlder);

                // if we have determined "toCancel" the currently processed download, cancel it
                if (toCancel) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // Listeners may get CANCELLED twice: here, and again from onHandleIntent when
                    // the running download returns.
                    broadcastCancelled(fromUri, intent);
                    // Stopping the service drops intents still queued behind the current one.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Class that deals with the progress of the download done using {@link FileTransfer}.
     */
    final class DownloadProgressListener implements FileTransfer.TransferCallback {

        /**
         * Separate from the service's flag. It is set on the main thread by onStartCommand and
         * onDestroy and read by onProgress.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        /** An {@link Intent} including the original one used to start {@link FileDownloader} */
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // progress is reported every 5% of the total size, but at most every 2 MB
        @Override
        public final int getProgressInterval() {
            // Math.max makes 2 MB the smallest step. A 100 MB total gives 5 MB, 10 MB gives 2 MB,
            // and a total still at 0 also gives 2 MB.
            return Math.max((int) (0.05 * totalBytes), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(ACTION_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                //also add original intent's extras
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            // Returns the cancelled flag to FileTransfer whether or not a broadcast was sent.
            return cancelled;
        }

        @Override
        public final void onTotalBytes(long contentLength) {
            // Until this is called, totalBytes is 0, and progress broadcasts report 0 as the
            // total.
            totalBytes = contentLength;
        }
    }
}
