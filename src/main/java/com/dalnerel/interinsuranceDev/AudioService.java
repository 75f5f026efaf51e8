package com.dalnerel.interinsuranceDev;

import android.util.Log;

/**
 * What the audio service hears from the playlist managers: it logs each playlist it is told of.
 */
public class AudioService {
  /**
   * A playlist was read from its file; the manager makes it the current one next.
   */
  static void onPlaylistLoaded(Playlist playlist) {
    Log.i("AudioService", "Playlist " + playlist.id + " loaded with "
        + playlist.tracks.size() + " tracks");
  }

  /**
   * The current playlist has been expanded into the one given here, which the manager makes the
   * current one next.
   */
  static void onPlaylistExpanded(Playlist playlist) {
    Log.i("AudioService", "Playlist " + playlist.id + " expanded to "
        + playlist.tracks.size() + " tracks");
  }
}
