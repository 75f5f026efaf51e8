package com.dalnerel.interinsuranceDev;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** SKELETON: to be written (issue 6). */
public class Playlist {
  public String id = "";
  public String title = "";
  public String description = "";
  public String category = "";
  public String author = "";
  public String artwork = "";
  public int repeatCount;
  public int repeatMode;
  public int shuffleMode;
  public int startPosition;
  public final List<AudioItem> tracks = new ArrayList<>();

  public Playlist(String id, String title) {
    this.id = id;
    this.title = title;
  }

  public static class PlaylistLoader {
    public enum LoaderState { CANCELLED }
    public volatile LoaderState state;
    public long timestamp;
    public PlaylistLoader() { }
    public PlaylistLoader(Playlist playlist) { }
    public void load(Context context, String name) throws IOException { throw new IOException(); }
    public void save(Context context, String name) throws IOException { throw new IOException(); }
    public Playlist getPlaylist(Context context) { return null; }
    public boolean isCancelled() { return false; }
    public boolean hasFailed() { return false; }
    public boolean isLoading() { return false; }
    public boolean isSaving() { return false; }
  }

  public static class Storage {
    public enum State { CANCELLED }
    public volatile State state;
    public long savedAt;
    public Storage() { }
    public Storage(Playlist playlist) { }
    public void load(Context context, String name) throws IOException { throw new IOException(); }
    public void save(Context context, String name) throws IOException { throw new IOException(); }
    public Playlist toPlaylist(Context context) { return null; }
    public boolean isPending() { return false; }
    public boolean isRunning() { return false; }
    public boolean isCancelled() { return false; }
    public boolean isFailed() { return false; }
  }

  public static class PlaylistExpander {
    public String description, category, author, artwork;
    public PlaylistExpander(String id, String title) { }
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
    public Playlist build() { return null; }
    public void cancel() { }
    public boolean isCancelled() { return false; }
    public boolean isRunning() { return false; }
    public boolean isPending() { return false; }
  }

  public static class Builder {
    public int repeatCount, repeatMode, shuffleMode, startPosition;
    public Builder(String id, String title) { }
    public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
    public Playlist build() { return null; }
    public void cancel() { }
    public boolean isCancelled() { return false; }
    public boolean isRunning() { return false; }
    public boolean isPending() { return false; }
  }
}
