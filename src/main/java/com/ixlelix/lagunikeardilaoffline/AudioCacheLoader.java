/*
 * Loads one cache file on the IntentService worker thread. It reads the file named in the FILENAME
 * extra into an AudioCacheMap, registers that map with AudioCacheService under the same name, and
 * sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file, registers its map with AudioCacheService under the file's name and reports
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlelix.lagunikeardilaoffline.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent msg = new Intent("com.ixlelix.lagunikeardilaoffline.AudioCacheLoader.broadcast." + result);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.ixlelix.lagunikeardilaoffline.extra.FILENAME", filename);
        // The flag is echoed back, false when the request lacked it, so the receiver knows what to
        // do with the loaded map.
        msg.putExtra("com.ixlelix.lagunikeardilaoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixlelix.lagunikeardilaoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
