/*
 * Reads artist, album and year tags through MediaMetadataRetriever, from an asset's descriptor
 * when one is given, else from a URL. Runtime exceptions from setting the source or extracting
 * tags turn into a null result, as does a source with none of the three tags. The finally block
 * releases the retriever and closes the descriptor, so retrieve owns the descriptor passed in.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's artist, album and year tags.
 */
final class MediaMetadata {
    final String artist;
    final String album;
    final String year;

    private MediaMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of an asset, or else of a URL.
     *
     * @return null when the source can't be read or has none of the tags
     */
    static MediaMetadata retrieve(AssetFileDescriptor afd, String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (afd != null) {
                // The start offset and length limit reading to the asset's own bytes within the
                // file that the descriptor opens.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Each tag may be null on its own; an object is made when at least one of the three is
            // present.
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new MediaMetadata(artist, album, year);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                if (afd != null) {
                    afd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
