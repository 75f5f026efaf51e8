package com.dalnerel.interinsuranceDev;

/** SKELETON: to be written (issue 6). */
public class AudioService {
  static void onPlaylistLoaded(Playlist playlist) { }
  static void onPlaylistExpanded(Playlist playlist) { }
}
