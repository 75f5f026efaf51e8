package com.dalnerel.interinsuranceDev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file and registers its map with AudioCacheService under the file name. It answers
 * LOADED, FILE_NOT_FOUND or ERROR, each with the name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }   // AudioCacheLoader()

    /**
     * A missing file gives a FileNotFoundException, a file in another format an IOException.
     */
    static AudioCacheMap readCacheFile(final Context context, final String filename) throws IOException {
        try (InputStream stream = new FileInputStream(context.getFileStreamPath(filename))) {
            return AudioCacheMap.read(stream, AudioCacheService.getDefaultCacheSize(), null);
        }
    }   // readCacheFile() [static]

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.dalnerel.interinsuranceDev.extra.FILENAME");
        String action;

        try {
            AudioCacheService.setCacheMap(filename, readCacheFile(this, filename));
            action = "com.dalnerel.interinsuranceDev.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException error) {
            action = "com.dalnerel.interinsuranceDev.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException error) {
            action = "com.dalnerel.interinsuranceDev.AudioCacheLoader.broadcast.ERROR";
        }

        // The service routes merge-and-delete loads by the echoed flag, not by the name
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dalnerel.interinsuranceDev.extra.FILENAME", filename);
        reply.putExtra("com.dalnerel.interinsuranceDev.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dalnerel.interinsuranceDev.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }   // onHandleIntent()
}   // class AudioCacheLoader
