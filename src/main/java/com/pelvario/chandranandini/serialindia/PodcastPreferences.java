/*
 * Always answers PlayerType.STREAM; the Context argument is never read.
 */
package com.pelvario.chandranandini.serialindia;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
