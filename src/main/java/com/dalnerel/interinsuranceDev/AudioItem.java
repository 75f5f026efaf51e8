package com.dalnerel.interinsuranceDev;

/**
 * One track of a playlist: the file (a URI or a local path) that a Player plays, and its texts.
 */
public class AudioItem {
  public final String file;
  public final String title;
  public final String description;
  public final String trackType;

  public AudioItem(String file, String title, String description, String trackType) {
    this.file = file;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }
}
