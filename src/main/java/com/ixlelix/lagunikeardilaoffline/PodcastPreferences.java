/*
 * Reads the playback mode saved under PLAYER_TYPE in the private PodcastPreferences file, falling
 * back to STREAM when none is stored.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
