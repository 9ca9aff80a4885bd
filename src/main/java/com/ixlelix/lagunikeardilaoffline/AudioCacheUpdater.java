/*
 * Handles SET_DOWNLOADED requests only. It marks the URL in the KEY extra as downloaded to PATH in
 * the cache file named by AUDIO_CACHE_FILENAME, then saves that file. It uses the map
 * AudioCacheService has registered when there is one, otherwise loads the file, and starts an
 * empty map when the file does not exist yet. A local broadcast ending in SAVED or ERROR returns
 * every extra of the request.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action SET_DOWNLOADED)
 * and reports SAVED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.ixlelix.lagunikeardilaoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action is dropped without a broadcast.
            return;
        }
        String filename = intent.getStringExtra("com.ixlelix.lagunikeardilaoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlelix.lagunikeardilaoffline.extra.KEY");
        String path = intent.getStringExtra("com.ixlelix.lagunikeardilaoffline.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new map, which save then creates. A damaged file
                    // instead falls to the outer catch and reports ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // File name, flag and status are all set before the single save, so the file never
            // holds a half-updated entry.
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent msg = new Intent("com.ixlelix.lagunikeardilaoffline.AudioCacheUpdater.broadcast." + result);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so the receiver gets the key, path and file name
        // back.
        msg.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
