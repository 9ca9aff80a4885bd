/*
 * Checks the playlist manager's broadcasts, the saved JSON file and the list screen across
 * simulated restarts, and then Playlist's movement rules on their own. Each test starts from a
 * fresh host through newHost(). launch() builds and resumes Audio485988 and then settles, so the
 * manager's work and broadcasts are complete before anything is checked. The events list is the
 * shared record: every manager broadcast becomes a short string, and tests clear it before the
 * launch or action whose sequence they check. A restart is a full pause, stop and destroy of one
 * screen followed by a new launch, with the saved file left in the files directory in between.
 */
package com.ixlelix.lagunikeardilaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The playlist jobs through the app: the first launch expands and saves, later launches load the
 * saved file while it is fresh, Refresh expands again, and the manager's error paths; then the
 * rules of moving in a playlist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PlaylistTest {
    /**
     * Prefix of the manager's broadcast and command actions, and also the name of the preferences
     * file that status() reads.
     */
    private static final String PREFIX = "com.ixlelix.lagunikeardilaoffline.Audio485988.PlaylistManager";
    /**
     * Name of the saved playlist in the app's files directory.
     */
    private static final String FILE = "Audio485988_playlist.json";
    /**
     * Titles of the bundled list, in row order.
     */
    private static final List<String> TRACKS =
            Arrays.asList("First track", "Second track", "Third track", "Fourth track", "Fifth track");

    private Host host;
    /** The manager's broadcasts, as "LOADED", "NOT_LOADED:STALE", "ERROR:ERROR_EXPANDING", ... */
    private final List<String> events = new ArrayList<>();

    /** A new process, whose manager broadcasts are recorded. */
    @Before
    public void newHost() {
        host = new Host();
        // One filter covers all five manager actions, with the default category added so that
        // broadcasts carrying it still match.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + ".broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.ixlelix.lagunikeardilaoffline.PlaylistManager.extra.STATUS");
                // Strips the longer PLAYLIST_ form first and then the plain .broadcast. prefix for
                // ERROR; in the other order PLAYLIST_ would be left over. Example: NOT_LOADED with
                // status STALE becomes NOT_LOADED:STALE, and ERROR with CANCELLED_LOADING becomes
                // ERROR:CANCELLED_LOADING.
                events.add(intent.getAction().replace(PREFIX + ".broadcast.PLAYLIST_", "")
                        .replace(PREFIX + ".broadcast.", "") + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @Test
    public void firstLaunchExpandsTheM3uShowsTheListAndSavesIt() throws Exception {
        Audio485988 screen = launch().get();

        assertEquals("Tracks", screen.getSupportActionBar().getTitle());
        assertEquals(TRACKS, rows(screen));
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00 / 0:00", text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        // Nothing is saved yet, so the load reports NOT_FOUND before the list is expanded and
        // saved.
        assertEquals(Arrays.asList("NOT_LOADED:NOT_FOUND", "EXPANDED", "SAVED"), events);
        JSONObject saved = saved();
        // savedAtMillis must fall within the last minute.
        assertTrue(System.currentTimeMillis() - saved.getLong("savedAtMillis") < 60000);
        // getJSONObject(3) is the fourth item, track4.ogg, out of five saved.
        assertEquals("track4.ogg", saved.getJSONObject("playlist").getJSONArray("items").getJSONObject(3).getString("uri"));
        assertEquals(5, saved.getJSONObject("playlist").getJSONArray("items").length());
    }

    @Test
    public void secondLaunchLoadsTheSavedFileAndKeepsTheCurrentTrack() {
        // Sources last 2000 ms and are ready with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ActivityController<Audio485988> first = launch();
        // Taps the third row (child 2) to make it the current track before the first screen is
        // torn down.
        list(first.get()).getChildAt(2).performClick();
        host.settle();
        first.pause().stop().destroy();
        host.settle();

        events.clear();
        newHost(); // the player knows nothing of the list
        Audio485988 second = launch().get();

        // The fresh file loads and is then saved again.
        assertEquals(Arrays.asList("LOADED", "SAVED"), events);
        assertEquals(TRACKS, rows(second));
        RecyclerView list = list(second);
        for (int i = 0; i < TRACKS.size(); i++) {
            Typeface face = ((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getTypeface();
            // Only the current track's title is bold; a null typeface counts as normal.
            assertEquals(i == 2 ? Typeface.BOLD : Typeface.NORMAL, (face != null) ? face.getStyle() : Typeface.NORMAL);
        }
    }

    @Test
    public void aFileSavedMoreThanADayAgoIsStaleAndExpandedAfresh() throws Exception {
        launch().pause().stop().destroy();
        host.settle();
        // 86400000 ms is 24 h; going back one more minute makes the file older than a day.
        JSONObject old = saved().put("savedAtMillis", System.currentTimeMillis() - 86400000L - 60000);
        write(old.toString());

        events.clear();
        Audio485988 screen = launch().get();

        // The stale file is passed over: the list is expanded and saved anew with a fresh
        // timestamp.
        assertEquals(Arrays.asList("NOT_LOADED:STALE", "EXPANDED", "SAVED"), events);
        assertEquals(TRACKS, rows(screen));
        assertTrue(System.currentTimeMillis() - saved().getLong("savedAtMillis") < 60000);
    }

    @Test
    public void refreshExpandsAgainWithItsProgressShownUntilExpanded() {
        Audio485988 screen = launch().get();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh action view stays expanded only while an expansion runs: collapsed before,
        // expanded right after selecting, collapsed once EXPANDED has arrived.
        assertFalse(refresh.isActionViewExpanded());
        events.clear();

        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Settling lets the expansion finish.
        host.settle();

        assertEquals(Arrays.asList("EXPANDED", "SAVED"), events);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TRACKS, rows(screen));
    }

    @Test
    public void aPlayWaitingForTheListPlaysFromTheExpandedOne() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioService player = host.service(AudioService.class);
        // The play command for index 3 reaches the service before any list exists; once the screen
        // expands the list, the service holds its fourth item (0-based index 3).
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.ixlelix.lagunikeardilaoffline.extra.TRACK_INDEX", 3)
                .putExtra("com.ixlelix.lagunikeardilaoffline.extra.PLAYLIST_ID", "Audio485988/playlist_917747_636870_485988"), 0, 1);
        launch();
        assertEquals("Fourth track", player.getCurrentItem().title);
    }

    @Test
    public void aFileThatIsNotAPlaylistIsAnErrorAndTheListIsExpanded() throws Exception {
        // Two bad files are tried: text that is not JSON, and fresh JSON whose playlist has only a
        // name. Each must give ERROR_LOADING, after which the list is expanded and saved.
        for (String content : new String[] {"not a playlist",
                "{\"savedAtMillis\":" + System.currentTimeMillis() + ",\"playlist\":{\"name\":\"x\"}}"}) {
            write(content);
            events.clear();
            ActivityController<Audio485988> screen = launch();

            assertEquals(Arrays.asList("NOT_LOADED:ERROR_LOADING", "EXPANDED", "SAVED"), events);
            assertEquals(TRACKS, rows(screen.get()));
            // Each screen is torn down so that the next file gets a new launch.
            screen.pause().stop().destroy();
            host.settle();
        }
    }

    @Test
    public void cancelDuringALoadAndExpandWithoutAPlaylistAreErrors() {
        // A first launch leaves a saved file for the load below.
        launch().pause().stop().destroy();
        host.settle();
        events.clear();

        Audio485988_PlaylistManager manager = Robolectric.buildService(Audio485988_PlaylistManager.class).create().get();
        // CANCEL arrives through onStartCommand before the load is handled, so the load ends as
        // CANCELLED_LOADING.
        manager.onStartCommand(new Intent(PREFIX + ".action.CANCEL", null, host.app, Audio485988_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(Audio485988_PlaylistManager.createLoadIntent(host.app, FILE));
        // status() reads STATUS from the manager's preferences.
        assertEquals("CANCELLED_LOADING", status());

        // With no current playlist, EXPAND has nothing to expand and ends as ERROR_EXPANDING.
        Audio485988_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audio485988_PlaylistManager.class).create().get();
        manager.onHandleIntent(new Intent(PREFIX + ".action.EXPAND", null, host.app, Audio485988_PlaylistManager.class));
        assertEquals("ERROR_EXPANDING", status());
        // After settling, both failures have arrived as ERROR broadcasts, in order.
        host.settle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:ERROR_EXPANDING"), events);
    }

    @Test
    public void shuffleAndRepeatChosenOnTheScreenSurviveARestart() {
        ActivityController<Audio485988> first = launch();
        // One click on each: shuffle becomes SHUFFLE and repeat ONE_TRACK.
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        first.get().findViewById(R.id.indicator_repeat).performClick();
        // The screen's private playlist field is read by reflection so its shuffle order can be
        // compared across the restart.
        Playlist before = ReflectionHelpers.getField(first.get(), "playlist");
        first.pause().stop().destroy();
        host.settle();

        Audio485988 second = launch().get();
        Playlist after = ReflectionHelpers.getField(second, "playlist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, after.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, after.repeatMode);
        // The same permutation is restored rather than a new shuffle.
        assertEquals(before.shuffleOrder, after.shuffleOrder);
        assertEquals(TRACKS, rows(second));
    }

    @Test
    public void nextAndPreviousHonourTheRepeatModeAtTheEnds() {
        String[] files = {"a.ogg", "b.ogg", "c.ogg"};
        // The same array fills all four track fields; only the count of three matters here.
        Playlist p = new Playlist.Builder(host.app).setTracks(files, files, files, files).build();

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(1);
        // OFF: a completed track moves on to the next, but at the last index both reasons return
        // false and the index stays 2; previous at 0 also fails.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK: completion repeats index 1, while a manual next still moves to 2 and stops at
        // the end.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        p.setCurrentIndex(0);
        assertFalse(p.previous());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS: both ends wrap, 2 to 0 going forward and 0 to 2 going back.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleGivesAPermutationThatNextAndPreviousFollow() {
        String[] files = {"a.ogg", "b.ogg", "c.ogg", "d.ogg", "e.ogg", "f.ogg", "g.ogg", "h.ogg"};
        Playlist p = new Playlist.Builder(host.app).setTracks(files, files, files, files).build();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffleOrder must be a permutation of 0..7: once sorted, it holds each index exactly
        // once.
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        List<Integer> sorted = new ArrayList<>(order);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), sorted);

        p.setCurrentIndex(order.get(0));
        List<Integer> played = new ArrayList<>(Collections.singletonList(p.getCurrentIndex()));
        // Starting at order[0], each manual next goes to the following entry until next returns
        // false at the end, so played ends up equal to order.
        while (p.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(order, played);
        assertTrue(p.previous());
        // From the last entry, order[7], previous goes back to order[6].
        assertEquals(order.get(6), (Integer) p.getCurrentIndex());
    }

    private ActivityController<Audio485988> launch() {
        // setup() creates, starts and resumes the screen; settling afterwards lets the manager
        // finish before callers look at events or rows.
        ActivityController<Audio485988> controller =
                Robolectric.buildActivity(Audio485988.class, new Intent(host.app, Audio485988.class)).setup();
        host.settle();
        return controller;
    }

    private static RecyclerView list(Audio485988 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static List<String> rows(Audio485988 screen) {
        RecyclerView list = list(screen);
        List<String> titles = new ArrayList<>();
        // Only rows that are laid out are read, so the screen size in @Config must fit all five.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.item_title));
        }
        return titles;
    }

    private static String text(Object parent, int id) {
        // Accepts either the activity or a row view as the parent.
        return ((TextView) ((parent instanceof Audio485988) ? ((Audio485988) parent).findViewById(id)
                : ((android.view.View) parent).findViewById(id))).getText().toString();
    }

    private String status() {
        return host.app.getSharedPreferences(PREFIX, Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private JSONObject saved() throws Exception {
        // Parses the saved file as UTF-8; this throws if the file is missing or is not a JSON
        // object.
        return new JSONObject(new String(Files.readAllBytes(new File(host.app.getFilesDir(), FILE).toPath()), "UTF-8"));
    }

    private void write(String content) throws Exception {
        // Overwrites the saved file with the given content.
        try (FileOutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), FILE))) {
            out.write(content.getBytes("UTF-8"));
        }
    }
}
