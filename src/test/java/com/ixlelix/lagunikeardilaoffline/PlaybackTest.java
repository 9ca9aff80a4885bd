/*
 * Drives the Audio485988 player screen against an AudioService in Robolectric, with
 * ShadowMediaPlayer reporting every source as length milliseconds long. Each test opens the screen
 * and acts through views, menus or the seek bar listener. It then advances the main looper and
 * settles the host before checking view state, the service and the states list. The states list
 * collects the state extra of each STATE_CHANGED broadcast in arrival order, so a test clears it
 * just before the step whose broadcasts it checks. The media-info lambda reads length each time it
 * is called, so a test that changes length must do so before it plays.
 */
package com.ixlelix.lagunikeardilaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The screen's player controls, through Audio485988 and AudioService with the host's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PlaybackTest {
    /**
     * Prefix joined to the action and extra names of the service's broadcasts.
     */
    private static final String P = "com.ixlelix.lagunikeardilaoffline.";
    private final List<String> states = new ArrayList<>();
    /**
     * Duration in ms given to every source; 95_000 ms shows as 1:35.
     */
    private int length = 95_000;
    private Host host;
    private AudioService service;
    private Audio485988 screen;

    @Before
    public void setUp() {
        // MediaInfo takes a duration and a preparation delay: each source lasts length ms and is
        // ready 100 ms after preparing starts, which is why play() advances 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(length, 100));
        host = new Host();
        // Created before any screen opens, so a test can hand it a playlist first.
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        // An intent's categories must all be in the filter, so adding the default category lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the state extra, e.g. Preparing then Playing for one tap.
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }, filter);
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so its views and list rows
        // exist before the tests look them up.
        screen = Robolectric.buildActivity(Audio485988.class, new Intent(host.app, Audio485988.class)).setup().get();
        host.settle();
    }

    private void advance(long ms) {
        // Runs the main-looper tasks due within ms and moves the clock on, which is what fires
        // track completion and the blink timer.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        host.settle();
    }

    private View row(int n) {
        // Rows are 1-based here: row(1) is the first child. getChildAt only reaches rows that are
        // laid out, so this relies on all five fitting at the screen size set in @Config.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(n - 1);
    }

    /** Taps a row and lets the player get ready. */
    private void play(int n) {
        row(n).performClick();
        host.settle();
        // The 100 ms covers the preparation delay set in setUp, after which the service reports
        // Playing.
        advance(100);
    }

    /** Moves the seek bar as a user's drag does. */
    private void drag(int progress) {
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a real drag does; setProgress from code would
        // pass false.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        // Selects the options-menu item as if it were tapped.
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void assertPlayShown(boolean play) {
        // Play and pause swap places: exactly one is VISIBLE and the other GONE.
        assertEquals(play ? View.VISIBLE : View.GONE, shown(R.id.play));
        assertEquals(play ? View.GONE : View.VISIBLE, shown(R.id.pause));
    }

    /** Only row n is marked as the list's current track. */
    private void assertSelected(int n) {
        for (int i = 1; i <= 5; i++) {
            // Each row's background must be a ColorDrawable; transparent marks an unselected row
            // and any other colour the selected one.
            int color = ((ColorDrawable) row(i).getBackground()).getColor();
            assertEquals("row " + i, i == n, color != Color.TRANSPARENT);
        }
    }

    private String sharedText() {
        // The next activity start recorded for the screen must be the share intent.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysIt() {
        open();
        play(2);
        // One tap gives two states: Preparing at the tap and Playing once the 100 ms delay has
        // passed.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertPlayShown(false);
        assertEquals("Second track", text(R.id.track_title));
        // The seek bar max is the duration in ms: 95_000 ms = 95 s = 1 min 35 s, shown as 1:35.
        assertEquals(95_000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:35", text(R.id.time_total));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        open();
        play(2);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertPlayShown(true);
        // While paused, the current time blinks every 500 ms: hidden after 500, back after 1000,
        // hidden again at 1500.
        advance(500);
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        advance(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        advance(500);
        assertEquals(View.INVISIBLE, shown(R.id.time_current));

        click(R.id.play);
        assertEquals("Playing", states.get(states.size() - 1));
        assertPlayShown(false);
        // Resuming ends the blink, so the time is visible 500 ms later even though it was hidden
        // at the moment of resuming.
        advance(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
    }

    @Test
    public void nextAndPreviousPlayTheNeighbours() {
        open();
        play(2);
        click(R.id.next);
        // Each skip prepares a new source, so 100 ms pass before the title and uri are checked.
        advance(100);
        assertEquals("Third track", text(R.id.track_title));
        assertEquals("track3.ogg", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        click(R.id.prev);
        advance(100);
        assertEquals("Second track", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void withAnotherListPlayingPreviousAndNextMoveTheSelection() {
        // A one-track list with id other is given to the service before the screen opens, so the
        // screen's own list is not the one playing.
        Playlist.Builder other = new Playlist.Builder(host.app);
        other.id = "other";
        other.setTracks(new String[]{"track1.ogg"}, new String[]{"Other"}, new String[]{""}, new String[]{"audio"});
        service.setPlaylist(other.build());
        open();
        // Here next and prev only move the highlighted row: no state is broadcast and the service
        // keeps the other list.
        click(R.id.next);
        advance(20);
        assertSelected(2);
        click(R.id.prev);
        advance(20);
        assertSelected(1);
        assertTrue(states.isEmpty());
        assertEquals("other", service.getPlaylist().id);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open();
        play(2);
        drag(30_000);
        // The position is checked within a 1 s window because playback may run a little past
        // 30_000 after the seek; 30_000 ms shows as 0:30.
        int position = service.getCurrentPosition();
        assertTrue("position " + position, position >= 30_000 && position < 31_000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void repeatButtonCyclesItsModes() {
        open();
        ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // Three clicks from the starting mode go ONE_TRACK, ALL_TRACKS, OFF, each with its own
        // toast, icon and saved value.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        Object[] tints = new Object[3];
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
            // The mode persists as REPEAT_MODE in the preferences file named P + AudioActivity.
            assertEquals(modes[i], host.app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
            tints[i] = indicator.getColorFilter();
        }
        // Both repeat-on modes share one colour filter, and OFF uses a different one.
        assertEquals(tints[0], tints[1]);
        assertNotEquals(tints[1], tints[2]);
    }

    @Test
    public void aTrackEndingFollowsTheRepeatMode() {
        open();
        // The fifth row is the last track, so with repeat OFF its end after 95_000 ms stops
        // playback with a single Stopped broadcast.
        play(5);
        states.clear();
        advance(95_000);
        assertEquals(Arrays.asList("Stopped"), states);
        assertPlayShown(true);

        click(R.id.indicator_repeat); // ONE_TRACK
        play(5);
        states.clear();
        // Under ONE_TRACK the end restarts the same track; the extra 100 ms lets it prepare,
        // giving Preparing then Playing.
        advance(95_000);
        advance(100);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Fifth track", text(R.id.track_title));

        click(R.id.indicator_repeat); // ALL_TRACKS
        // Under ALL_TRACKS the end of the last track wraps to the first.
        advance(95_000);
        advance(100);
        assertEquals("First track", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void shareSendsTheTrackTitle() throws Exception {
        open();
        play(2);
        menu(R.id.share);
        assertEquals("Listening to Second track", sharedText());

        // ContextMenuBuilder is a hidden framework class, built by reflection so that the row can
        // fill a real ContextMenu.
        ContextMenu contextMenu = ReflectionHelpers.callConstructor(
                Class.forName("com.android.internal.view.menu.ContextMenuBuilder").asSubclass(ContextMenu.class),
                ClassParameter.from(Context.class, screen));
        row(4).createContextMenu(contextMenu);
        MenuItem share = null;
        for (int i = 0; i < contextMenu.size(); i++) {
            // Group id 4 marks the share entry among the row's context items; if several match,
            // the last one is kept.
            if (contextMenu.getItem(i).getGroupId() == 4) {
                share = contextMenu.getItem(i);
            }
        }
        // Sharing from row 4's menu names the fourth track, not the one playing.
        assertTrue(screen.onContextItemSelected(share));
        assertEquals("Listening to Fourth track", sharedText());
    }

    @Test
    public void stopMenuStopsAndGoToCurrentTrackToasts() {
        open();
        play(2);
        states.clear();
        // Stop broadcasts only Stopped and brings the play button back.
        menu(R.id.stop);
        assertEquals(Arrays.asList("Stopped"), states);
        assertTrue(service.isStopped());
        assertPlayShown(true);
        // With nothing playing, going to the current track only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timesShowAsMinutesOrHours() {
        // 3_725_000 ms = 1 h 2 min 5 s, so times of an hour or more gain an hours field (1:02:05);
        // the drag to 3_661_000 gives 1:01:01. length is set before open() so the source gets this
        // duration.
        length = 3_725_000;
        open();
        play(1);
        assertEquals("1:02:05", text(R.id.time_total));
        drag(3_661_000);
        assertEquals("1:01:01", text(R.id.time_current));
    }
}
