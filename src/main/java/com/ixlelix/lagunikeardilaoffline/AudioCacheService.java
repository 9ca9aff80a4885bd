/*
 * Runs as an Android service that keeps one audio cache map in memory, starts downloads, deletes
 * downloaded files, and hands loading and saving of cache files to the FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services. Those services report back
 * through local broadcasts. Four inner receivers, registered in onCreate, turn those reports into
 * item status changes, pendingUrls and activeDownloads bookkeeping, and AudioCache.broadcast.*
 * messages for listeners. The fields loadingFile, savingFile and pendingLoadFile stop a second
 * load or save of the file already in flight, and the saver receiver starts any waiting load once
 * a save ends. When the counted downloads reach zero, the map is saved if it changed since the
 * last save, and the foreground notification is removed.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that manages audio downloads, the audio cache, and its
 * persistent storage. See AudioCache.
 */
public class AudioCacheService
        extends Service
        implements CacheListener {
    /**
     * Handles results from AudioCacheUpdater, which records downloads that belong to a cache file
     * other than the current one (see FileDownloaderReceiver). For SAVED, CANCELLED and ERROR
     * alike, pendingUrls and activeDownloads change only when the key is in pendingUrls here.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED fires the autoplay PendingIntent when one was requested. It broadcasts
            // DOWNLOADED whether or not the key was pending, and only a pending key also updates
            // the bookkeeping.
            if ("com.ixlelix.lagunikeardilaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(
                            "com.ixlelix.lagunikeardilaoffline.extra.PATH");
                    if (intent.getBooleanExtra(
                            "com.ixlelix.lagunikeardilaoffline.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra(
                                "com.ixlelix.lagunikeardilaoffline.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                // A cancelled PendingIntent is swallowed, so autoplay failing
                                // never stops the result from being broadcast and counted.
                                pi.send();
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Requiring membership in pendingUrls means a stray or repeated result for an
                    // unknown key cannot lower activeDownloads.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            // The set is dropped when it empties, so null means no pending URL;
                            // addPendingUrl creates it again on demand.
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key,
                                path);
                        // The count is clamped at zero and acts only on reaching it. Example: two
                        // started downloads give 2; the first result gives 1 and nothing else
                        // happens; the second gives 0, which saves the map if it changed and
                        // removes the notification.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            autoSaveCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(key,
                                path);
                    }
                }
            }
            else if ("com.ixlelix.lagunikeardilaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            autoSaveCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.ixlelix.lagunikeardilaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            autoSaveCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Loads flagged MERGE_AND_DELETE fold another file's map
     * into the current one. Plain loads matter only when they are for currentFileName or for the
     * load in flight (loadingFile).
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlelix.lagunikeardilaoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(
                            "com.ixlelix.lagunikeardilaoffline.extra.MERGE_AND_DELETE", false)) {
                        // The merge path broadcasts LOADED only when mergeAndDelete succeeded.
                        // Bumping lastChangeTime makes hasChanged true, so the merged result is
                        // written by the next autosave.
                        if (mergeAndDelete(AudioCacheService.this, filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName)) {
                        // With a map registered under the name, setCurrentFile attaches this
                        // service's listeners, calls merge on it with the current map, and makes
                        // it current. Without one, it creates an empty map and calls load again.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        // Marking the map changed right after loading means the next autoSaveCache
                        // writes it back even if nothing else changes.
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Clearing loadingFile lets a later load() of the same name start again,
                        // because load skips a name equal to loadingFile.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.ixlelix.lagunikeardilaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.FILENAME");
                // Only the load in flight is reported as cancelled. A result for any other name is
                // dropped.
                if (filename != null && filename.equals(loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.ixlelix.lagunikeardilaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.FILENAME");
                // A missing file during a merge load is recorded in preferences, so isNotFound
                // reports it later. Outside a merge, only the load in flight produces an error
                // broadcast.
                if (intent.getBooleanExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.this.markNotFound(
                            AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.ixlelix.lagunikeardilaoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.FILENAME");
                // Errors from merge loads are ignored entirely. Other errors count only for the
                // load in flight.
                if (!intent.getBooleanExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome counts only when it names savingFile. It then
     * clears savingFile and starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlelix.lagunikeardilaoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime advances only on success. After a cancel or error, hasChanged
                    // stays true and the next autoSaveCache tries again.
                    lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFile = "";
                    // The waiting load starts only after the save has ended, whether it succeeded,
                    // was cancelled or failed. pendingLoadFile is then cleared.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        AudioCacheService.this.load(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.ixlelix.lagunikeardilaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        AudioCacheService.this.load(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.ixlelix.lagunikeardilaoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        AudioCacheService.this.load(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. Events apply here when they are tagged with the current cache
     * file name or concern a URL the current map holds. A DOWNLOADED event tagged with another
     * cache file is also forwarded to AudioCacheUpdater. The action checks are separate ifs, but
     * each intent carries one action, so only one branch runs.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra(
                    "com.ixlelix.lagunikeardilaoffline.extra.AUDIO_CACHE_FILENAME");
            // startDownload tags each request with currentFileName, so this is true for downloads
            // started under the file that is current now.
            boolean inCurrentCache = file != null && file.equals(currentFileName);
            if ("com.ixlelix.lagunikeardilaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.FROM_URI");
                // DOWNLOADING adds the URL to pendingUrls without touching activeDownloads. Only
                // startDownload raises the count.
                if (url != null && url.length() > 0 && (inCurrentCache || cache.hasEntry(url))) {
                    String path = intent.getStringExtra(
                            "com.ixlelix.lagunikeardilaoffline.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(url);
                    AudioCacheService.this.broadcastDownloading(url, path);
                }
            }
            if ("com.ixlelix.lagunikeardilaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.FROM_URI");
                // A DOWNLOADED event without a URL returns here, before both the local update and
                // the forwarding below.
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (inCurrentCache || cache.hasEntry(url)) {
                    String path = intent.getStringExtra(
                            "com.ixlelix.lagunikeardilaoffline.extra.TO_PATH");
                    // The map records the file as present before its status changes, so status
                    // listeners see a consistent item.
                    cache.setDownloaded(url, true);
                    cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra(
                            "com.ixlelix.lagunikeardilaoffline.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra(
                                "com.ixlelix.lagunikeardilaoffline.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Pending status is read before the URL is removed from pendingUrls, because
                    // after removal isPending would always be false.
                    boolean wasPending = inCurrentCache || isPending(url);
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(url, path);
                    if (wasPending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            autoSaveCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                // This also runs when the URL matched the current map through hasEntry, so such a
                // download is recorded both here and in its own cache file.
                if (!inCurrentCache) {
                    // The download belongs to another cache file; let the updater record it there
                    String path = intent.getStringExtra("com.ixlelix.lagunikeardilaoffline.extra.TO_PATH");
                    if (file != null && file.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                        // SET_DOWNLOADED goes to AudioCacheUpdater, whose SAVED, CANCELLED or
                        // ERROR broadcast comes back to AudioCacheUpdaterReceiver.
                        Intent serviceIntent = new Intent(
                                "com.ixlelix.lagunikeardilaoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            // All the downloader's extras, autoplay ones included, are copied
                            // first. The puts below then set the file name, KEY and PATH the
                            // updater reads.
                            serviceIntent.putExtras(intent.getExtras());
                        }
                        serviceIntent.putExtra(
                                "com.ixlelix.lagunikeardilaoffline.extra.AUDIO_CACHE_FILENAME",
                                file);
                        serviceIntent.putExtra(
                                "com.ixlelix.lagunikeardilaoffline.extra.KEY", url);
                        serviceIntent.putExtra(
                                "com.ixlelix.lagunikeardilaoffline.extra.PATH", path);
                        // On API 26 and later, ContextCompat uses startForegroundService, which
                        // allows the service to be started while the app is in the background.
                        ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                serviceIntent);
                    }
                }
            }
            if ("com.ixlelix.lagunikeardilaoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.FROM_URI");
                if (url != null && url.length() > 0 && (inCurrentCache || cache.hasEntry(url))) {
                    long progressBytes = intent.getLongExtra(
                            "com.ixlelix.lagunikeardilaoffline.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra(
                            "com.ixlelix.lagunikeardilaoffline.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra(
                            "com.ixlelix.lagunikeardilaoffline.extra.TO_PATH");
                    // The notification shows only the last path segment, for example "a.mp3" for
                    // TO_PATH "/x/y/a.mp3", or empty text when no path was sent.
                    String filename = null;
                    if (path != null) {
                        filename = AudioCacheService.baseName(path);
                    }
                    else {
                        filename = "";
                    }
                    // The shared builder and R.id.audio_download_notification are also used by
                    // startForeground, so progress updates replace the foreground notification
                    // instead of adding one.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification n = builder.setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            if ("com.ixlelix.lagunikeardilaoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.FROM_URI");
                if (url != null && url.length() > 0 && (inCurrentCache || cache.hasEntry(url))) {
                    // The status is set for any matching URL. The pending slot is released only
                    // for downloads tagged with the current file or still in pendingUrls.
                    cache.setStatus(url, CacheItem.Status.CANCELLED);
                    if (inCurrentCache || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            autoSaveCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if ("com.ixlelix.lagunikeardilaoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.FROM_URI");
                if (url != null && url.length() > 0 && (inCurrentCache || cache.hasEntry(url))) {
                    // With a message, the error broadcast names the URL in FILE. Without one, the
                    // generic error is sent, with an empty FILE.
                    cache.setStatus(url, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(url, error);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (inCurrentCache || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            autoSaveCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager. onCreate and
     * onDestroy test these fields to register and unregister once.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager broadcastManager;
    /**
     * Number of downloads started by startDownload that have no final result yet. It never goes
     * below zero, and reaching zero triggers the autosave and stopForeground.
     */
    private int activeDownloads;
    /**
     * Time of the last change to the map. hasChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private Set<String> pendingUrls; //downloading
    /**
     * Name of the cache file being loaded, or "" when idle. load skips a request for this same
     * name.
     */
    private String loadingFile;
    /**
     * Name of the cache file being saved, or "" when idle. Saver results for other names are
     * ignored.
     */
    private String savingFile;
    private String pendingLoadFile = ""; //next file to load after current save
    /**
     * Extra status callback, invoked after the STATUS_CHANGE broadcast when it is non-null.
     */
    private StatusListener listener;
    /**
     * Static registry from cache file name to map, created lazily as a ConcurrentHashMap and
     * shared by every instance of this service through registerCache, getCache and
     * unregisterCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Given to each map this service uses, so deletions the map performs itself are reported as
     * DELETED, or as an error message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap
            .DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            }
            else {
                AudioCacheService.this.broadcastErrorMessage(key,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts with only a delete listener. onCreate attaches statusCallback, and setCurrentFile and
     * mergeAndDelete swap in other maps.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Every status change marks the map unsaved, so hasChanged becomes true. It is then broadcast
     * and passed on to listener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatus(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Sends the status as its enum name under STATUS and the item key under FILE.
     */
    private void broadcastStatus(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.lagunikeardilaoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.ixlelix.lagunikeardilaoffline.extra.STATUS", status.name());
        intent.putExtra(
                "com.ixlelix.lagunikeardilaoffline.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast helpers all send local broadcasts in CATEGORY_DEFAULT, because listeners
     * filter on action and category.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.lagunikeardilaoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.ixlelix.lagunikeardilaoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.lagunikeardilaoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.ixlelix.lagunikeardilaoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError. Receivers tell the two apart by whether FILE is
     * non-empty and ERROR_MESSAGE is present.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.lagunikeardilaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.ixlelix.lagunikeardilaoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra(
                "com.ixlelix.lagunikeardilaoffline.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is empty here, so the error cannot be tied to a particular item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.lagunikeardilaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.ixlelix.lagunikeardilaoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.lagunikeardilaoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FROM_URI", key);
        intent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction("com.ixlelix.lagunikeardilaoffline.AudioCache.broadcast.SAVED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the DOWNLOADING and DELETED broadcasts, so one
     * receiver can read all three.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent msg = new Intent();
        msg.setAction("com.ixlelix.lagunikeardilaoffline.AudioCache.broadcast.DOWNLOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FROM_URI", key);
        msg.putExtra("com.ixlelix.lagunikeardilaoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(msg);
    }

    final void broadcastDeleted(String key, String path) {
        Intent msg = new Intent();
        msg.setAction("com.ixlelix.lagunikeardilaoffline.AudioCache.broadcast.DELETED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FROM_URI", key);
        msg.putExtra("com.ixlelix.lagunikeardilaoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Saves only when something changed since the last successful save. With no current file,
     * startSaving returns without doing anything.
     */
    private void autoSaveCache() {
        if (hasChanged()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Example: lastChangeTime 1000 and lastSaveTime 900 give true. A successful save at 1200 gives
     * false until the next change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    final void startSave(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Starts AudioCacheSaver with the file name only. Empty names and a null map are ignored.
     */
    private void startSaving(String filename,
                                   AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        // A repeat request for the file being saved is dropped. A different name replaces
        // savingFile, so saver results for the earlier name are then ignored.
        if (!filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver starts, because the
            // saver's intent carries only that name.
            registerCache(filename, cache);
            intent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Folds the map registered under another file name into the current cache. That map is made
     * current and registered under currentFileName. The other file is then deleted from app
     * storage, marked not found and unregistered. Returns false for an empty name, for the current
     * file's own name, or when no map is registered under the name.
     */
    private static boolean mergeAndDelete(AudioCacheService audioCache,
                                                 String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        if (filename.equals(audioCache.currentFileName)) {
            return false;
        }
        AudioCacheMap otherCache = getCache(filename);
        if (otherCache == null) {
            return false;
        }
        // The adopted map gets this service's listeners, so its later status changes and deletions
        // reach this service.
        otherCache.deleteListener = audioCache.deleteListener;
        otherCache.statusListener = audioCache.statusCallback;
        // The identity check keeps a map from being merged into itself.
        if (otherCache != audioCache.cache && audioCache.cache != null) {
            otherCache.merge(audioCache.cache);
        }
        audioCache.cache = otherCache;
        audioCache.registerCache(audioCache.currentFileName,
                audioCache.cache);
        // getFileStreamPath resolves the name inside the app's private files directory. The delete
        // runs asynchronously and only when the file exists.
        File otherCacheFile = audioCache.getFileStreamPath(filename);
        String otherCacheFilePath = otherCacheFile.getAbsolutePath();
        if (otherCacheFile.exists()) {
            new FileDeleteTask(new MergedCacheDeleteListener(audioCache, otherCacheFilePath))
                    .execute(otherCacheFilePath);
        }
        // The name is recorded as not found, so isNotFound(filename) is true afterwards.
        audioCache.markNotFound(audioCache, filename); //We merged the cache.
        AudioCacheService.unregisterCache(filename);
        return true;
    }

    /**
     * Built once and reused, so progress updates reuse its title, icon and flags. The channel id
     * must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(
                    context, "audio_cache")
                    .setContentTitle(
                            getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Cuts at the last '/' and tries '\\' only if there is no '/'. Examples: "C:\\x\\y.mp3" gives
     * "y.mp3", "a/b\\c.mp3" gives "b\\c.mp3", and null gives "".
     */
    private static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int idx = path.lastIndexOf('/');
        if (idx < 0) {
            idx = path.lastIndexOf('\\');
        }
        if (idx >= 0) {
            path = path.substring(idx + 1);
        }
        return path;
    }

    /**
     * The set is created lazily. Adding a URL that is already present leaves a single entry.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }
        pendingUrls.add(url);
    }

    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * "" means no cache file is selected, and autosaves then do nothing.
     */
    String currentFileName = "";

    /**
     * If no map is registered under the name, a fresh empty map is registered and a load is
     * started. Its LOADED result calls back here with merge true. If a map is registered, it takes
     * this service's listeners and, when merge is true, is merged with the current map.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusCallback;
            registerCache(filename, cache);
            load(filename);
        }
        else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusCallback;
            if (merge && cache != null && cacheMap != cache) {
                cacheMap.merge(cache);
            }
            cache = cacheMap;
        }
        currentFileName = filename;
    }

    /**
     * audio_cache method. See AudioCache
     * @param key File URL
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * audio_cache method. See AudioCache
     * @param key File URL
     * @param force Download even if they are already downloaded to the cache directory
     * @param setAutoPlay Set auto-play
     */
    public final boolean startDownload(String key, boolean force, boolean setAutoPlay, PendingIntent autoplay) {
        // A URL already pending returns true without starting a second download.
        if (isPending(key)) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            // Unless force is set, an item that is cached and whose file still exists is marked
            // READY and announced with ALREADY_IN_CACHE. A cached item whose file is missing falls
            // through to a fresh download.
            if (!force && cache.isCached(key)) {
                String path = cache.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    Intent msg = new Intent();
                    msg.setAction("com.ixlelix.lagunikeardilaoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FROM_URI", key);
                    msg.putExtra("com.ixlelix.lagunikeardilaoffline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(msg);
                    return true;
                }
            }
            // Without a network, the method returns false and the status is left as it was. A null
            // or empty key also returns false.
            if (ConnectivityUtil.isNetworkAvailable()) {
                cache.setStatus(key, CacheItem.Status.QUEUED);
                File dir = new File(cache.getDirectory());
                // The cache directory is created before the file path is generated and stored on
                // the item.
                dir.mkdirs();
                String path = cache.createFilePath(key);
                cache.setFilePath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FROM_URI", key);
                intent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.AUTOPLAY", setAutoPlay);
                // The current file name tags the request, which lets FileDownloaderReceiver tell
                // current-cache downloads from ones to forward to AudioCacheUpdater.
                intent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplay != null) {
                    intent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.AUTOPLAY_INTENT", autoplay);
                }
                intent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.OVERWRITE", false);
                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.ixlelix.lagunikeardilaoffline.extra.UNACCEPTABLE_MIME_TYPES",
                        badTypes);
                // Only a download that starts is counted and shown until its result arrives.
                Notification n = getNotificationBuilder().setContentText("").build();
                // The count is raised and the service put in the foreground before the downloader
                // starts. Each later final result lowers the count by one.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, n);
                startService(intent);
                // The URL is marked pending here; the DOWNLOADING broadcast adds it again, which
                // changes nothing.
                addPendingUrl(key);
                return true;
            }
        }
        return false;
    }

    /**
     * audio_cache method. See AudioCache
     * @param key File URL
     */
    public final boolean delete(final String key) {
        // Returns true for any cached key, even when the path is empty or the file is already
        // gone. Returns false for keys that are unknown or not cached.
        if (cache != null && key != null && key.length() > 0) {
            if (cache.isCached(key)) { // In cache and downloaded
                String path = cache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File dlFile = new File(path);
                    // An existing file is deleted off the calling thread. The item becomes not
                    // downloaded and READY only after the delete succeeds.
                    if (dlFile.exists()) {
                        FileDeleteTask.DeleteResultListener listener =
                            new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onDeleteResult(boolean deleted) {
                                    if (deleted) {
                                        cache.setDownloaded(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);
                                        AudioCacheService.this.broadcastDeleted(key, path);
                                    }
                                    else {
                                        AudioCacheService.this.broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            };
                        FileDeleteTask task = new FileDeleteTask(listener);
                        task.execute(path);
                    }
                    else {
                        // If the file is already missing, only the map's flags are reset,
                        // synchronously, and no DELETED broadcast is sent.
                        cache.setDownloaded(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts AudioCacheLoader unless the same name is already loading. Empty names are ignored.
     */
    final void load(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (!filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loadIntent);
            // A load that is started directly also satisfies a waiting request for the same name,
            // so the saver receiver will not start it twice.
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * CacheListener method. See AudioCache
     * @param key File URL
     * @param progress Progress bytes of a downloading file
     */
    public final void setProgress(String key, int progress) {
        // These delegating setters do nothing while cache is null, which is the case after
        // onDestroy.
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * CacheListener method. See AudioCache
     * @param key File URL
     * @param status Status of the file
     */
    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * CacheListener method. See AudioCache
     * @param key URL/path to file
     * @param downloaded File state
     */
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * @param key File URL
     * @param position Where playback of the file was left, in milliseconds
     */
    public final void setPosition(String key, int position) {
        if (cache != null) {
            cache.setPosition(key, position);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        if (cache != null) {
            return cache.hasEntry(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    /**
     * Java/Android lifecycle method
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager must be set first, because every helper and receiver registration below
        // uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.init(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later, a notification needs a channel. This one is low importance, hidden
        // on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing or shared EMPTY map with a fresh one. statusCallback is then
        // attached, since the field initializer sets only the delete listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusCallback;
        // Each receiver is registered only when absent. Registering also resets loadingFile and
        // savingFile to "" as the idle value.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlelix.lagunikeardilaoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlelix.lagunikeardilaoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlelix.lagunikeardilaoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlelix.lagunikeardilaoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlelix.lagunikeardilaoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlelix.lagunikeardilaoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlelix.lagunikeardilaoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlelix.lagunikeardilaoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlelix.lagunikeardilaoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlelix.lagunikeardilaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlelix.lagunikeardilaoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlelix.lagunikeardilaoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlelix.lagunikeardilaoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlelix.lagunikeardilaoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlelix.lagunikeardilaoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Java/Android lifecycle method
     */
    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late result changes state during teardown.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Unsaved changes are written before the map is detached.
        autoSaveCache();
        if (cache != null) {
            // Listeners are cleared because the map may stay in the static registry after this
            // service is gone.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Java/Android lifecycle method
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Java/Android lifecycle method
     * @param intent Intent to process
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Hands in-process clients this service instance wrapped in a LocalBinder.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Java/Android lifecycle method
     * @param intent Intent to process
     * @param flags Intent flags
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no name is given. START and
        // SET_ITEM do nothing beyond starting the service.
        final String action = intent.getAction();
        if (action.equals("com.ixlelix.lagunikeardilaoffline.AudioCache.action.START")) {
        }
        else if (action.equals("com.ixlelix.lagunikeardilaoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.ixlelix.lagunikeardilaoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.ixlelix.lagunikeardilaoffline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when hasChanged is true. Otherwise it
            // always runs.
            if (!onlyIfChanged || hasChanged()) {
                startSave(filename);
            }
        }
        else if (action.equals("com.ixlelix.lagunikeardilaoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.ixlelix.lagunikeardilaoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            load(filename);
        }
        else if (action.equals("com.ixlelix.lagunikeardilaoffline.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.ixlelix.lagunikeardilaoffline.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra(
                    "com.ixlelix.lagunikeardilaoffline.extra.FROM_URI");
            boolean force = intent.getBooleanExtra(
                    "com.ixlelix.lagunikeardilaoffline.extra.OVERWRITE", false);
            boolean setAutoPlay = intent.getBooleanExtra(
                    "com.ixlelix.lagunikeardilaoffline.extra.AUTOPLAY", false);
            PendingIntent autoPlay = intent.getParcelableExtra(
                    "com.ixlelix.lagunikeardilaoffline.extra.AUTOPLAY_INTENT");
            startDownload(key, force, setAutoPlay, autoPlay);
        }
        else if (action.equals("com.ixlelix.lagunikeardilaoffline.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra(
                    "com.ixlelix.lagunikeardilaoffline.extra.FROM_URI");
            delete(key);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start intents arrive.
        return Service.START_NOT_STICKY;
    }

    /**
     * Java/Android lifecycle method
     * @param intent Intent to process
     */
    @Override
    public void onTaskRemoved (Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Java/Android lifecycle method
     * @param intent Intent to process
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * A null map removes the name from the registry, and empty names are ignored. The
     * ConcurrentHashMap is created on first use.
     */
    public static void registerCache(String filename,
                              AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        }
        else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, an unknown name or a registry that has not been created yet.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    static void unregisterCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps != null) {
            cacheMaps.remove(filename);
        }
    }

    /**
     * filename must not be null. The flag is read from preferences named after this class, under
     * the key "notfound_" plus the file name.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (settings != null) {
                notFound = settings.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Sets the flag read by isNotFound. apply() writes the preference asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences(
                AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }
}
