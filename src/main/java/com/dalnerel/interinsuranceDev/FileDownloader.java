package com.dalnerel.interinsuranceDev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per intent over HTTP to a local path, one after the other on the worker
 * thread, and reports each step through local broadcasts. A CANCEL intent stops the download of
 * its URI, whether it is running or still queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.dalnerel.interinsuranceDev.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dalnerel.interinsuranceDev.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dalnerel.interinsuranceDev.extra.";
    // PROGRESS is sent at most once per this many bytes, and once more when the body is complete
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * URIs asked to cancel. onStartCommand adds them on the main thread while onHandleIntent reads
     * them on the worker thread. A download of the URI takes its entry away when it ends.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }   // FileDownloader()

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }   // onCreate()

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as soon as the intent arrives, while a queued cancel would
        // wait behind the download it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }

        // The cancel intent is still queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }   // onStartCommand()

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Only an intent without an action is a download
        if (intent != null && intent.getAction() == null) {
            final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

            try {
                download(intent, fromUri);
            }
            finally {
                cancelledUris.remove(fromUri);
            }
        }
    }   // onHandleIntent()

    private void download(final Intent request, final String fromUri) {
        // Fetch fromUri into TO_PATH, leaving no partial file behind unless it completes
        final File toFile = new File(request.getStringExtra(EXTRA + "TO_PATH"));

        if (cancelledUris.contains(fromUri)) {
            // Cancelled while it was still queued
            localBroadcastManager.sendBroadcast(newBroadcast("CANCELLED", request));
            return;
        }

        localBroadcastManager.sendBroadcast(newBroadcast("DOWNLOADING", request));
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            final int status = connection.getResponseCode();

            if (status / 100 != 2) {
                broadcastError(request, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }

            // Compare the media type only, without parameters such as charset
            final String contentType = connection.getContentType();
            final String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

            if (unacceptable != null) {
                for (final String refused : unacceptable) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        broadcastError(request, "Unacceptable content type " + contentType);
                        return;
                    }
                }
            }

            final long totalBytes = connection.getContentLength();
            long bytes = 0;
            long progressBytes = 0;

            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(toFile)) {
                final byte[] buffer = new byte[8192];
                int count;

                // The cancel is looked for before each read and once more after the last
                while (!cancelledUris.contains(fromUri) && (count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    bytes += count;

                    if (bytes - progressBytes >= PROGRESS_STEP || bytes == totalBytes) {
                        progressBytes = bytes;
                        final Intent progress = newBroadcast("PROGRESS", request);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        localBroadcastManager.sendBroadcast(progress);
                    }
                }
            }

            if (cancelledUris.contains(fromUri)) {
                toFile.delete();
                localBroadcastManager.sendBroadcast(newBroadcast("CANCELLED", request));
                return;
            }

            // Listeners get every extra of the start intent back, such as AUTOPLAY_INTENT
            final Intent downloaded = newBroadcast("DOWNLOADED", request);
            downloaded.putExtras(request);
            localBroadcastManager.sendBroadcast(downloaded);
        }
        catch (IOException error) {
            toFile.delete();
            broadcastError(request, error.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }   // download()

    private static Intent newBroadcast(final String name, final Intent request) {
        // A broadcast naming the download it is about
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }   // newBroadcast() [static]

    private void broadcastError(final Intent request, final String errorMsg) {
        // Report a failed download with its message
        final Intent intent = newBroadcast("ERROR", request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMsg);
        localBroadcastManager.sendBroadcast(intent);
    }   // broadcastError()
}   // class FileDownloader
