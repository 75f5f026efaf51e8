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
   * The current playlist, given here, has been expanded; the manager makes the expanded one the
   * current one next.
   */
  static void onPlaylistExpanded(Playlist playlist) {
    Log.i("AudioService", "Playlist " + playlist.id + " expanded from "
        + playlist.tracks.size() + " tracks");
  }
}
