/*
 * Looks up one setting, the player type, which is stored by constant name in an app-private
 * preferences file.
 */
package com.mivorio.dev614087.app1011310;

import android.content.Context;

/**
 * The podcast settings, kept in their own preferences file.
 */
public class PodcastPreferences {
    private static final String PREFERENCES = "com.mivorio.dev614087.app1011310.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    /** The chosen player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // Enum.valueOf throws IllegalArgumentException when the stored text names no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
