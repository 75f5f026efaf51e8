/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, stores each
 * step's status in private shared preferences and reports results by local broadcast. A load
 * intent reads a file through a playlist loader and checks its age; on success the result becomes
 * the static current playlist. An expand intent builds a new playlist from the current one plus
 * four string-array resources, then may save it, and a save intent writes the current playlist.
 * Cancel intents are handled in onStartCommand on the main thread, which flags the running loader
 * or expander so the worker's later checks stop with a cancelled status.
 */
package com.dalnerel.interinsuranceDev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597067617_29984f92d7_PlaylistManager extends IntentService {

  /* Public Constants */
  public static String getActionPrefix() {
    // The prefix ends in a dot; every action and broadcast name appends to it, and the preferences
    // name is the prefix with that dot removed.
    return "com.dalnerel.interinsuranceDev.Audioplayer_1597067617_29984f92d7.PlaylistManager.";
  }

  /* Private Fields */
  private static final String SHARED_PREFS_NAME   = getActionPrefix().substring(0, getActionPrefix().length() - 1);

  /**
   * Set in onCreate, and every broadcast method uses it, so none may run before onCreate.
   */
  private LocalBroadcastManager  localBroadcaster;

  /**
   * Mirrors the value stored under "STATUS"; volatile because onDestroy reads it on the main
   * thread while onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status              = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each load or save so that onStartCommand and onDestroy can mark the running loader
   * cancelled.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set by a cancel intent on the main thread and read by the worker before expanding and after
   * loading.
   */
  private volatile boolean cancelled = false;
  /**
   * Static, so it outlives any single service instance; expand and save read it, and
   * broadcastLoaded, broadcastExpanded and setCurrentPlaylist replace it.
   */
  private static Playlist currentPlaylist;

  /* Public Constructors */
  public Audioplayer_1597067617_29984f92d7_PlaylistManager() {
    super("Audioplayer_1597067617_29984f92d7_PlaylistManager");
  }

  /* Static Methods */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // Stays UNKNOWN when the preferences are unavailable or no status has been stored yet; valueOf
    // throws IllegalArgumentException if the stored text is not a constant name.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences sharedPrefs =
        context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

    if (sharedPrefs != null) {
      if (sharedPrefs.contains("STATUS")) {
        status =
            PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /* Protected Methods */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // LOADING is stored first so other components polling readStatus can see that work is in
      // progress.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the maximum age is one day (24 × 60 × 60 × 1000 = 86400000 ms);
        // createLoadIntent passes 0, which turns the age check off.
        long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }

        Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

        // A cancel that arrived during the load replaces whatever status loadPlaylist set, so
        // nothing is announced as loaded even when a playlist was read.
        if (cancelled ||
            (playlistLoader != null && playlistLoader.isCancelled()) ||
            (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }

        // A null result means STALE, NOT_FOUND or ERROR_LOADING, and broadcastNotLoaded carries
        // that status to receivers.
        if (playlist != null) {
          broadcastLoaded(fileName, playlist);
        } else {
          broadcastNotLoaded(fileName);
        }

      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // The static reference is read once so the rest of the expansion works on one snapshot
        // even if another thread replaces it.
        Playlist inputPlaylist = currentPlaylist;
        if (inputPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String playlistId = inputPlaylist.id;
        Playlist outputPlaylist = null;
        // A missing resource extra leaves 0, which is not a valid resource id, so callers must
        // supply all four arrays.
        int filesResId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String outputFileName = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs the flag and a non-empty name; a null name passes this test, but
        // savePlaylist then stores ERROR_SAVING.
        boolean saveAfterExpanding =
            !"".equals(outputFileName) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else {
          Resources resources = getResources();
          if (resources != null) {
            playlistExpander =
                new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);

            if (playlistExpander != null) {
              String[] audioFiles = resources.getStringArray(filesResId);
              String[] audioTitles = resources.getStringArray(titlesResId);
              String[] audioDescriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);

              playlistExpander.description = inputPlaylist.description;
              playlistExpander.category = inputPlaylist.category;
              playlistExpander.author = inputPlaylist.author;
              playlistExpander.artwork = inputPlaylist.artwork;
              // Metadata is copied from the input first so the built playlist keeps it; the four
              // arrays are passed together as parallel track data.
              outputPlaylist = playlistExpander.addTracks(audioFiles, audioTitles, audioDescriptions, trackTypes).build();
            }
          }
        }

        // Catches a cancel that reached the expander while addTracks or build was running.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (outputPlaylist != null) {
          // Successfully expanded the playlist
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService gets the output playlist before broadcastExpanded makes it the current
          // one.
          AudioService.onPlaylistExpanded(outputPlaylist);

          // broadcastExpanded makes the output current before receivers run; saving follows, so
          // the status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
          broadcastExpanded(outputPlaylist);
          if (saveAfterExpanding) {
            savePlaylist(outputPlaylist, outputFileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        String fileName = intent.getStringExtra(EXTRA_FILENAME);

        // Saves whatever is current at this moment; a null playlist or name ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, fileName);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  /**
   * Shared by the save action and save-after-expanding; on IOException it prints the trace and
   * reports ERROR_SAVING with the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Kept in the field rather than a local so a cancel or onDestroy can reach the running save.
    playlistLoader = new Playlist.PlaylistLoader(playlist);

    if (playlistLoader != null) {
      try {
        playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect at once instead
   * of waiting behind the job in progress.
   */
  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        stopSelf();
      }
    }

    // Cancel intents still go to super and are queued, reaching onHandleIntent where that branch
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // While the stored status is SAVING the loader is left alone, so destroying the service does
    // not cancel a save in progress.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null) {
        if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }

    // Only a running or pending expander is cancelled here.
    if (playlistExpander != null) {
      if (playlistExpander.isRunning() || playlistExpander.isPending()) {
        playlistExpander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  public void onCreate() {
    // Always call super().onCreate()
    super.onCreate();

    // Obtained after super.onCreate so the context is ready before any broadcast is sent.
    localBroadcaster = LocalBroadcastManager.getInstance(this);
  }

  /* Private Methods */
  static Intent createLoadIntent(Context context, String fileName) {
    // Construct an intent that will execute this service
    Intent intent = new Intent(
        ACTION_LOAD,
        null,
        context,
        Audioplayer_1597067617_29984f92d7_PlaylistManager.class);
    // The file name is the only value the load action requires; an empty one ends in
    // ERROR_LOADING.
    intent.putExtra(EXTRA_FILENAME, fileName);
    // A maximum age of 0 loads the file however old it is.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    // Return the intent
    return intent;
  }

  /**
   * Field and preferences are updated together so readStatus in other components matches the value
   * broadcast with an error.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    storeStatus("STATUS", status);
  }

  private void storeStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

      if (prefsEditor != null) {
        prefsEditor.putString(key, status.name());
        // commit writes synchronously, so the status is stored before the broadcast that follows
        // it is sent.
        prefsEditor.commit();
      }
    }
  }

  /**
   * Returns null on stale, not found, I/O error, cancel or loader failure. On cancel the status is
   * left at LOADING for the caller to replace; on failure it is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
    Playlist loadedPlaylist = null;

    playlistLoader = new Playlist.PlaylistLoader();

    if (playlistLoader != null) {
      try {
        // The time is taken before loading, so the time spent loading is not counted toward the
        // file's age.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, fileName);
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
          if (playlistLoader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // Example: with a maximum of 86400000 and a timestamp 90000000 ms before now, the age
        // exceeds the maximum and the result is STALE; a timestamp later than now gives a negative
        // age, which is also STALE.
        long ageMilliSecs = now - playlistLoader.timestamp;

        // A non-positive maximum age disables the staleness check
        if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          loadedPlaylist = playlistLoader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService gets the playlist here, before broadcastLoaded makes it the current one.
          AudioService.onPlaylistLoaded(loadedPlaylist);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is caught ahead of IOException because it is a subclass and gets
        // its own NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return loadedPlaylist;
  }

  private void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * Receivers tell failures apart by the status name; the file name and playlist id are added only
   * when known.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcaster.sendBroadcast(intent);
  }

  private void broadcastLoaded(String fileName, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The static playlist is replaced before sending, so receivers calling getCurrentPlaylist
      // see the new one.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      localBroadcaster.sendBroadcast(intent);
    }
  }

  private void broadcastNotLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, fileName);
    localBroadcaster.sendBroadcast(intent);
  }

  private void broadcastExpanded(Playlist expandedPlaylist) {
    if (expandedPlaylist != null) {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = expandedPlaylist;
      intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
      localBroadcaster.sendBroadcast(intent);
    }
  }

  /**
   * The four request actions that onHandleIntent dispatches on; only the load intent is built
   * here, by createLoadIntent.
   */
  private static final String ACTION_LOAD =
      getActionPrefix() + "action.LOAD";
  private static final String ACTION_SAVE =
      getActionPrefix() + "action.SAVE";
  private static final String ACTION_EXPAND =
      getActionPrefix() + "action.EXPAND";
  private static final String ACTION_CANCEL =
      getActionPrefix() + "action.CANCEL";

  /* Broadcast Constants */
  private static final String ACTION_PLAYLIST_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_SAVED =
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_EXPANDED =
      getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_ERROR =
      getActionPrefix() + "broadcast.ERROR";

  /* Extra Keys for Intents */
  private static final String EXTRA_FILENAME =
      "com.dalnerel.interinsuranceDev.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.dalnerel.interinsuranceDev.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID =
      "com.dalnerel.interinsuranceDev.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.dalnerel.interinsuranceDev.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.dalnerel.interinsuranceDev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.dalnerel.interinsuranceDev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.dalnerel.interinsuranceDev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID =
      "com.dalnerel.interinsuranceDev.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS =
      "com.dalnerel.interinsuranceDev.PlaylistManager.extra.STATUS";

  /**
   * Replaces the playlist that expand and save read, without any load or broadcast.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audioplayer_1597067617_29984f92d7_PlaylistManager.currentPlaylist = currentPlaylist;
  }
}
