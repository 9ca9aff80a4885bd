/*
 * Checks the track info dialog opened from a row's context menu (group 6) for bundled, remote and
 * live items, and the status-page parsing behind live items. select() closes the previous dialog
 * and asks for info; shown() settles and prepares the newest dialog; row() reads a field, or null
 * when it is hidden. Remote and live items point at local servers on free ports, and the screen's
 * playlist items are replaced in place through reflection before info is asked for. The failure
 * helper runs ShoutcastInfoTask alone and returns the code handed to onPath.
 */
package com.ixlelix.lagunikeardilaoffline;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    private Audio485988 activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(Audio485988.class).setup().get();
        host.settle();
    }

    private List<AudioItem> items() {
        // Reads the screen's private playlist field; editing this list changes what info shows.
        return ((Playlist) ReflectionHelpers.getField(activity, "playlist")).items;
    }

    /** Closes the dialog shown last, then picks Track info in the row's context menu. */
    private void select(int index) {
        // Dismissing first means the isShowing check in shown() reflects this request rather than
        // an earlier one.
        Dialog last = ShadowDialog.getLatestDialog();
        if (last != null) {
            last.dismiss();
        }
        // The item id is the row index, and group 6 is Track info.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** Android prepares a managed dialog on each showDialog; Robolectric only when it creates one. */
    private void shown() {
        // Settling first lets any lookup started by the request finish before the dialog is read.
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        activity.onPrepareDialog(2, dialog);
    }

    private void info(int index) {
        select(index);
        shown();
    }

    /** The text of a row of the info dialog, or null when the row is hidden. */
    private static String row(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden rows give null, so assertNull checks that a field is not shown.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    private static HttpServer serve(String path, String body) throws Exception {
        // Port 0 binds a free loopback port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A context answers its own path and every path under it, so "/" serves any URL.
        server.createContext(path, ex -> {
            // The length passed is the char count, which equals the UTF-8 byte count only for
            // ASCII bodies such as the ones used here.
            ex.sendResponseHeaders(200, body.length());
            ex.getResponseBody().write(body.getBytes("UTF-8"));
            ex.close();
        });
        server.start();
        return server;
    }

    @Test
    public void bundledTrackShowsItsTagsOrElseTitleAndDescription() throws Exception {
        // Maps every file-descriptor source to asset@ plus its offset, so metadata can be keyed by
        // an asset's start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = activity.getAssets().openFd("track2.ogg");
        // This is the same key the retriever sees for track2.ogg opened from the assets.
        String key = "asset@" + afd.getStartOffset();
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_YEAR, "2019");
        // info(1) is the second row: tags come from the metadata, and title and description come
        // from the item.
        info(1);
        assertEquals("Second track", row(R.id.title_text));
        assertEquals("An artist", row(R.id.artist_text));
        assertEquals("An album", row(R.id.album_text));
        assertEquals("2019", row(R.id.year_text));
        assertEquals("A voice says: second track.", row(R.id.description_text));
        assertNull(row(R.id.shoutcast_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_heading).getVisibility());

        // With the item pointing at a missing file, only the item's own title and description
        // remain.
        items().get(1).uri = "missing.ogg";
        info(1);
        assertEquals("Second track", row(R.id.title_text));
        assertNull(row(R.id.artist_text));
        assertNull(row(R.id.year_text));
        assertEquals("A voice says: second track.", row(R.id.description_text));
    }

    @Test
    public void infoAskedBeforeARotationIsShownWhileTheListStillLoads() {
        // Info is asked for, then the state is saved before the answer, so the rebuilt screen has
        // to finish the request.
        select(1);
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        activity = Robolectric.buildActivity(Audio485988.class).setup(state).get();
        // The restored screen has no list yet.
        assertNull(ReflectionHelpers.getField(activity, "playlist"));
        // as Android restores the progress dialog
        activity.onPrepareDialog(3, new Dialog(activity));
        shown();
        // After settling, the dialog shows the second track.
        assertEquals("Second track", row(R.id.title_text));
    }

    @Test
    public void remoteTrackShowsItsTags() throws Exception {
        // Serves the same four bytes for any path.
        HttpServer server = serve("/", "OggS");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.ogg";
        // Replaces row 0 with a remote item; its metadata is keyed by the URL.
        items().set(0, new AudioItem(url, "Remote song", "", AudioItem.Type.AUDIO));
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Someone");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Somewhere");
        info(0);
        // The server is stopped only after info, which has already settled the host.
        server.stop(0);
        assertEquals("Remote song", row(R.id.title_text));
        assertEquals("Someone", row(R.id.artist_text));
        assertEquals("Somewhere", row(R.id.album_text));
        // No year tag and an empty description both hide their rows.
        assertNull(row(R.id.year_text));
        assertNull(row(R.id.description_text));
    }

    @Test
    public void liveItemShowsServerStatusUntilItsPageFails() throws Exception {
        ShoutcastServer server = new ShoutcastServer(0, 8, 128, "Live song");
        server.start();
        String url = "http://127.0.0.1:" + server.getPort() + "/";
        items().set(0, new AudioItem(url, "Radio", "On air", AudioItem.Type.LIVE));
        // Opening the stream and reading one byte makes one listener, as the status text shows.
        InputStream listener = new URL(url).openStream();
        listener.read();
        info(0);
        String nl = System.lineSeparator();
        // The title joins the item title and the server's song with a blank line, using the
        // platform line separator.
        assertEquals("Radio" + nl + nl + "Live song", row(R.id.title_text));
        // The 8 and 128 given to the server come back as max listeners and bitrate.
        assertEquals("Stream is online" + nl + "Listeners: 1 (1 unique)" + nl + "Peak listeners: 1" + nl
                + "Max listeners: 8" + nl + "Bitrate: 128 kbps", row(R.id.shoutcast_text));
        assertEquals("On air", row(R.id.description_text));

        // With the server gone the status page cannot be read: the URL is kept in lastBadHtml and
        // only the item title shows.
        server.stop();
        listener.close();
        info(0);
        assertEquals(url, activity.lastBadHtml);
        assertEquals("Radio", row(R.id.title_text));
        assertNull(row(R.id.shoutcast_text));

        // Asked again for the failed URL, no task is pending right after the request, and the
        // plain title still shows.
        select(0);
        assertNull(activity.pendingTask);
        shown();
        assertEquals("Radio", row(R.id.title_text));
    }

    private static int failure(String url) {
        // One-element arrays let the anonymous listener store its results, since it can only
        // capture effectively final locals.
        int[] code = {0};
        TrackInfo[] result = {null};
        new ShoutcastInfoTask(new PlaybackResolver.ResultListener() {
            @Override
            public void onResult(TrackInfo trackInfo) {
                result[0] = trackInfo;
            }

            @Override
            public void onPath(String path, int c) {
                assertEquals(url, path);
                code[0] = c;
            }
        }).execute(url);
        // Runs queued main-looper work so the task's callbacks arrive before the checks.
        ShadowLooper.idleMainLooper();
        // Every failure must give the shared empty TrackInfo, checked by identity.
        assertSame(TrackInfo.empty(), result[0]);
        return code[0];
    }

    @Test
    public void statusPageIsParsedOrReportedByCode() throws Exception {
        // Fields between the body tags, in order: current listeners 3, status 1, peak 5, max 10,
        // unique 2, bitrate 64, then the song title, which keeps its own commas.
        TrackInfo info = TrackInfo.parse("<HTML><BODY>3,1,5,10,2,64,Song, with comma</BODY></HTML>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(5, info.peakListeners);
        assertEquals(10, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Song, with comma", info.getSongTitle());
        // Missing body tags, too few fields or a non-number each throw IllegalArgumentException.
        for (String page : new String[]{"3,1,5,10,2,64,Song", "<body>3,1,5</body>", "<body>x,1,5,10,2,64,S</body>"}) {
            assertThrows(page, IllegalArgumentException.class, () -> TrackInfo.parse(page));
        }

        // Only /7.html is served, holding a three-field page: a URL on that server gives code -3,
        // and once the server stops it gives -1.
        HttpServer server = serve("/7.html", "<html><body>3,1,5</body></html>");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        assertEquals(-3, failure(url));
        server.stop(0);
        assertEquals(-1, failure(url));
    }
}
