/*
 * Checks that row 1's track is installed as the default ringtone, notification or alarm sound,
 * using Robolectric's record of content inserts and its shadow storage state. Each test starts
 * with write-external-storage granted and the screen launched, then sets the storage state and
 * picks a context-menu group through select(). Groups 1, 2 and 3 stand for ringtone, notification
 * and alarm, in that order. When system-settings write access is missing, a dialog asks for it,
 * and the insert follows only after the settings screen returns with access allowed.
 */
package com.ixlelix.lagunikeardilaoffline;

import static android.media.RingtoneManager.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Host host = new Host();
    private Audio485988 activity;

    @Before
    public void launch() {
        // Granted before launch so the screen may write to external storage.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(Audio485988.class).setup().get();
        host.settle();
    }

    /** Picks an entry of row 1's context menu. */
    private void select(int group) {
        // Item id 0 addresses row 1, and the group id picks the action.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies until read returns -1, then closes the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setsTheTrackAsEachKindOfDefaultSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The expected bytes are those of the bundled track1.ogg asset.
        byte[] asset = bytes(activity.getAssets().open("track1.ogg"));
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] flags = {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < 3; i++) {
            // Group i + 1 goes with the i-th type, flag and folder.
            select(i + 1);
            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
            // Inserts pile up across iterations: after kind i there are i + 1, and the newest has
            // only its own flag true.
            assertEquals(i + 1, inserts.size());
            for (int j = 0; j < 3; j++) {
                assertEquals(flags[j], i == j, inserts.get(i).getContentValues().getAsBoolean(flags[j]));
            }
            // The system default for the type must point to a media row with that flag set and a
            // file in the matching folder (Ringtones for TYPE_RINGTONE) that holds the asset's
            // bytes.
            Uri sound = getActualDefaultRingtoneUri(activity, types[i]);
            try (Cursor entry = activity.getContentResolver().query(sound, new String[]{DATA, flags[i]}, null, null, null)) {
                assertTrue(entry.moveToFirst());
                assertEquals(1, entry.getInt(1));
                File file = new File(entry.getString(0));
                assertEquals(folders[i], file.getParentFile().getName());
                assertArrayEquals(asset, bytes(new FileInputStream(file)));
            }
        }
    }

    @Test
    public void withoutStorageTheToastNamesTheSound() {
        // With storage unmounted, the alarm pick (group 3) only shows a toast naming the alarm
        // sound and inserts nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void asksForWriteSettingsFirst() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for WRITE_SETTINGS makes Settings.System.canWrite return false.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(activity));
        // The ringtone pick first shows the permission request and writes nothing.
        select(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());

        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The positive button opens the system write-settings screen for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the result arrives, so the waiting ringtone write then goes
        // through, exactly once.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        host.settle();
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }
}
