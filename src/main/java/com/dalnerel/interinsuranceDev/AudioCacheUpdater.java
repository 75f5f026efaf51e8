package com.dalnerel.interinsuranceDev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache other than the current one in that cache's file. It is
 * started as a foreground service with the SET_DOWNLOADED action, the only one AudioCacheService
 * sends it.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }   // AudioCacheUpdater()

    @Override
    protected void onHandleIntent(final Intent intent) {
        AudioCacheSaver.startFileNotification(this);
        final String filename = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.AUDIO_CACHE_FILENAME");
        final String fromUri = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.KEY");
        final String toPath = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.PATH");
        final Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);

        try {
            // A registered map is updated in place so it does not go stale, else the cache's file,
            // else a new map
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.readCacheFile(this, filename);
                }
                catch (FileNotFoundException error) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }

            cacheMap.setDownloaded(fromUri, true);
            cacheMap.setLocalPath(fromUri, toPath);
            cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
            AudioCacheSaver.writeCacheFile(this, filename, cacheMap);
            reply.setAction("com.dalnerel.interinsuranceDev.AudioCacheUpdater.broadcast.SAVED");
            // KEY and PATH go back with the downloader's extras, AUTOPLAY and AUTOPLAY_INTENT
            // among them
            reply.putExtras(intent);
        }
        catch (IOException error) {
            reply.setAction("com.dalnerel.interinsuranceDev.AudioCacheUpdater.broadcast.ERROR");
            reply.putExtra("com.dalnerel.interinsuranceDev.extra.KEY", fromUri);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }   // onHandleIntent()
}   // class AudioCacheUpdater
