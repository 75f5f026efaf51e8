/*
 * Deletes files on a background thread and hands each result back on the main thread. execute
 * queues the deletion on one executor shared by all instances, so deletions run one at a time in
 * the order they are asked. The callback, if any, is then posted to the main looper.
 */
package com.dalnerel.interinsuranceDev;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Deletes a file on a background thread and reports the result on the main thread.
 */
public class FileDeleter {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }   // DeleteCallback

    /**
     * Static, single-threaded and never shut down, so every FileDeleter uses the same worker.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }   // FileDeleter()

    public void execute(final String path) {
        // Bound to the main looper whatever thread calls execute, so the callback always runs on
        // the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // False when the file does not exist or could not be removed.
                final boolean success = new File(path).delete();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback is allowed and just skips the report.
                        if (callback != null) {
                            callback.onDeleted(success);
                        }
                    }   // run()
                });
            }   // run()
        });
    }   // execute()
}   // class FileDeleter
