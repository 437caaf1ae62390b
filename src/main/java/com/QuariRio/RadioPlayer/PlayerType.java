package com.QuariRio.RadioPlayer;

/**
 * How the screens play their tracks, as kept in PodcastPreferences.
 */
public enum PlayerType {
    STREAM
}
