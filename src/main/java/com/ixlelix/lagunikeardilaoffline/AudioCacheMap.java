/*
 * Keeps a status, downloaded flag, file name, progress and position for each URL in a concurrent
 * map, and persists them as a JSON object keyed by URL in an app-private file. The setters create
 * an entry on first use through entry(). The readers return an empty CacheItem for unknown keys
 * instead of null. merge folds another map into this one and may delete duplicate downloads,
 * reporting each attempt to the DeleteListener. Status changes go to the StatusListener.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache: a CacheItem per URL, saved as a JSON file in the app's files directory.
 * Downloads go to a folder of the app's own on external storage.
 */
public class AudioCacheMap {
    /**
     * Told of each file merge tries to delete, with the result of File.delete.
     */
    interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * A shared map with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap lets several threads read and write at once, but it rejects null keys, so
     * the setters need a non-null URL.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    DeleteListener deleteListener;
    StatusListener statusListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // openFileInput throws FileNotFoundException for a missing file, and that passes out
            // of load unchanged.
            JSONObject json = new JSONObject(DownloadHelper.readText(context.openFileInput(filename)));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown status name, which the
                // catch below turns into the same IOException as malformed JSON.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.downloaded = entry.getBoolean("downloaded");
                item.fileName = entry.optString("fileName", null);
                item.progress = entry.getInt("progress");
                item.position = entry.getInt("position");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
        return map;
    }

    void save(Context context, String filename) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // JSONObject.put with a null value removes the key, so a null fileName is simply
                // absent, and load's optString default restores it as null.
                json.put(entry.getKey(), new JSONObject()
                        .put("status", item.status.name())
                        .put("downloaded", item.downloaded)
                        .put("fileName", item.fileName)
                        .put("progress", item.progress)
                        .put("position", item.position));
            }
            // MODE_PRIVATE replaces any earlier content, so each save writes the whole map afresh.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlelix.lagunikeardilaoffline/files/audio_cache").getPath();
    }

    /**
     * A path in the cache directory for the URL's file, named after the URL.
     */
    String createFilePath(String key) {
        // For a URL ending in "/song.mp3" the name is the hex hash of the whole URL, then
        // "_song.mp3". The hash prefix keeps two URLs that end in the same file name apart.
        return new File(getDirectory(),
                Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /**
     * The path of a URL's file, or of a file name, in the cache directory.
     */
    String getFilePath(String key) {
        CacheItem item = items.get(key);
        return new File(getDirectory(), (item != null) ? item.fileName : key).getPath();
    }

    void setFilePath(String key, String path) {
        // Only the last path segment is stored, so the name is relative to getDirectory().
        entry(key).fileName = new File(path).getName();
    }

    /**
     * Synchronized so two threads touching a new URL at once share one CacheItem instead of each
     * putting its own and losing the other's field.
     */
    private synchronized CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean hasEntry(String key) {
        // A null key answers false here because ConcurrentHashMap would throw on it.
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // Unknown or null keys get CacheItem.empty(), so the getters below never see null.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The URL's file has been downloaded.
     */
    boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        // The field is set before the listener hears of it, on the caller's thread.
        entry(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    void setPosition(String key, int position) {
        entry(key).position = position;
    }

    /**
     * Takes in the other map's entries. A URL both maps have keeps this map's entry unless only
     * the other's is downloaded; when both are, the other's file, if it is another, is deleted.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            // Take theirs when we have no entry, or when only theirs is downloaded. If only mine
            // is downloaded, mine stays. If both are downloaded, as "a.mp3" against "b.mp3", mine
            // stays and b.mp3 is deleted.
            if (mine == null || (!mine.downloaded && theirs.downloaded)) {
                // The other map's CacheItem object itself is stored, so both maps then share it.
                items.put(key, theirs);
            } else if (mine.downloaded && theirs.downloaded && theirs.fileName != null
                    && !theirs.fileName.equals(mine.fileName)) {
                File file = new File(getDirectory(), theirs.fileName);
                // delete returns false rather than throwing when the file cannot be removed, and
                // that result goes to the listener.
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(key, file.getPath(), deleted);
                }
            }
        }
    }
}
