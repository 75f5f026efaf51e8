/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist, expanding the
 * current playlist with tracks from string-array resources, and saving it. Results go out as local
 * broadcasts that carry the filename, the playlist id or the status name. The process-wide current
 * playlist is kept in a static field that load and expand replace on success. Each status change
 * is written to SharedPreferences, so static helpers can query it without a service reference. A
 * cancel request is handled on the main thread in onStartCommand, which flags and cancels the
 * running Storage or Builder that the worker thread is still using.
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

/**
 * Loads, expands and saves playlists in the background on behalf of an activity.
 *
 */
public class Audioplayer_1597067623_a865376683_PlaylistManager extends IntentService {

    /**
     * action parameters
     */
    static final String ACTION_LOAD = "com.dalnerel.interinsuranceDev.Audioplayer_1597067623_a865376683.PlaylistManager.action.LOAD";
    /**
     * Each action selects one branch of onHandleIntent; cancel is acted on earlier, in
     * onStartCommand, and its queued intent then does nothing.
     */
    private static final String ACTION_SAVE = "com.dalnerel.interinsuranceDev.Audioplayer_1597067623_a865376683.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.dalnerel.interinsuranceDev.Audioplayer_1597067623_a865376683.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.dalnerel.interinsuranceDev.Audioplayer_1597067623_a865376683.PlaylistManager.action.CANCEL";

    /**
     * extra parameters
     */
    private static final String EXTRA_FILENAME = "com.dalnerel.interinsuranceDev.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or below turns off the age check in load, because that check only runs when
     * the limit is above zero.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalnerel.interinsuranceDev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource ids name parallel string arrays that are passed together to
     * Builder.addTracks; all four are read with a default of 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalnerel.interinsuranceDev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalnerel.interinsuranceDev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalnerel.interinsuranceDev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalnerel.interinsuranceDev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand intent also carries a filename that is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalnerel.interinsuranceDev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the status name in error and not-loaded broadcasts, so receivers can tell STALE,
     * NOT_FOUND or an error apart.
     */
    private static final String EXTRA_STATUS = "com.dalnerel.interinsuranceDev.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalnerel.interinsuranceDev.PlaylistManager.extra.PLAYLIST_ID";

    /*
     * Default to a 24-hour cache for parsed playlists.
     */
    private static final long DEFAULT_MAX_CACHE_AGE_MS = 1000L * 60L * 60L * 24L;

    /**
     * SharedPreferences file that holds the single "STATUS" key written by saveStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.dalnerel.interinsuranceDev.Audioplayer_1597067623_a865376683.PlaylistManager";

    private static final String BROADCAST_PREFIX = "com.dalnerel.interinsuranceDev.Audioplayer_1597067623_a865376683.PlaylistManager.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

    /**
     * Exposes the prefix that every broadcast action starts with, so receivers can match on it.
     */
    public static String packagePrefix() {
        return BROADCAST_PREFIX;
    }

    /*
     * Basic paradigm:  call this intent service with a playlist filename; it
     * will parse the playlist and cache it in the background, then notify using LocalBroadcast
     * when the parsed playlist object is available for use/consumption.  The user of the class
     * need not check for load completion.
     */

    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and checked by the worker during load and expand.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent Storage from load or save so that onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.Storage loader;
    private volatile Playlist.Builder expander;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1597067623_a865376683_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1597067623_a865376683_PlaylistManager");
    }

    /**
     * Static and shared by all instances; it keeps the last playlist set by a successful load or
     * expand, or by setCurrentPlaylist, after the service stops.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597067623_a865376683_PlaylistManager.class);
        intent.putExtra(Audioplayer_1597067623_a865376683_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        // A max age of 0 means load accepts a saved playlist of any age and never reports it as
        // STALE.
        intent.putExtra(Audioplayer_1597067623_a865376683_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Methods related to storing this service's state.  The status is read from SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS")) {
            // The stored string is always a status.name() written by saveStatus, so valueOf maps
            // it back to the same constant.
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Whether the stored status says that a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so the answer reflects the last setStatus call even after
        // the service instance has been destroyed.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastToActivityIntent = new Intent();
        broadcastToActivityIntent.setAction(BROADCAST_ERROR);
        broadcastToActivityIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one set just before this call, such as CANCELLED_LOADING or
        // ERROR_SAVING.
        broadcastToActivityIntent.putExtra(EXTRA_STATUS, status.name());
        // Null filename or id extras are left out, so receivers must allow for either being
        // absent.
        if (filename != null) {
            broadcastToActivityIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastToActivityIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastToActivityIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastToActivityIntent = new Intent();
        broadcastToActivityIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastToActivityIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastToActivityIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastToActivityIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // shutting down the service; cancel the thread that might be loading the playlist.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.Storage.State.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called asynchronously to load, expand or save a playlist.
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time, so a load, expand and save never overlap
        // within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to the 24-hour default only when the extra is missing;
                // createLoadIntent always supplies 0.
                final long maxCacheAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_CACHE_AGE_MS);
                // A missing or empty filename skips loading and goes straight to ERROR_LOADING
                // with an error broadcast that has no filename extra.
                if ((playlistFilename != null) && !"".equals(playlistFilename)) {
                    Playlist playlist = load(playlistFilename, maxCacheAgeInMs);
                    // Cancellation is checked before the result, so a cancel that lands after a
                    // successful read still reports CANCELLED_LOADING and leaves the current
                    // playlist unchanged.
                    if (cancelled ||((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        // playlist loaded successfully; notify the caller.
                        Intent broadcastToActivityIntent = new Intent();
                        broadcastToActivityIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastToActivityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastToActivityIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastToActivityIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastToActivityIntent);
                    } else {
                        // couldn't load playlist; notify the caller.
                        Intent broadcastToActivityIntent = new Intent();
                        broadcastToActivityIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastToActivityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is whatever load left: STALE, NOT_FOUND, ERROR_LOADING,
                        // or still LOADING.
                        broadcastToActivityIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastToActivityIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastToActivityIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // asked to expand the previous playlist to a new size.
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local snapshot of the static playlist so the expansion works on one
                // object even if setCurrentPlaylist is called meanwhile.
                Playlist currentPlaylist = Audioplayer_1597067623_a865376683_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String originalPlaylistId = currentPlaylist.id;
                // The caller must supply all four array ids; each defaults to 0 when missing.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int textsResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set, save is
                // still called and then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist updatedPlaylist = null;
                // A cancel that arrived before expansion started returns here without building
                // anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                } else {
                    if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the current id and title, and the lines below
                            // copy repeat, shuffle and start position, so the expanded playlist
                            // keeps its playback settings.
                            expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                // build the expanded playlist from the resource arrays
                                String playlistFiles[] = resources.getStringArray(filesResId);
                                String playlistTexts[] = resources.getStringArray(textsResId);
                                String playlistDescriptions[] = resources.getStringArray(descriptionsResId);
                                String playlistTypes[] = resources.getStringArray(trackTypesResId);
                                expander.repeatCount = currentPlaylist.repeatCount;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.startPosition = currentPlaylist.startPosition;

                                // The four arrays are handed over as parallel lists; a null build
                                // result ends in ERROR_EXPANDING below.
                                Playlist expandedPlaylist = expander.addTracks(playlistFiles,playlistTexts,playlistDescriptions,playlistTypes).build();
                                if (expandedPlaylist != null) {
                                    updatedPlaylist = expandedPlaylist;
                                }
                            }
                        }
                    }
                }
                // Checked after the build because onStartCommand can cancel the builder from the
                // main thread while addTracks or build is running.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (updatedPlaylist != null) {
                    // notify the audio service that the playlist has been expanded.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives the expanded playlist before the static field and
                    // the listeners are updated.
                    AudioService.onPlaylistExpanded(updatedPlaylist);
                    // notify listeners that the expanded playlist is available
                    Intent broadcastToActivityIntent = new Intent();
                    broadcastToActivityIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastToActivityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1597067623_a865376683_PlaylistManager.currentPlaylist = updatedPlaylist;
                    broadcastToActivityIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastToActivityIntent);
                    if (saveAfterExpanding) {
                        // The save runs after the expanded broadcast and sends its own SAVED or
                        // error broadcast.
                        save(updatedPlaylist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist is at this moment; if it is null, save sends
                // ERROR_SAVING.
                save(currentPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Returns null when the read is cancelled, fails, finds no file, hits an I/O error or is too
     * old; the status set here tells those cases apart for the caller's broadcast.
     */
    private Playlist load(String filename, long maxAgeInMs) {
        Playlist result = null;
        // first try to load the playlist from disk
        loader = new Playlist.Storage();
        if (loader != null) {
            try {
                // The age is measured from the saved timestamp to the moment just before reading
                // began.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // if we're able to load the playlist and it isn't too old or the caller doesn't care if it's
                    // too old, then set the playlist and we're done.
                    final long deltaInMs = currentTime - loader.savedAt;
                    // Example: with the 24-hour limit of 86,400,000 ms and a playlist saved 25
                    // hours earlier, delta is 90,000,000, which exceeds the limit, so the status
                    // is STALE and null is returned. A negative delta, meaning a saved time later
                    // than now, is also treated as stale.
                    if ((maxAgeInMs > 0) && ((deltaInMs < 0) || (deltaInMs > maxAgeInMs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the loaded playlist here, before
                        // onHandleIntent checks for cancellation.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void save(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips writing and falls through to
        // ERROR_SAVING.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // now save it
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a storage wrapping the playlist, and with SAVING set,
            // onDestroy will not cancel it.
            loader = new Playlist.Storage(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                } catch (IOException e) {
                    // An I/O failure leaves saved false, so the error path below sets
                    // ERROR_SAVING.
                    e.printStackTrace();
                }
            }
        }
        if (saved) {
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Handles a cancel request as soon as it arrives instead of queueing it: marks the service as
     * cancelled, stops any running load or expansion and stops the service.
     * @param intent The original Intent that started the service.
     * @param flags Constants indicating how to handle the service.
     * @param startId A unique integer representing this specific request to start.
     *
     * @return The status of the request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while the worker may still be
        // inside load or build; marking the storage and builder cancelled lets those paths report
        // cancellation.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.Storage.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id stops the whole service, so onDestroy runs next.
            stopSelf();
        }
        // The cancel intent is still queued through the superclass, where onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field used for broadcasts and persists the same value for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call that
                // follows already sees the new value.
                editor.commit();
            }
        }
    }
}
