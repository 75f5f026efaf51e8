package com.dalnerel.interinsuranceDev;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file, then
 * answers SAVED or ERROR with the name. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }   // AudioCacheSaver()

    /**
     * The saver and the updater are both started with startForegroundService, so each shows this
     * notification while it writes a cache file.
     */
    static void startFileNotification(final Service service) {
        final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
        service.startForeground(R.id.audio_cache_file_notification, notification);
    }   // startFileNotification() [static]

    /**
     * Cache files live at getFileStreamPath(filename), where AudioCacheService also deletes them.
     */
    static void writeCacheFile(final Context context, final String filename,
            final AudioCacheMap cacheMap) throws IOException {
        try (OutputStream stream = new FileOutputStream(context.getFileStreamPath(filename))) {
            cacheMap.write(stream);
        }
    }   // writeCacheFile() [static]

    @Override
    protected void onHandleIntent(final Intent intent) {
        startFileNotification(this);
        final String filename = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // A name with no registered map has nothing to save
        String action = "com.dalnerel.interinsuranceDev.AudioCacheSaver.broadcast.ERROR";

        if (cacheMap != null) {
            try {
                writeCacheFile(this, filename, cacheMap);
                action = "com.dalnerel.interinsuranceDev.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException error) {
                // Answered with ERROR
            }
        }

        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dalnerel.interinsuranceDev.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }   // onHandleIntent()
}   // class AudioCacheSaver
