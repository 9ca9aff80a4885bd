/*
 * Keeps one MediaPlayer for the current track of a Playlist and drives it from start intents:
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT. play() builds a fresh player for each track and prepares
 * it asynchronously. onPrepared then seeks and starts, onCompletion advances the playlist, and
 * onError stops. Every state change is copied into the playlist's playerState and sent as a local
 * broadcast. A PLAY naming a playlist the service does not hold is parked until the playlist
 * manager hands that playlist over through the static callbacks.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: bundled assets through their AssetFileDescriptor, remote
 * tracks by URL. Commands arrive as start intents, and every change is broadcast through
 * LocalBroadcastManager. Runs on the main thread.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared, and position and duration read -1 during
     * it.
     */
    public enum State {
        Playing,
        Paused,
        Preparing,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.ixlelix.lagunikeardilaoffline.audio.action.";
    private static final String BROADCAST_PREFIX = "com.ixlelix.lagunikeardilaoffline.broadcast.";
    private static final String EXTRA_PREFIX = "com.ixlelix.lagunikeardilaoffline.extra.";

    /**
     * The running service, which the playlist manager's static calls reach.
     */
    private static volatile AudioService instance;

    /**
     * Milliseconds into the next track at which it starts.
     */
    int trackOffset;
    /**
     * Read only in onPrepared, where it chooses the playlist's saved position over trackOffset.
     */
    private boolean autoResume;
    private MediaPlayer player;
    /**
     * Assigned only through setState, so every change is broadcast.
     */
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Empty rather than null when nothing plays.
     */
    private String nowPlayingText = "";
    /**
     * A PLAY for another playlist waits here until that playlist is loaded.
     */
    private String pendingPlaylistId;
    /**
     * The track to play once the parked playlist arrives.
     */
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by the playlist manager, on its worker thread, with a freshly loaded playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Posted to the main looper because the caller is on a worker thread while the service's
     * fields are used on the main thread. A playlist with another id, or one arriving after
     * onDestroy, is dropped.
     */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    // Cleared first so a later load of the same playlist does not restart
                    // playback.
                    service.pendingPlaylistId = null;
                    service.playlist = playlist;
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static hand-over and cleared again in onDestroy.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without a TRACK_INDEX extra, PLAY means the playlist's current track, or track 0
            // when no playlist is held.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A different playlist id parks the request and sends the PendingIntent meant to load
            // that playlist. handOver then plays it. If sending fails, the parked request is
            // forgotten.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else if (state == State.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                // Paused is reached only from Playing with a live player, so player is not null
                // here.
                player.start();
                setState(State.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Ignored while preparing or stopped, so pause never reaches a player that has not
            // started.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // play() runs only when the playlist reports that it moved.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the service is not recreated just to receive a null intent.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The index is recorded first, so even a failed load leaves the playlist on the requested
        // track.
        playlist.setCurrentIndex(index);
        // The old player is released before the new one exists, so its listeners can no longer
        // fire.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder "music" and uri "a.mp3" this opens the asset "music/a.mp3". A null
                // or empty folder opens "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(
                        (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer has taken the range by now, so the descriptor can be closed.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            broadcastError(e.getMessage());
            stop();
            return;
        }
        // Falls back to the URI when the title is null or empty.
        nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        // Announced after the track broadcasts; onPrepared later moves to Playing.
        setState(State.Preparing);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // With auto-resume and a playlist position of 42000, playback seeks to 42 seconds. A start
        // of 0 plays from the beginning.
        int start = (autoResume && playlist != null) ? playlist.currentPosition : trackOffset;
        if (start > 0) {
            mp.seekTo(start);
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED tells the playlist the track ended by itself rather than through NEXT. When it
        // reports no move, the service stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        broadcastError("Playback error " + what + " (" + extra + ")");
        stop();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and advance the playlist.
        return true;
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            // Copied into the playlist so holders of the playlist can read the state without the
            // service.
            playlist.playerState = state;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Prepared while playing or paused, when position and duration can be read.
     */
    boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    int getCurrentPosition() {
        // Returns -1 while preparing or stopped, when there is no prepared player to ask.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 while unknown, as for a live stream.
     */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (isPrepared()) {
            // Seeks are ignored unless prepared. The broadcast carries the requested position, not
            // one read back from the player.
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player; the next play, step or completion
        // uses it.
        this.playlist = playlist;
    }

    /**
     * With auto-resume, a track starts where the playlist's position left it.
     */
    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads OFF and shuffle reads SEQUENTIAL.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        // The action strings share one prefix, so senders that ask these getters and
        // onStartCommand agree on them.
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
