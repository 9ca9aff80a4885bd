package com.ixlelix.lagunikeardilaoffline;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the current track, its position, and the repeat and shuffle
 * modes. The screen and AudioService may share one instance.
 */
public class Playlist {
    public enum CreationMode {
        AUTOMATIC
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * MANUAL is a user's skip; COMPLETED is the end of a track, which ONE_TRACK repeats.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    String id;
    String name;
    String className;
    CreationMode creationMode;
    Builder.Source source;
    /**
     * Asset folder that asset track names are relative to; null or empty for the assets' root.
     */
    String folder;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    int currentIndex;
    /**
     * Playback position in the current track, in milliseconds.
     */
    int currentPosition;
    List<AudioItem> items;
    /**
     * A permutation of the item indexes, the order in which SHUFFLE plays them.
     */
    ArrayList<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;

    private Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        className = builder.className;
        creationMode = builder.creationMode;
        source = builder.source;
        folder = builder.folder;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        currentIndex = builder.currentIndex;
        currentPosition = builder.currentPosition;
        items = builder.items;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Rebuilds a playlist that a PlaylistStore has loaded.
     */
    Playlist(PlaylistStore store, Context context) throws IOException {
        try {
            JSONObject json = store.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            className = json.optString("className", null);
            folder = json.optString("folder", null);
            creationMode = json.has("creationMode") ? CreationMode.valueOf(json.getString("creationMode")) : null;
            source = json.has("source") ? Builder.Source.valueOf(json.getString("source")) : null;
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            currentIndex = json.getInt("currentIndex");
            currentPosition = json.getInt("currentPosition");
            JSONArray jsonItems = json.getJSONArray("items");
            items = new ArrayList<>();
            for (int i = 0; i < jsonItems.length(); i++) {
                items.add(AudioItem.fromJson(jsonItems.getJSONObject(i)));
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a playlist: " + e.getMessage(), e);
        }
    }

    JSONObject toJson() throws JSONException {
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items) {
            jsonItems.put(item.toJson());
        }
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("className", className)
                .put("folder", folder)
                .put("creationMode", creationMode != null ? creationMode.name() : null)
                .put("source", source != null ? source.name() : null)
                .put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex)
                .put("currentPosition", currentPosition)
                .put("items", jsonItems)
                .put("shuffleOrder", shuffleOrder != null ? new JSONArray(shuffleOrder) : null);
    }

    /**
     * True when the app's track list holds a playlist file, which is expanded into its tracks at
     * run time.
     */
    static boolean isExpandable(Context context) {
        for (String file : context.getResources().getStringArray(R.array.Audio485988_track_files)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistFile(String file) {
        return file.toLowerCase().split("[?#]")[0].endsWith(".m3u");
    }

    /**
     * The screen and AudioService share playlist instances, so they are only touched on the main
     * thread.
     */
    static void verify() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared on the main thread only");
        }
    }

    /**
     * The same playlist: the same id from the same screen class.
     */
    boolean isSame(Playlist other) {
        return other != null && EqualsHelper.equal(id, other.id) && EqualsHelper.equal(className, other.className);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Puts the items in a new random order for SHUFFLE.
     */
    void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * The index of the track at place n of the playing order.
     */
    private int trackAt(int n) {
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
        return shuffled ? shuffleOrder.get(n) : n;
    }

    private int placeOfCurrent() {
        for (int n = 0; n < size(); n++) {
            if (trackAt(n) == currentIndex) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in the playing order. At the end, ALL_TRACKS wraps to the first;
     * otherwise there is no next track. ONE_TRACK keeps a completed track current.
     *
     * @return whether there is a track to play
     */
    boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int place = placeOfCurrent() + 1;
        if (place >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            place = 0;
        }
        currentIndex = trackAt(place);
        return true;
    }

    /**
     * Moves to the previous track in the playing order; ALL_TRACKS wraps from the first to the
     * last.
     *
     * @return whether there is a track to play
     */
    boolean previous() {
        int place = placeOfCurrent() - 1;
        if (place < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) {
                return false;
            }
            place = size() - 1;
        }
        currentIndex = trackAt(place);
        return true;
    }

    public static class Builder {
        public enum Source {
            RESOURCES
        }

        final Context context;
        String id;
        String name;
        String className;
        CreationMode creationMode;
        Source source;
        String folder;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int currentIndex;
        int currentPosition;
        List<AudioItem> items = new ArrayList<>();

        Builder(Context context) {
            this.context = context;
        }

        /**
         * One item per entry of the parallel track arrays.
         */
        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
            return this;
        }

        Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files directory. state is
     * set from another thread to cancel a load.
     */
    public static class PlaylistStore {
        public enum State {
            IDLE,
            STARTED,
            FINISHED,
            ERROR,
            CANCELLED
        }

        volatile State state = State.IDLE;
        long savedAtMillis;
        private JSONObject json;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Busy until a load has finished or failed, so a cancelled load stays busy.
         */
        boolean isBusy() {
            return state != State.FINISHED && state != State.ERROR;
        }

        void load(Context context, String filename) throws IOException {
            state = State.STARTED;
            try {
                String text = DownloadHelper.readText(context.openFileInput(filename));
                if (state == State.CANCELLED) {
                    return;
                }
                JSONObject root = new JSONObject(text);
                savedAtMillis = root.getLong("savedAtMillis");
                json = root.getJSONObject("playlist");
                state = State.FINISHED;
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            } catch (JSONException e) {
                state = State.ERROR;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject root = new JSONObject()
                        .put("savedAtMillis", System.currentTimeMillis())
                        .put("playlist", playlist.toJson());
                out.write(root.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays, putting the tracks that each playlist file (.m3u,
     * bundled or remote) lists in its place. cancel() may come from another thread.
     */
    public static class PlaylistExpander {
        public enum State {
            IDLE,
            STARTED,
            FINISHED,
            CANCELLED
        }

        volatile State state = State.IDLE;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        int currentIndex;
        int currentPosition;
        private final Context context;
        private final String id;
        private final String name;

        PlaylistExpander(Context context, String id, String name) {
            this.context = context;
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Builder expandTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.STARTED;
            Builder builder = new Builder(context);
            builder.id = id;
            builder.name = name;
            builder.source = Builder.Source.RESOURCES;
            builder.creationMode = CreationMode.AUTOMATIC;
            builder.shuffleMode = shuffleMode;
            builder.repeatMode = repeatMode;
            builder.currentIndex = currentIndex;
            builder.currentPosition = currentPosition;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.parse(types[i]);
                if (isPlaylistFile(files[i])) {
                    try {
                        builder.items.addAll(readPlaylistFile(files[i], descriptions[i], type));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    builder.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return builder;
        }

        /**
         * The entries of an M3U file, each titled by its #EXTINF line or else by its name. Entries
         * are relative to the file's own folder or URL.
         */
        private List<AudioItem> readPlaylistFile(String file, String description, AudioItem.Type type)
                throws IOException {
            boolean remote = new AudioItem(file, null, null, type).isRemote();
            InputStream in;
            if (remote) {
                in = DownloadHelper.connect(file, null).getInputStream();
            } else {
                in = context.getAssets().open(file);
            }
            String folder = file.substring(0, file.lastIndexOf('/') + 1);
            List<AudioItem> entries = new ArrayList<>();
            String title = null;
            for (String line : DownloadHelper.readText(in).split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    title = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    String uri = remote ? new URL(new URL(file), line).toString()
                            : (line.contains("://") ? line : folder + line);
                    entries.add(new AudioItem(uri, (title != null) ? title : line, description, type));
                    title = null;
                }
            }
            return entries;
        }
    }
}
