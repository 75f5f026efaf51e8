package com.dalnerel.interinsuranceDev;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its texts, its playback settings and its tracks. PlaylistLoader and Storage save it
 * to a file in the app's files dir and load it back; PlaylistExpander and Builder build one from
 * the four track arrays. Each pair is one job under the two names the two playlist managers use.
 */
public class Playlist {
  private static final int FILE_VERSION = 1;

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

  /**
   * The file job that PlaylistLoader and Storage share. The file holds the time it was saved, the
   * playlist's fields and its tracks. A cancel, set through the subclass's state from another
   * thread, is checked before each track is read, and a cancelled load keeps no playlist.
   */
  abstract static class FileJob {
    Playlist playlist;

    FileJob(Playlist playlist) {
      this.playlist = playlist;
    }

    public abstract boolean isCancelled();

    /**
     * Records a step in the subclass's own state: LOADING or SAVING, then DONE or FAILED.
     */
    abstract void setStep(PlaylistLoader.LoaderState step);

    /**
     * Records when the file that was loaded or saved was saved, in the subclass's own field.
     */
    abstract void setSavedAt(long savedAt);

    /**
     * Reads the playlist from the file. A missing file gives a FileNotFoundException, one that
     * cannot be read an IOException.
     */
    public void load(Context context, String name) throws IOException {
      run(context, name, false);
    }

    public void save(Context context, String name) throws IOException {
      run(context, name, true);
    }

    private void run(Context context, String name, boolean saving) throws IOException {
      step(saving ? PlaylistLoader.LoaderState.SAVING : PlaylistLoader.LoaderState.LOADING);
      try {
        setSavedAt(saving ? write(context, name) : read(context, name));
        step(PlaylistLoader.LoaderState.DONE);
      } catch (IOException e) {
        step(PlaylistLoader.LoaderState.FAILED);
        throw e;
      }
    }

    private void step(PlaylistLoader.LoaderState step) {
      // A cancel stays the last word
      if (!isCancelled()) {
        setStep(step);
      }
    }

    private long write(Context context, String name) throws IOException {
      long savedAt = System.currentTimeMillis();
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
          context.openFileOutput(name, Context.MODE_PRIVATE)))) {
        out.writeInt(FILE_VERSION);
        out.writeLong(savedAt);
        out.writeUTF(playlist.id);
        out.writeUTF(playlist.title);
        out.writeUTF(playlist.description);
        out.writeUTF(playlist.category);
        out.writeUTF(playlist.author);
        out.writeUTF(playlist.artwork);
        out.writeInt(playlist.repeatCount);
        out.writeInt(playlist.repeatMode);
        out.writeInt(playlist.shuffleMode);
        out.writeInt(playlist.startPosition);
        out.writeInt(playlist.tracks.size());
        for (AudioItem track : playlist.tracks) {
          out.writeUTF(track.file);
          out.writeUTF(track.title);
          out.writeUTF(track.description);
          out.writeUTF(track.trackType);
        }
      }
      return savedAt;
    }

    private long read(Context context, String name) throws IOException {
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(
          context.openFileInput(name)))) {
        if (in.readInt() != FILE_VERSION) {
          throw new IOException("Not a playlist file: " + name);
        }
        long savedAt = in.readLong();
        Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
        loaded.description = in.readUTF();
        loaded.category = in.readUTF();
        loaded.author = in.readUTF();
        loaded.artwork = in.readUTF();
        loaded.repeatCount = in.readInt();
        loaded.repeatMode = in.readInt();
        loaded.shuffleMode = in.readInt();
        loaded.startPosition = in.readInt();
        for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
          loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
        }
        playlist = isCancelled() ? null : loaded;
        return savedAt;
      }
    }
  }

  /**
   * The 1597067617 manager's name for the file job.
   */
  public static class PlaylistLoader extends FileJob {
    public enum LoaderState { READY, LOADING, SAVING, DONE, FAILED, CANCELLED }

    public volatile LoaderState state = LoaderState.READY;
    /**
     * When the file was saved (System.currentTimeMillis), set by load and by save.
     */
    public long timestamp;

    public PlaylistLoader() {
      super(null);
    }

    public PlaylistLoader(Playlist playlist) {
      super(playlist);
    }

    @Override
    void setSavedAt(long savedAt) {
      timestamp = savedAt;
    }

    /**
     * The playlist the last load read; null when it was cancelled or failed.
     */
    public Playlist getPlaylist(Context context) {
      return playlist;
    }

    @Override
    void setStep(LoaderState step) {
      state = step;
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == LoaderState.FAILED;
    }

    public boolean isLoading() {
      return state == LoaderState.LOADING;
    }

    public boolean isSaving() {
      return state == LoaderState.SAVING;
    }
  }

  /**
   * The 1597067623 manager's name for the file job. It does not tell loading from saving: both
   * are RUNNING.
   */
  public static class Storage extends FileJob {
    public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    public volatile State state = State.PENDING;
    /**
     * When the file was saved (System.currentTimeMillis), set by load and by save.
     */
    public long savedAt;

    public Storage() {
      super(null);
    }

    public Storage(Playlist playlist) {
      super(playlist);
    }

    @Override
    void setSavedAt(long savedAt) {
      this.savedAt = savedAt;
    }

    /**
     * The playlist the last load read; null when it was cancelled or failed.
     */
    public Playlist toPlaylist(Context context) {
      return playlist;
    }

    @Override
    void setStep(PlaylistLoader.LoaderState step) {
      switch (step) {
        case DONE:
          state = State.DONE;
          break;
        case FAILED:
          state = State.FAILED;
          break;
        default:
          state = State.RUNNING;
      }
    }

    public boolean isPending() {
      return state == State.PENDING;
    }

    public boolean isRunning() {
      return state == State.RUNNING;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    public boolean isFailed() {
      return state == State.FAILED;
    }
  }

  /**
   * The building that PlaylistExpander and Builder share: a new playlist with the given id and
   * title and one track per entry of the four arrays. A cancel from another thread stops adding
   * tracks, and a cancelled job builds nothing: build() gives null.
   */
  abstract static class TrackJob {
    private enum Step { PENDING, RUNNING, BUILT }

    private final Playlist playlist;
    private volatile Step step = Step.PENDING;
    private volatile boolean cancelled;

    TrackJob(String id, String title) {
      playlist = new Playlist(id, title);
    }

    /**
     * Copies the subclass's own fields into the playlist being built.
     */
    abstract void copyFields(Playlist playlist);

    public TrackJob addTracks(String[] files, String[] titles, String[] descriptions,
        String[] trackTypes) {
      step = Step.RUNNING;
      for (int i = 0; i < files.length && !cancelled; i++) {
        playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      return this;
    }

    public Playlist build() {
      if (cancelled) {
        return null;
      }
      copyFields(playlist);
      step = Step.BUILT;
      return playlist;
    }

    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isRunning() {
      return !cancelled && step == Step.RUNNING;
    }

    public boolean isPending() {
      return !cancelled && step == Step.PENDING;
    }
  }

  /**
   * The 1597067617 manager's name for the building; it carries the playlist's texts.
   */
  public static class PlaylistExpander extends TrackJob {
    public String description = "";
    public String category = "";
    public String author = "";
    public String artwork = "";

    public PlaylistExpander(String id, String title) {
      super(id, title);
    }

    @Override
    void copyFields(Playlist playlist) {
      playlist.description = description;
      playlist.category = category;
      playlist.author = author;
      playlist.artwork = artwork;
    }
  }

  /**
   * The 1597067623 manager's name for the building; it carries the playback settings.
   */
  public static class Builder extends TrackJob {
    public int repeatCount;
    public int repeatMode;
    public int shuffleMode;
    public int startPosition;

    public Builder(String id, String title) {
      super(id, title);
    }

    @Override
    void copyFields(Playlist playlist) {
      playlist.repeatCount = repeatCount;
      playlist.repeatMode = repeatMode;
      playlist.shuffleMode = shuffleMode;
      playlist.startPosition = startPosition;
    }
  }
}
