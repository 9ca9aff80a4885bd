/*
 * Handles one intent at a time on a worker thread. It picks a public folder from the requested
 * sound type, opens the track from the app's assets or over HTTP, copies it into storage and
 * registers it with MediaStore as a ringtone, notification or alarm, never as music. The resulting
 * content Uri becomes the system default for that type. The outcome goes out as a local broadcast,
 * RINGTONE_SET or ERROR with the exception's message, named with the shared PREFIX.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * as that kind of sound and makes it the default one. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and broadcast action is this prefix plus a short name, so senders and receivers
     * must build the same strings.
     */
    private static final String PREFIX = "com.ixlelix.lagunikeardilaoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than notification or alarm is stored in the ringtones folder, but the
        // MediaStore flags and the default that is set still use the raw value.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent msg;
        try {
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            // The stored file name is the last path segment of the item's uri, so
            // "sounds/bell.mp3" gives "bell.mp3". Its extension then chooses the MIME type.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Assets are opened at folder/uri when a folder is given, otherwise at uri alone.
            String assetName = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The source is opened before either storage branch, so a missing asset or a failed
            // connection ends in ERROR before anything is created.
            InputStream source = item.isAsset() ? getAssets().open(assetName)
                    : DownloadHelper.connect(item.uri, "audio/*").getInputStream();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 MediaStore refuses a DATA path and names the file itself: the
                // entry is made in the folder, then written through its Uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try {
                    DownloadHelper.copy(source, getContentResolver().openOutputStream(uri));
                } catch (IOException e) {
                    // The half-written entry is deleted so a failed copy leaves no empty sound
                    // behind, and the exception is then passed on to the ERROR path.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The public folder may not exist yet. The result of mkdirs is not checked, so a
                // failure shows up as the FileOutputStream exception.
                file.getParentFile().mkdirs();
                DownloadHelper.copy(source, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Before Android 10 the file is written first and then registered by its absolute
                // DATA path, on the volume that holds it.
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // insert may return null, and turning that into an IOException sends it down the same
            // ERROR path.
            if (uri == null) {
                throw new IOException(getString(R.string.unable_to_save_sound));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            msg = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            msg = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // An intent's categories must all appear in a receiver's filter, so listeners for these
        // broadcasts must list CATEGORY_DEFAULT.
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
