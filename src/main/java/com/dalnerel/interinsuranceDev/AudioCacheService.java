package com.dalnerel.interinsuranceDev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service keeps track of downloaded audio files in an AudioCacheMap. Downloads are handed to the
 * FileDownloader service, while the cache map itself is saved and loaded through the AudioCacheSaver and
 * AudioCacheLoader services. Status changes are reported through local broadcasts.
 */

public class AudioCacheService extends Service
        implements CacheManager {

    // Cache maps kept by their file name
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * An empty name means the current map has no file. Saves are then skipped, and the first
     * switchToCache merges this map into the target.
     */
    private String currentCacheName = "";

    // Keep track of operations running asynchronously and let them nest
    private int foregroundCount;
    /**
     * Both times are System.currentTimeMillis values. They start at 0, so a new service counts as
     * unchanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When the running save started; a change after it is not in that save.
     */
    private long saveStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcastManager;
    private CacheManager.StatusListener statusListener;
    /**
     * Holds URIs handed to the downloader and not yet finished. It is null whenever it is empty.
     */
    private Set<String> pendingDownloads;

    // Members to handle current operations
    private final AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(final String fromUri, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            }
            else {
                final String errorMsg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(fromUri, errorMsg);
            }
        }   // onFileDeleted()
    };

    /**
     * Field initializers run in textual order, so deleteListener above is already set when this
     * map is built. The status listener is declared below and is attached in onCreate instead.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    private final CacheManager.StatusListener internalStatusListener = new CacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(final String fromUri, final CacheItem.CacheItemState status) {
            // Broadcast this status change
            markChanged();
            final Intent intent = new Intent();
            intent.setAction("com.dalnerel.interinsuranceDev.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, so receivers have to parse it back with valueOf.
            intent.putExtra("com.dalnerel.interinsuranceDev.extra.STATUS", status.name());
            intent.putExtra("com.dalnerel.interinsuranceDev.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);

            // If we forwarded these messages then continue doing so
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }   // onStatusChanged()
    };

    /**
     * An empty value means no load or save is in flight. Otherwise it holds the file name that the
     * matching receiver waits for.
     */
    private String currentLoadFilename;
    private String currentSaveFilename;
    /**
     * When non-empty, this name is loaded as soon as the running save finishes, is cancelled or
     * fails.
     */
    private String pendingCacheName = "";

    // Receivers
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * A null map removes the entry. A null or empty name is ignored, so nothing is ever stored
     * under "".
     */
    public static void setCacheMap(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }   // setCacheMap() [static]

    /**
     * Returns null for a null or empty name, before any map has been set, or for a name that was
     * never registered.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        // Return a cache map for a given cache map file name
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }

        return null;
    }   // getCacheMap()

    /**
     * Written to the "AudioCacheService" preferences as "notfound_" plus the name. mergeAndDelete
     * reads it to skip starting a loader. apply writes asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        // Mark that there's no buffer file for this filename - to prevent reloading it all the time
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs
                    = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor prefsEdit = prefs.edit();

                if (prefsEdit != null) {
                    prefsEdit.putBoolean("notfound_" + filename, true);
                    prefsEdit.apply();
                }
            }
        }
    }   // markNotFound() [static]

    private void startForegroundNotification(final Notification notification) {
        // Each call adds one hold. startForeground with the same id replaces the notification
        // instead of adding another.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }   // startForegroundNotification()

    private void markChanged() {
        // Mark that our cache has changed since our last save
        lastChangeTime = System.currentTimeMillis();
    }   // markChanged()

    private void markSaved() {
        // Mark that our cache has been saved as it stood when the save started
        lastSaveTime = saveStartTime;
    }   // markSaved()

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save's start counts as
     * saved.
     */
    private boolean hasChangedSinceSave() {
        // Did something change in our cache?
        return lastChangeTime > lastSaveTime;
    }   // hasChangedSinceSave()

    private NotificationCompat.Builder getNotificationBuilder() {
        // Create (if needed) and return the Notification builder
        if (notificationBuilder == null) {
            // The builder is shared by all downloads. Text set for one download stays until it is
            // overwritten, which is why startDownload resets it to "". setOnlyAlertOnce keeps
            // repeated progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                ;
        }

        return notificationBuilder;
    }   // getNotificationBuilder()

    private void addPending(final String fromUri) {
        // Add a file to the list of pending downloads
        // Create the set if needed
        if (pendingDownloads == null) {
            // Cheap for the few entries expected. Adding a URI that is already there changes
            // nothing.
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(fromUri);
    }   // addPending()

    final boolean isPending(final String fromUri) {
        // Is this file pending to be downloaded?
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }   // isPending()

    private void removePending(final String fromUri) {
        // Remove a download notice
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);

            // Did we empty out the list?
            if (pendingDownloads.isEmpty()) {
                // Dropping the empty set lets isPending answer false without a lookup.
                pendingDownloads = null;
            }
        }
    }   // removePending()

    private void onDownloadFinished() {
        // Work out whether we remove our downloader foreground status
        --foregroundCount;

        // Extra finish messages cannot push the count below zero. For example, two downloads give
        // a count of 2. The first finish drops it to 1 and the notification stays. The second
        // drops it to 0, which saves and removes the notification.
        if (foregroundCount <= 0) {
            // Unconditionally set it back to zero
            foregroundCount = 0;
            // The save is started before the notification goes, while the service is still in the
            // foreground.
            saveIfChanged();
            stopForeground(true);
        }
    }   // onDownloadFinished()

    @Override
    public IBinder onBind(final Intent intent) {
        // A new binder is made for each bind. It wraps this service instance.
        return new ServiceBinder<>(this);
    }   // onBind()

    @Override
    public int onStartCommand(final Intent intent, final int flags, int startId) {
        // Every start intent must carry an action, since equals is called on it directly. With
        // START_NOT_STICKY the system does not redeliver a null intent.
        final String action = intent.getAction();

        if (action.equals("com.dalnerel.interinsuranceDev.AudioCache.action.START")) {
            // Do nothing - service created
        }
        else if (action.equals("com.dalnerel.interinsuranceDev.AudioCache.action.SAVE_CACHE")) {
            // Save the cache under the given name - or the current one
            String cacheName = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FILENAME");

            // An empty name falls back to the current cache. If both are empty, startSaver ignores
            // the request.
            if (cacheName == null || cacheName.length() == 0) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    cacheName = currentCacheName;
                }
            }

            // We may optionally not save a cache if it did not change
            if (!intent.getBooleanExtra("com.dalnerel.interinsuranceDev.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(cacheName);
            }
        }
        else if (action.equals("com.dalnerel.interinsuranceDev.AudioCache.action.LOAD_CACHE")) {
            // Find this cache - if it's not loaded already
            String cacheName = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FILENAME");

            // Use the default cache name?
            if ((cacheName == null || cacheName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                cacheName = currentCacheName;
            }

            startLoad(cacheName);
        }
        else if (action.equals("com.dalnerel.interinsuranceDev.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        }
        else if (action.equals("com.dalnerel.interinsuranceDev.AudioCache.action.DOWNLOAD")) {
            // Start downloading a file to our cache
            final String fromUri = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.dalnerel.interinsuranceDev.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dalnerel.interinsuranceDev.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalnerel.interinsuranceDev.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dalnerel.interinsuranceDev.AudioCache.action.DELETE")) {
            // Delete a cache item
            final String fromUri = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // If the process is killed, the service is not restarted on its own. The pending set,
        // foreground count and current names start empty in the next instance.
        return START_NOT_STICKY;
    }   // onStartCommand()

    @Override
    public void onCreate() {
        // Call parent first
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one passed to the builder in getNotificationBuilder.
            // Low importance posts without sound.
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Make sure we have a cache map of our own
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        // Set here and moved to any map switched in later, so status broadcasts always come from
        // whichever map is current.
        cacheMap.statusListener = internalStatusListener;

        // Always track file download status within our service
        if (downloaderReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process.
            final IntentFilter intentFilter = new IntentFilter("com.dalnerel.interinsuranceDev.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalnerel.interinsuranceDev.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalnerel.interinsuranceDev.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalnerel.interinsuranceDev.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalnerel.interinsuranceDev.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Set up the saver receiver only when needed
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalnerel.interinsuranceDev.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalnerel.interinsuranceDev.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalnerel.interinsuranceDev.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                currentSaveFilename = "";
            }
        }

        // Set up the loader, too
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalnerel.interinsuranceDev.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalnerel.interinsuranceDev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dalnerel.interinsuranceDev.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalnerel.interinsuranceDev.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                currentLoadFilename = "";
            }
        }

        // Finally, set up for getting updates from our cache item updater
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalnerel.interinsuranceDev.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dalnerel.interinsuranceDev.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dalnerel.interinsuranceDev.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }   // onCreate()

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }   // onTaskRemoved()

    @Override
    public void onLowMemory() {
        // Let the parent do this
        super.onLowMemory();
    }   // onLowMemory()

    @Override
    public boolean onUnbind(final Intent intent) {
        // Allow rebinding to this service instance
        return true;
    }   // onUnbind()

    @Override
    public void onDestroy() {
        // Stop getting late-arriving status messages
        if (downloaderReceiver != null) {
            // Receivers are unregistered before cacheMap is set to null below, because their
            // handlers use cacheMap without a null check.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            currentSaveFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            currentLoadFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any changes
        saveIfChanged();

        if (cacheMap != null) {
            // The map may stay in the shared static table after this service is gone, so its
            // callbacks into this instance are cut here.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        // The parent is called last, after the final save request has been sent.
        super.onDestroy();
    }   // onDestroy()

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentCacheName, cacheMap);
        }
    }   // saveIfChanged()

    private void startSaver(final String cacheName, final AudioCacheMap cacheMap) {
        // Save the cache map to the specified name
        if (cacheName != null && cacheName.length() > 0 && cacheMap != null) {
            // Don't try to save to the same file twice at the same time
            if (!cacheName.equals(currentSaveFilename)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under its name before the saver starts, because the intent
                // carries only the file name.
                setCacheMap(cacheName, cacheMap);
                intent.putExtra("com.dalnerel.interinsuranceDev.extra.FILENAME", cacheName);
                // The saver receiver clears this on SAVED, CANCELLED or ERROR for this name. Until
                // then, another save to the same name is dropped, not queued.
                currentSaveFilename = cacheName;
                saveStartTime = System.currentTimeMillis();
                // On Android O and later, a service started this way has to call startForeground
                // soon after it starts, or the system stops it.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }   // startSaver()

    /*
     * Caching Interface
     */

    final void startLoad(final String cacheName) {
        // Start loading a cache asynchronously
        if (cacheName != null && cacheName.length() > 0) {
            // Don't try to load the same file twice at the same time
            if (!cacheName.equals(currentLoadFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalnerel.interinsuranceDev.extra.FILENAME", cacheName);
                // Set before the loader starts, so a second request for the same file is ignored
                // until the loader reports back for it.
                currentLoadFilename = cacheName;
                startService(intent);

                // If this is the file we were waiting for, no longer wait for it
                if (cacheName.equals(pendingCacheName)) {
                    pendingCacheName = "";
                }
            }
        }
    }   // startLoad()

    public final void switchToCache(final String cacheName) {
        // Switch to this cache as our current map
        if (cacheName.length() > 0) {
            if (cacheMap != null) {
                // Switching to the cache already in use does nothing, so the map is neither saved
                // nor reloaded.
                if (cacheName.equals(currentCacheName)) {
                    return;
                }

                // Without a current cache name, merge our current map into the new one
                if (currentCacheName == null || currentCacheName.length() <= 0) {
                    // An unnamed map has no file of its own, so its items are merged into the
                    // target instead of being saved.
                    switchCache(cacheName, true);
                    return;
                }

                // Save the current cache as it was
                setCacheMap(currentCacheName, cacheMap);
                saveCache(currentCacheName);
            }

            // Also reached when cacheMap is null, in which case nothing is saved first.
            switchCache(cacheName, false);
        }
    }   // switchToCache()

    /**
     * With mergeAndDelete false, the outgoing map is left alone.
     */
    private void switchCache(final String cacheName, boolean mergeAndDelete) {
        // Use the cache map with the specified name - merging our current one into it if asked to
        final AudioCacheMap newCacheMap = getCacheMap(cacheName);

        if (newCacheMap == null) {
            // We did not have this cache - need to load it
            final AudioCacheMap placeholderMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

            if (mergeAndDelete && cacheMap != null) {
                placeholderMap.merge(cacheMap);
            }

            cacheMap = placeholderMap;
            // Migrate the listener
            cacheMap.statusListener = internalStatusListener;
            // Register the cache under this name
            setCacheMap(cacheName, cacheMap);
            startLoad(cacheName);
        }
        else {
            // Switch to the new one
            // Migrate the listener
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = internalStatusListener;

            // A map is never merged into itself.
            if (mergeAndDelete && cacheMap != null && newCacheMap != cacheMap) {
                // Add any elements from our previous cache map into this one
                newCacheMap.merge(cacheMap);
            }

            cacheMap = newCacheMap;
        }

        currentCacheName = cacheName;
    }   // switchCache()

    /**
     * cacheName must not be null. A name recorded as not found, or the current name, starts no
     * loader.
     */
    public final void mergeAndDelete(final String cacheName) {
        // Merge this cache into our current one then try to delete it
        if (cacheName.length() > 0) {
            boolean prevNotFound = false;

            // Skip this if we already know it's not there
            final SharedPreferences prefs
                    = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                prevNotFound = prefs.getBoolean("notfound_" + cacheName, false);
            }

            // Skip this if we don't know it's there or we're already using it
            if (!prevNotFound && !cacheName.equals(currentCacheName)) {
                // The loader is started directly here and currentLoadFilename is not set. Its
                // replies are routed by MERGE_AND_DELETE instead of being matched by name.
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalnerel.interinsuranceDev.extra.FILENAME", cacheName);
                intent.putExtra("com.dalnerel.interinsuranceDev.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }   // mergeAndDelete()

    /**
     * Called from the loader receiver once a merge-and-delete load finishes. It returns false when
     * the name is empty, is the current cache, or was not registered by the loader. Nothing is
     * changed in that case.
     */
    static boolean loadAndMerge(final AudioCacheService service, final String cacheName) {
        // We are here to delete this buffer, so we merge states only
        // Don't call this on our current cache file name!
        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(service.currentCacheName)) {
            final AudioCacheMap newCacheMap = getCacheMap(cacheName);

            if (newCacheMap != null) {
                // Migrate the listener
                newCacheMap.deleteListener = service.deleteListener;
                newCacheMap.statusListener = service.internalStatusListener;
                // Merge our current cache into the loaded one
                if (newCacheMap != service.cacheMap && service.cacheMap != null) {
                    // The current map's items are merged into the loaded map. The loaded map
                    // then replaces the current one, and the merged map is registered under
                    // the current name.
                    newCacheMap.merge(service.cacheMap);
                }

                // Mark this cache map as our current one
                service.cacheMap = newCacheMap;
                // This registration is ignored while the current cache name is empty.
                setCacheMap(service.currentCacheName, service.cacheMap);

                // Try to delete this file if it exists
                final File cacheFile = service.getFileStreamPath(cacheName);
                final String cacheFileName = cacheFile.getAbsolutePath();

                if (cacheFile.exists()) {
                    // The delete runs asynchronously and its result is ignored. The name is marked
                    // not found right away either way.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            // Fire off a delete and forget about it
                        }   // onDeleted()
                    }).execute(cacheFileName);
                }

                // We *know* that there's no such file
                markNotFound(service, cacheName);

                // Remove this cache from our management list
                if (cacheMaps != null) {
                    // The loaded map now lives on as the current map, so its old name entry is
                    // dropped.
                    cacheMaps.remove(cacheName);
                }

                return true;
            }
        }

        return false;
    }   // loadAndMerge() [static]

    public final void setDownloaded(final String fromUri, final boolean downloaded) {
        // Update the downloaded flag for this item
        if (cacheMap != null) {
            // Calls made while there is no map, after onDestroy, are ignored.
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }   // setDownloaded()

    public final void setState(final String fromUri, final CacheItem.CacheItemState status) {
        // Directly set the new status
        if (cacheMap != null) {
            cacheMap.setState(fromUri, status);
        }
    }   // setState()

    public final void setPosition(final String fromUri,int position) {
        // Directly set the position
        if (cacheMap != null) {
            cacheMap.setPosition(fromUri, position);
        }
    }   // setPosition()

    public final void setPositionAndState(final String fromUri,
            final int position, final CacheItem.CacheItemState status) {
        // Directly set the position and status
        if (cacheMap != null) {
            cacheMap.setPositionAndState(fromUri, position, status);
        }
    }   // setPositionAndState()

    public final String getDirectory() {
        // Return the directory of the cache we're in
        if (cacheMap != null) {
            // Returns "" when there is no map, which matches getLocalPath and getUri.
            return cacheMap.getDirectory();
        }

        return "";
    }   // getDirectory()

    private void saveCache(final String cacheName) {
        // Save the current cache map with the specified name
        startSaver(cacheName, cacheMap);
    }   // saveCache()

    /*
     * Cache item management
     */

    public final boolean contains(final String fromUri) {
        // Determine whether our cache knows this file
        if (cacheMap != null) {
            // With no map, every query answers false or "".
            return cacheMap.contains(fromUri);
        }

        return false;
    }   // contains()

    public final boolean isDownloaded(final String fromUri) {
        // Return true if this file is downloaded in our cache
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }

        return false;
    }   // isDownloaded()

    public final boolean download(final String fromUri) {
        // Download a file into our cache
        return startDownload(fromUri, false, false, null);
    }   // download()

    public final boolean startDownload(final String fromUri, final boolean overwrite,
            final boolean autoplay, final PendingIntent autoplayIntent) {
        // Already downloading this one?
        if (isPending(fromUri)) {
            return true;
        }

        // Taken before the checks below, so every call that gets past the pending check adds one
        // foreground hold. Each hold is given back through onDownloadFinished: at once by a call
        // that finds the file already cached or starts no download, else when its download ends.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (cacheMap != null && fromUri != null  && fromUri.length() > 0) {
            // A downloaded flag is trusted only if the file is still on disk. If the file is
            // missing, it is downloaded again.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                // Check the filesystem to see if we really know this file
                final String toPath = cacheMap.getLocalPath(fromUri);

                if (new File(toPath).exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    onDownloadFinished();
                    return true;
                }
            }

            // Without a network the call returns false. The item keeps its earlier state.
            if (NetworkUtils.isAvailable()) {
                cacheMap.setState(fromUri, CacheItem.CacheItemState.QUEUED);

                // Create the cache dir first, since we will have to store it there
                final File storageDir = new File(cacheMap.getDirectory());
                // The directory is made first because the downloader writes straight to toPath. A
                // directory that already exists is fine.
                storageDir.mkdirs();
                final String toPath = cacheMap.createLocalPath(fromUri);
                // Map it now, too
                cacheMap.setLocalPath(fromUri, toPath);

                final Intent downloadService = new Intent(this, FileDownloader.class);
                downloadService.putExtra("com.dalnerel.interinsuranceDev.extra.FROM_URI", fromUri);
                downloadService.putExtra("com.dalnerel.interinsuranceDev.extra.TO_PATH", cacheMap.getLocalPath(fromUri));
                downloadService.putExtra("com.dalnerel.interinsuranceDev.extra.ACCEPT_HEADER", "audio/*");
                downloadService.putExtra("com.dalnerel.interinsuranceDev.extra.AUTOPLAY", autoplay);
                // Indicate which cache this download belongs to
                downloadService.putExtra("com.dalnerel.interinsuranceDev.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                downloadService.putExtra("com.dalnerel.interinsuranceDev.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadService.putExtra("com.dalnerel.interinsuranceDev.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloadService.putExtra("com.dalnerel.interinsuranceDev.extra.OVERWRITE", false);
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                // The downloader receives a list of MIME types it should not accept. Here the list
                // holds only text/html.
                downloadService.putStringArrayListExtra("com.dalnerel.interinsuranceDev.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Try to start this service
                startService(downloadService);
                // Mark how we know we're doing it
                addPending(fromUri);
                return true;
            }
        }

        onDownloadFinished();
        return false;
    }   // startDownload()

    public final boolean deleteItem(final String fromUri) {
        // Delete a file item from our cache
        if (cacheMap != null && fromUri != null  && fromUri.length() > 0) {
            if (cacheMap.isDownloaded(fromUri)) {
                // Check to see if it's there before trying this for real
                final String localPath = cacheMap.getLocalPath(fromUri);

                if (localPath != null && localPath.length() > 0) {
                    final File localFile = new File(localPath);

                    if (localFile.exists()) {
                        // The callback runs later and uses whatever map is current at that moment,
                        // if the service has not been destroyed meanwhile.
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    if (cacheMap != null) {
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
                                    }
                                    broadcastDeleted(fromUri, localPath);
                                } else {
                                    final String errorMsg = getString(R.string.unable_to_delete_file, localPath);
                                    broadcastErrorMessage(fromUri, errorMsg);
                                }
                            }   // onDeleted()
                        }).execute(localPath);
                    }
                    else {
                        // Change the state back to default - since it doesn't exist
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
                    }
                }

                // Returns true for any item marked downloaded, even when its path is empty and
                // nothing was changed.
                return true;
            }
        }

        return false;
    }   // deleteItem()

    public final CacheItem getItem(final String fromUri) {
        // Get the status and vital statistics for a file in our cache
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }

        // Returns a placeholder item instead of null, so callers can read its fields without a
        // check.
        return CacheItem.empty();
    }   // getItem()

    public final String getLocalPath(final String fromUri) {
        // Get the local path filename for a file from a remote URL
        if (cacheMap != null) {
            return cacheMap.getLocalPath(fromUri);
        }

        return "";
    }   // getLocalPath()

    public final String getUri(final String toPath) {
        // Get the URL based on a local path filename - if we have one
        if (cacheMap != null) {
            return cacheMap.getUri(toPath);
        }

        return "";
    }   // getUri()

    public final void cancelDownload(final String fromUri) {
        // Try to cancel a download by sending a cancel intent
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                final CacheItem.CacheItemState status = cacheMap.getState(fromUri);

                // Only queued or running downloads are asked to cancel. The result comes back as a
                // CANCELLED broadcast from the downloader.
                if (status == CacheItem.CacheItemState.QUEUED ||
                        status == CacheItem.CacheItemState.DOWNLOADING) {
                    // This is the intent to send to the downloader
                    final Intent intent = new Intent("com.dalnerel.interinsuranceDev.FileDownloader.action.CANCEL",
                            null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.dalnerel.interinsuranceDev.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dalnerel.interinsuranceDev.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.dalnerel.interinsuranceDev.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                    startService(intent);
                }
            }
        }
    }   // cancelDownload()

    /*
     * Broadcast messaging interface
     */

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        // Broadcast that we already downloaded this file and no need to repeat ourselves
        final Intent intent = new Intent();
        intent.setAction("com.dalnerel.interinsuranceDev.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnerel.interinsuranceDev.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnerel.interinsuranceDev.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }   // broadcastAlreadyInCache()

    final void broadcastLoaded(final String filename) {
        // Broadcast that we loaded our cache map from a local file
        final Intent intent = new Intent();
        intent.setAction("com.dalnerel.interinsuranceDev.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnerel.interinsuranceDev.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }   // broadcastLoaded()

    final void broadcastCancelled(final String filename) {
        // Broadcast that a cache map load or save was cancelled
        final Intent intent = new Intent();
        intent.setAction("com.dalnerel.interinsuranceDev.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnerel.interinsuranceDev.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }   // broadcastCancelled()

    final void broadcastError() {
        // Broadcast that there was an error
        final Intent intent = new Intent();
        intent.setAction("com.dalnerel.interinsuranceDev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is sent as "" so receivers always find a non-null string for it.
        intent.putExtra("com.dalnerel.interinsuranceDev.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }   // broadcastError()

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        // Broadcast that we downloaded a file to its local path
        final Intent intent = new Intent();
        intent.setAction("com.dalnerel.interinsuranceDev.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnerel.interinsuranceDev.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnerel.interinsuranceDev.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }   // broadcastDownloaded()

    /**
     * The path parameter carries the message text, which is sent as ERROR_MESSAGE. fromUri goes in
     * FILE.
     */
    final void broadcastErrorMessage(final String fromUri, final String path) {
        // Broadcast an error message for a file
        final Intent intent = new Intent();
        intent.setAction("com.dalnerel.interinsuranceDev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnerel.interinsuranceDev.extra.ERROR_MESSAGE", path);
        intent.putExtra("com.dalnerel.interinsuranceDev.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }   // broadcastErrorMessage()

    final void broadcastDeleted(final String fromUri, final String path) {
        // Broadcast that we deleted a file from storage
        final Intent intent = new Intent();
        intent.setAction("com.dalnerel.interinsuranceDev.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnerel.interinsuranceDev.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnerel.interinsuranceDev.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }   // broadcastDeleted()

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handle operation status messages from our loader
            final String action = intent.getAction();

            if ("com.dalnerel.interinsuranceDev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String cacheName = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FILENAME");

                // A reply without a file name is dropped.
                if (cacheName != null && cacheName.length() > 0) {
                    final boolean isDeleting = intent.getBooleanExtra("com.dalnerel.interinsuranceDev.extra.MERGE_AND_DELETE", false);

                    // If we're doing this to delete the file, we just merge and delete
                    if (isDeleting) {
                        // A merge-and-delete load is reported as LOADED only when loadAndMerge
                        // changed the current map.
                        if (AudioCacheService.loadAndMerge(AudioCacheService.this, cacheName)) {
                            markChanged();
                            broadcastLoaded(cacheName);
                        }
                    }
                    else {
                        // A normal load is applied only if its cache is still the current one. A
                        // load for a cache switched away from meanwhile is not merged.
                        if (cacheName.equals(currentCacheName)) {
                            // Merge from our current cache map into it - letting it be our current cache file
                            switchCache(cacheName, true);

                            // If this was the pending file, don't wait for it any more
                            if (cacheName.equals(pendingCacheName)) {
                                pendingCacheName = "";
                            }

                            markChanged();
                            broadcastLoaded(cacheName);
                            currentLoadFilename = "";
                        }
                    }
                }
            }
            else if ("com.dalnerel.interinsuranceDev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String cacheName = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FILENAME");

                // Replies for a file other than the one being loaded are ignored.
                if (cacheName != null && cacheName.equals(currentLoadFilename)) {
                    broadcastCancelled(cacheName);
                    currentLoadFilename = "";
                }
            }
            else if ("com.dalnerel.interinsuranceDev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String cacheName = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FILENAME");
                // We can expect such errors when deleting a buffer file
                final boolean isDeleting = intent.getBooleanExtra("com.dalnerel.interinsuranceDev.extra.MERGE_AND_DELETE", false);

                // A missing file is expected when merging and deleting, so it is recorded and no
                // error is broadcast.
                if (isDeleting) {
                    // Remember that this cache file does not exist - so we don't keep looking for it
                    markNotFound(AudioCacheService.this, cacheName);
                }
                else {
                    if (cacheName != null && cacheName.equals(currentLoadFilename)) {
                        broadcastError();
                        currentLoadFilename = "";
                    }
                }
            }
            else if ("com.dalnerel.interinsuranceDev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String cacheName = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FILENAME");
                final boolean isDeleting = intent.getBooleanExtra("com.dalnerel.interinsuranceDev.extra.MERGE_AND_DELETE", false);

                if (isDeleting) {
                    // Nothing to do
                }
                else {
                    if (cacheName != null && cacheName.equals(currentLoadFilename)) {
                        broadcastError();
                        currentLoadFilename = "";
                    }
                }
            }
        }   // onReceive()
    }   // AudioCacheLoaderReceiver

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handle operation status messages from our saver
            final String action = intent.getAction();

            if ("com.dalnerel.interinsuranceDev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Extract our message key
                final String cacheName = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FILENAME");

                // Replies for any file other than the one being saved are ignored, so a late reply
                // cannot unblock a newer save.
                if (cacheName != null) {
                    if (cacheName.equals(currentSaveFilename)) {
                        // Only SAVED counts as a save. After CANCELLED or ERROR,
                        // hasChangedSinceSave still reports the change.
                        markSaved();
                        // Broadcast that we saved this file
                        final Intent refreshIntent = new Intent();
                        refreshIntent.setAction("com.dalnerel.interinsuranceDev.AudioCache.broadcast.SAVED");
                        refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        refreshIntent.putExtra("com.dalnerel.interinsuranceDev.extra.FILENAME", cacheName);
                        localBroadcastManager.sendBroadcast(refreshIntent);

                        // Remove it from the saving queue - so it's no longer blocked
                        currentSaveFilename = "";

                        // Pick up a pending load - if we had one
                        if (pendingCacheName != null && pendingCacheName.length() > 0) {
                            // The slot is free again, so a load waiting for this save can start
                            // now.
                            startLoad(pendingCacheName);
                            pendingCacheName = "";
                        }
                    }
                }
            }
            else if ("com.dalnerel.interinsuranceDev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Only count saves which were for *this* cache file
                final String cacheName = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FILENAME");

                if (cacheName != null) {
                    if (cacheName.equals(currentSaveFilename)) {
                        broadcastCancelled(cacheName);
                        currentSaveFilename = "";

                        // Pick up a pending load - if we had one
                        if (pendingCacheName != null && pendingCacheName.length() > 0) {
                            startLoad(pendingCacheName);
                            pendingCacheName = "";
                        }
                    }
                }
            }
            else if ("com.dalnerel.interinsuranceDev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Only respond to errors for the file we are saving
                final String cacheName = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FILENAME");

                if (cacheName != null) {
                    if (cacheName.equals(currentSaveFilename)) {
                        broadcastError();
                        currentSaveFilename = "";

                        // Pick up a pending load - if we had one
                        if (pendingCacheName != null && pendingCacheName.length() > 0) {
                            startLoad(pendingCacheName);
                            pendingCacheName = "";
                        }
                    }
                }
            }
        }   // onReceive()
    }   // class AudioCacheSaverReceiver

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handle status messages from the file downloader
            final String action = intent.getAction();
            // See if this is for our current cache
            final String filename = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.AUDIO_CACHE_FILENAME");
            // Downloads started for another cache still carry that cache's name and are forwarded
            // to the updater below.
            final boolean isCurrent = filename != null && filename.equals(currentCacheName);

            if ("com.dalnerel.interinsuranceDev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Take download messages for items we know or from our current cache
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        final String path = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        // In any case, add it to our pending list
                        addPending(fromUri);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.dalnerel.interinsuranceDev.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.dalnerel.interinsuranceDev.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.dalnerel.interinsuranceDev.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.dalnerel.interinsuranceDev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Include messages for items we know or from our current cache
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // Mark in our cache map and fire off messages - as required
                        final String path = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.dalnerel.interinsuranceDev.extra.AUTOPLAY", false);

                        if (autoplay) {
                            // Autoplay this now
                            final PendingIntent playIntent = intent.getParcelableExtra("com.dalnerel.interinsuranceDev.extra.AUTOPLAY_INTENT");

                            if (playIntent != null) {
                                try {
                                    // The autoplay intent is fired once the file is on disk. If
                                    // its sender has cancelled it, nothing is played.
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException error) {
                                    // Ignore this for now
                                }
                            }
                        }

                        // Worked out before removePending, because after that call isPending is
                        // always false for this URI and the foreground hold would never be
                        // released.
                        final boolean decrementForegroundRunning = isCurrent || isPending(fromUri);
                        // Only one of this receiver and the updater receiver releases the hold for
                        // a pending URI. Whichever handles it first takes it out of the pending
                        // set, and the other then sees isPending as false.
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, path);

                        // Remove the download notice for pending downloads
                        if (decrementForegroundRunning) {
                            onDownloadFinished();
                        }
                    }

                    // Downloads for another cache are also recorded in that cache's file through
                    // the updater. Both branches may run when the URI is in the current map too.
                    if (!isCurrent) {
                        // Pass along the download finish message
                        final String path = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.TO_PATH");
                        requestSetDownloaded(filename, fromUri, path, intent);
                    }
                }
            }
            else if ("com.dalnerel.interinsuranceDev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Include messages for items we know or from our current cache
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        final long bytes = intent.getLongExtra("com.dalnerel.interinsuranceDev.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.dalnerel.interinsuranceDev.extra.TOTAL_BYTES", 0);
                        final String toPathExtra = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.TO_PATH");
                        // A missing path shows an empty file name instead of failing.
                        final String toPath = toPathExtra != null ? toPathExtra : "";
                        final Notification notification = getNotificationBuilder()
                                .setContentText(AudioCacheService.fileNameOf(toPath))
                                .setProgress((int)totalBytes, (int)bytes, false)
                                .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.dalnerel.interinsuranceDev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Include messages for items we know or from our current cache
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // A cancelled item keeps its mapping in the current map and is marked
                        // CANCELLED.
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.CANCELLED);

                        // Remove the download notice for pending list items
                        if (isCurrent || isPending(fromUri)) {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
            else if ("com.dalnerel.interinsuranceDev.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Include messages for items we know or from our current cache
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.ERROR);

                        final String errorMsg = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.ERROR_MESSAGE");

                        if (errorMsg != null && errorMsg.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMsg);
                        }
                        else {
                            broadcastError();
                        }

                        // Remove the download notice for pending list items
                        if (isCurrent || isPending(fromUri)) {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }   // onReceive()
    }   // FileDownloaderReceiver

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handle operation status messages from our cache updater
            final String action = intent.getAction();

            // SAVED comes from the updater after requestSetDownloaded has recorded a download in
            // another cache.
            if ("com.dalnerel.interinsuranceDev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Extract our message key
                final String fromUri = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.PATH");
                    // Handle auto-play first
                    final boolean autoplay = intent.getBooleanExtra("com.dalnerel.interinsuranceDev.extra.AUTOPLAY", false);

                    if (autoplay) {
                        // Autoplay this now
                        final PendingIntent playIntent = intent.getParcelableExtra("com.dalnerel.interinsuranceDev.extra.AUTOPLAY_INTENT");

                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException error) {
                                // Ignore this for now
                            }
                        }
                    }

                    // If this is from our Pending list
                    if (isPending(fromUri)) {
                        // Handle this separately so we can finish off our foreground state
                        removePending(fromUri);
                        // Broadcast before onDownloadFinished, which may save the map and remove
                        // the notification.
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.dalnerel.interinsuranceDev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    // If this is for one of our pending items, work out what to do with our foreground status
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        onDownloadFinished();
                    }
                }
            }
            else if ("com.dalnerel.interinsuranceDev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Extract the key that goes with this error message
                final String fromUri = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.KEY");

                // If this is for one of our pending items, work out what to do with our foreground status
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }   // onReceive()
    }   // class AudioCacheUpdaterReceiver

    /**
     * Used for every AudioCacheMap created by this service.
     */
    static int getDefaultCacheSize() {
        // Return the size for our default cache
        return 1024;
    }   // getDefaultCacheSize() [static]

    /**
     * Handles both '/' and '\'. For example, "/a/b/song.mp3" gives "song.mp3", a trailing
     * separator gives "", and a name with no separator comes back unchanged.
     */
    private static String fileNameOf(final String localPath) {
        // Return the filename only for a path
        if (localPath == null) {
            return "";
        }

        // Look for the last slash
        int slashPos = localPath.lastIndexOf('/');

        // Fall back to backslash
        if (slashPos < 0) {
            slashPos = localPath.lastIndexOf('\\');
        }

        if (slashPos >= 0) {
            return localPath.substring(slashPos + 1);
        }

        return localPath;
    }   // fileNameOf()

    private void requestSetDownloaded(final String filename,
            final String fromUri, final String path, final Intent intentToCopy) {
        // Ask the cache updater to mark this file as downloaded in the named cache
        if (filename != null && !filename.isEmpty()
                && fromUri != null && !fromUri.isEmpty()
                && path != null && !path.isEmpty()) {
            // Send this intent to our cache updater service
            final Intent intent = new Intent("com.dalnerel.interinsuranceDev.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, this.getApplicationContext(), AudioCacheUpdater.class);

            if (intentToCopy != null) {
                // All downloader extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first.
                // The three puts below then override any copied values with the same keys.
                intent.putExtras(intentToCopy.getExtras());
            }

            intent.putExtra("com.dalnerel.interinsuranceDev.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.dalnerel.interinsuranceDev.extra.KEY", fromUri);
            intent.putExtra("com.dalnerel.interinsuranceDev.extra.PATH", path);

            // On Android O and later, the updater has to call startForeground soon after it is
            // started this way.
            ContextCompat.startForegroundService(this, intent);
        }
    }   // requestSetDownloaded()
}   // class AudioCacheService
