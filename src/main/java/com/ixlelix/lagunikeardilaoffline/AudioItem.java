package com.ixlelix.lagunikeardilaoffline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream. Equal by value, so
 * item lists of two playlists can be compared.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of track, as the track types array names it.
     */
    public enum Type {
        AUDIO,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        static Type parse(String name) {
            return LIVE.name().equalsIgnoreCase(name) ? LIVE : AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * An http or https URL.
     */
    public boolean isRemote() {
        String scheme = (uri != null) ? Uri.parse(uri).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * A bundled asset: a name without a scheme, under the playlist's folder when that is set.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null;
    }

    /**
     * A remote file that can be saved to the cache; a live stream never ends, so it is not one.
     */
    public boolean isDownloadable() {
        return isRemote() && !type.isLive();
    }

    /**
     * Both items name the same file, whatever their other details.
     */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Trims the URI and removes "." and ".." segments, so two spellings of one URI compare equal.
     */
    static String normalizeUri(String uri) {
        String trimmed = uri.trim();
        try {
            return new URI(trimmed).normalize().toString();
        } catch (URISyntaxException e) {
            return trimmed;
        }
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("uri", uri)
                .put("title", title)
                .put("description", description)
                .put("album", album)
                .put("artist", artist)
                .put("year", year)
                .put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        AudioItem item = new AudioItem(json.getString("uri"), json.optString("title", null),
                json.optString("description", null), Type.valueOf(json.getString("type")));
        item.album = json.optString("album", null);
        item.artist = json.optString("artist", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualsHelper.equal(uri, other.uri) && EqualsHelper.equal(title, other.title)
                && EqualsHelper.equal(description, other.description) && EqualsHelper.equal(album, other.album)
                && EqualsHelper.equal(artist, other.artist) && EqualsHelper.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return (uri != null) ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
