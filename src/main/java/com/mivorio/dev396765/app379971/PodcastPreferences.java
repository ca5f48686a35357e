/*
 * Reads the chosen player type from a private preferences file, falling back to STREAM when none
 * is stored.
 */
package com.mivorio.dev396765.app379971;

import android.content.Context;

/**
 * The listener's stored player preferences.
 */
public final class PodcastPreferences {

    private static final String PREFERENCES = "com.mivorio.dev396765.app379971.PodcastPreferences";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
