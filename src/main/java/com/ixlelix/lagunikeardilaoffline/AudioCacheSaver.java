/*
 * Writes a registered cache to disk on the IntentService worker thread. It looks up the map
 * AudioCacheService holds for the file name in the FILENAME extra, saves it to that file, and
 * sends a local broadcast whose action ends in SAVED or ERROR, carrying the file name.
 * IntentService handles requests one at a time in arrival order, so two saves never overlap within
 * this service. AudioCacheUpdater shares its foreground notification.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file and reports SAVED or ERROR.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService shows its notification at once.
     */
    static void startForeground(Service service) {
        // Each call takes a fresh notification id from IdGenerator and posts on the "audio_cache"
        // channel, titled with the channel's string.
        service.startForeground(IdGenerator.nextId(), new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called before any request is handled, so the service is foreground while it writes.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlelix.lagunikeardilaoffline.extra.FILENAME");
        // Stays ERROR both when no map is registered under the name and when writing fails.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent msg = new Intent("com.ixlelix.lagunikeardilaoffline.AudioCacheSaver.broadcast." + result);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
