/*
 * Downloads a URI to a local file on an IntentService worker thread and reports each stage through
 * app-local broadcasts. onHandleIntent reads the request extras, downloadFile resolves the target
 * file, holds a Wi-Fi lock and calls DownloadHelper.download with a fresh ProgressListener, and
 * the outcome is then broadcast. Cancel intents are acted on in onStartCommand on the main thread,
 * which sets the volatile cancelled flag and the current listener's own flag. The listener checks
 * these at each progress step and hands the flag back to DownloadHelper. Every broadcast echoes
 * the extras of the intent it answers.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate and used by every broadcast helper, so no broadcast can be sent before
     * onCreate runs.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * These three fields are written on the worker thread and read on the main thread in
     * onStartCommand, hence volatile.
     */
    private volatile String downloadUri;
    private volatile long requestTimestamp;
    private volatile boolean cancelled;
    /**
     * Listener of the latest download, replaced on each one; onStartCommand and onDestroy flag it
     * directly so a running download sees the cancel at its next progress step.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running on the worker thread learns of the shutdown at its next
        // progress callback.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.ixlelix.lagunikeardilaoffline.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.ixlelix.lagunikeardilaoffline.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.ixlelix.lagunikeardilaoffline.extra.TIMESTAMP", 0);
                // A zero on either side means the time is unknown and the cancel applies;
                // otherwise a cancel older than the request is ignored, e.g. request 1000 with
                // cancel 900 is ignored, cancel 1000 or 1200 applies.
                boolean timestampValid = timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp;
                // Because && binds tighter than ||, a cancel with no URI stops whatever is current
                // regardless of timestamp, while a non-empty URI must equal downloadUri and pass
                // the timestamp check.
                if (uri == null || uri.length() > 0 && uri.equals(downloadUri) && timestampValid) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // Reports the URI being cancelled, with the extras of the cancel intent rather
                    // than the request.
                    broadcastCancelled(downloadUri, intent);
                }
            }
        }

        // Every intent, cancel included, is still handed to super, and onHandleIntent ignores a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already handled in onStartCommand; here they only leave the queue.
        if ("com.ixlelix.lagunikeardilaoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel stops only the request it was meant for.
        cancelled = false;
        // Published to fields so later cancel intents can be matched against this request.
        downloadUri = intent.getStringExtra("com.ixlelix.lagunikeardilaoffline.extra.FROM_URI");
        requestTimestamp = intent.getLongExtra("com.ixlelix.lagunikeardilaoffline.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlelix.lagunikeardilaoffline.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlelix.lagunikeardilaoffline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlelix.lagunikeardilaoffline.extra.UNACCEPTABLE_MIME_TYPES");
        // An absent OVERWRITE extra means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.ixlelix.lagunikeardilaoffline.extra.OVERWRITE", true);

        if (downloadUri != null && toPath != null) {
            File file = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked before the file so a cancelled run reports CANCELLED even if a file came
            // back; a null file without cancel means downloadFile already sent ERROR.
            if (cancelled) {
                broadcastCancelled(downloadUri, intent);
            } else if (file != null) {
                broadcastDownloaded(downloadUri, file.getAbsolutePath(), intent);
            }
        } else {
            // Missing URI or path; the URI in the broadcast may itself be null.
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    // result will be null on error
    private File downloadFile(String downloadUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent) {
        File file = null;
        if (downloadUri != null && toPath != null) {
            file = new File(toPath);
            // A directory target gets a name guessed from the URI, e.g. a URI ending in /a.pdf
            // into directory /data/dl gives /data/dl/a.pdf.
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(downloadUri, null, null);
                if (filename == null) {
                    // Thrown before the try below, so the IOException handler does not catch it
                    // and it leaves onHandleIntent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }

            // Do not overwrite if overwrite=false and file already exists
            if (overwrite || !file.exists()) {
                WifiManager.WifiLock wifiLock = null;

                try {
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees it however
                        // often it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // The lock is optional: on UnsupportedOperationException the download
                            // goes ahead without it.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // continue without the lock
                            e.printStackTrace();
                        }
                    }

                    // Reassigned so DOWNLOADING reports the resolved path, including any guessed
                    // file name.
                    toPath = file.getAbsolutePath();
                    broadcastDownloading(downloadUri, toPath, intent);
                    // Each download gets a new listener with cancelled false and a copy of the
                    // request, so progress broadcasts carry the request's extras.
                    progressListener = new ProgressListener(downloadUri, new Intent(intent));
                    // Blocks the worker thread until the transfer ends; progress and cancel checks
                    // happen through the listener meanwhile.
                    DownloadHelper.download(downloadUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(downloadUri, e.getMessage(), intent);
                    file = null;
                } finally {
                    // Released in finally so the lock is freed after success, IOException or any
                    // other exception raised in the try.
                    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                }
            }
        }

        // Null only after an IOException or missing input; if overwrite is false and the file
        // exists, the existing file is returned without downloading and onHandleIntent reports it
        // as DOWNLOADED.
        return file;
    }

    /**
     * Bridges DownloadHelper callbacks to PROGRESS broadcasts and carries the cancel state into
     * the transfer.
     */
    private final class ProgressListener implements DownloadHelper.Callback {
        private long totalBytes;
        private String fromUri;
        private Intent intent;
        boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            super();
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getUpdateThreshold() {
            // Update every 5% or 2MB, whichever is larger
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long numBytes) {
            // A cancel that came before this listener was made is on the service's flag.
            cancelled |= FileDownloader.this.cancelled;
            if (!cancelled) {
                broadcastProgress(this.fromUri, numBytes, totalBytes, intent);
            }
            // The |= makes the cancel sticky; once set, no more PROGRESS broadcasts are sent and
            // the true result is returned to DownloadHelper.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long numBytes) {
            // Stays zero until DownloadHelper reports a size; both the threshold and the
            // TOTAL_BYTES extra read it.
            totalBytes = numBytes;
        }
    }

    /**
     * Each helper first copies all extras of the given intent, then sets its own, so FROM_URI and
     * TO_PATH hold the resolved values over any caller-supplied ones.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlelix.lagunikeardilaoffline.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlelix.lagunikeardilaoffline.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(String fromUri, long numBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlelix.lagunikeardilaoffline.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.PROGRESS_BYTES", numBytes);
        broadcastIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Called from onStartCommand with the cancel intent and from onHandleIntent with the request
     * intent, so the echoed extras depend on the caller.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlelix.lagunikeardilaoffline.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlelix.lagunikeardilaoffline.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FROM_URI", fromUri);
        // The message comes from an IOException or a string resource and may be null.
        broadcastIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
