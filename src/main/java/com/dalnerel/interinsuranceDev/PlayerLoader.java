package com.dalnerel.interinsuranceDev;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Loads an audio file into a new {@link Player} and tells a {@link PlayerCallback} how the load ended.
 */
public class PlayerLoader {
    /**
     * Receives the end of a load.
     */
    public interface PlayerCallback {
        /**
         * @param message
         *            Error message.
         * @param errorCode
         *            -1 when the source can't be opened, -3 when the player can't prepare it.
         */
        void onError(String message, int errorCode);

        void onLoaded(Player player);
    }

    private final Context context;

    /**
     * Creates an instance.
     *
     * @param context
     *            The context the error messages come from.
     */
    PlayerLoader(Context context) {
        this.context = context;
    }

    /**
     * Opens the file and prepares it off the main thread; the callback, then whenDone, run on the
     * main thread once the load has ended. A source that can't be opened ends it at once.
     *
     * @param file
     *            A URI or local path.
     * @param callback
     *            Told of the loaded player or of the error.
     * @param whenDone
     *            Runs after the callback, whichever way the load ended.
     */
    void load(final String file, final PlayerCallback callback, final Runnable whenDone) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(file);
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            callback.onError(context.getString(R.string.unable_to_open_track, file), -1);
            whenDone.run();
            return;
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // From here on a playback error is no longer a failed load.
                mp.setOnErrorListener(null);
                callback.onLoaded(new Player(mp));
                whenDone.run();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.release();
                callback.onError(context.getString(R.string.unable_to_play_track, file), -3);
                whenDone.run();
                return true;
            }
        });
        mediaPlayer.prepareAsync();
    }
}
