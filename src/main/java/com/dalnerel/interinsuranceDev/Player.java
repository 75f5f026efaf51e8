package com.dalnerel.interinsuranceDev;

import android.media.MediaPlayer;

/**
 * A track loaded by {@link PlayerLoader}: a prepared MediaPlayer, ready to start.
 */
public class Player {
    final MediaPlayer mediaPlayer;

    /**
     * Creates an instance.
     *
     * @param mediaPlayer
     *            A prepared media player.
     */
    Player(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Starts playback.
     */
    void start() {
        mediaPlayer.start();
    }

    /**
     * Stops playback and frees the media player.
     */
    void release() {
        mediaPlayer.release();
    }
}
