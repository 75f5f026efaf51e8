/*
 * Robolectric tests of the audio cache's file work, in which a started AudioCacheService hands
 * saves, loads and updates to the helper IntentServices AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Each test runs the started helpers one at a time, then idles the main looper
 * so their local broadcasts reach the receiver registered before the test. The receiver logs each
 * action in arrival order, so assertions check the exact sequence of replies. Files are written
 * with AudioCacheSaver.writeCacheFile and read back with AudioCacheLoader.readCacheFile to check
 * what reached storage.
 */
package com.dalnerel.interinsuranceDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    /**
     * Every action and extra name carries this prefix, and onReceive strips it, so
     * "com.dalnerel.interinsuranceDev.AudioCache.broadcast.SAVED" is heard as
     * "AudioCache.broadcast.SAVED".
     */
    private static final String P = "com.dalnerel.interinsuranceDev.";
    private static final String U = "https://example.com/u.mp3";
    private static final String V = "https://example.com/v.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The stripped action names in arrival order, kept in step with replies, which holds the full
     * intents so that their extras can be checked.
     */
    private final List<String> heard = new ArrayList<>();
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        Launch.newProcess();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADED", "AudioCacheLoader.broadcast.ERROR",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheSaver.broadcast.ERROR",
                "AudioCacheUpdater.broadcast.ERROR"}) {
            filter.addAction(P + action);
        }
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists that category,
        // so it is added along with the actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(P.length()));
                replies.add(intent);
            }
        }, filter);
    }

    /**
     * Builds the service and delivers one start command with start id 1; later commands in a test
     * call onStartCommand directly with rising start ids.
     */
    private AudioCacheService start(String action) {
        return Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action." + action))
                .create().startCommand(0, 1).get();
    }

    private Intent cacheIntent(String action, String name) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FILENAME", name);
    }

    // Runs the next started helper service as Android would, then delivers its broadcasts
    private <T extends IntentService> T run(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails the test if the service started a different helper, or started helpers in a
        // different order.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return handle(type, intent);
    }

    private <T extends IntentService> T handle(Class<T> type, Intent intent) {
        // handleIntent runs the helper's work on the test thread; the broadcasts it sends are
        // posted to the main looper, and idling that looper delivers them before the method
        // returns.
        T service = Robolectric.buildIntentService(type, intent).create().handleIntent().get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private void saveFile(String name, String uri) throws Exception {
        // Writes a cache file directly, without the service, holding one item marked downloaded.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setDownloaded(uri, true);
        AudioCacheSaver.writeCacheFile(app, name, map);
    }

    @Test
    public void saveCacheWritesTheFileOnlyIfChanged() throws Exception {
        AudioCacheService service = start("START");
        service.setPositionAndState(U, 7, CacheItem.CacheItemState.DOWNLOADING);
        service.onStartCommand(cacheIntent("SAVE_CACHE", "c5").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        AudioCacheSaver saver = run(AudioCacheSaver.class);
        // The saver runs in the foreground under the cache file notification and leaves the
        // foreground once it is done.
        assertEquals(R.id.audio_cache_file_notification, shadowOf(saver).getLastForegroundNotificationId());
        assertTrue(shadowOf(saver).isForegroundStopped());
        assertEquals("[AudioCache.broadcast.SAVED]", heard.toString());
        assertEquals(7, AudioCacheLoader.readCacheFile(app, "c5").getItem(U).position);

        // Nothing has changed since the last save, so an ONLY_IF_CHANGED request starts no helper.
        service.onStartCommand(cacheIntent("SAVE_CACHE", "c5").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 3);
        assertNull(shadowOf(app).getNextStartedService());

        // A change made while a save runs counts as unsaved once that save replies
        service.onStartCommand(cacheIntent("SAVE_CACHE", "c5"), 0, 4);
        Intent saving = shadowOf(app).getNextStartedService();
        PlaylistManagerTest.waitPast(System.currentTimeMillis());
        service.setState(U, CacheItem.CacheItemState.READY);
        handle(AudioCacheSaver.class, saving);
        // The save that just replied began before the state became READY, so the cache still
        // counts as changed and a new saver is started.
        service.onStartCommand(cacheIntent("SAVE_CACHE", "c5").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 5);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loadCacheRestoresSavedItemsAndAMissingFileIsAnError() throws Exception {
        saveFile("c6", V);
        AudioCacheService service = start("START");
        service.onStartCommand(cacheIntent("LOAD_CACHE", "c6"), 0, 2);
        // LOADED applies to the current cache: switch to it while the load runs; the unnamed
        // map's items go along
        service.setDownloaded(U, true);
        service.switchToCache("c6");
        run(AudioCacheLoader.class);
        assertEquals("[AudioCache.broadcast.LOADED]", heard.toString());
        // Both V from the file and U from before the load are downloaded, so a load merges the
        // file's items into the current cache instead of replacing them.
        assertTrue(service.isDownloaded(V) && service.isDownloaded(U));

        service.onStartCommand(cacheIntent("LOAD_CACHE", "c6none"), 0, 3);
        run(AudioCacheLoader.class);
        // A missing file ends the load with the service's own ERROR broadcast, heard last.
        assertEquals("AudioCache.broadcast.ERROR", heard.get(heard.size() - 1));
    }

    @Test
    public void switchToCacheSavesTheOldAndLoadsTheNew() throws Exception {
        saveFile("c7b", V);
        AudioCacheService service = start("START");
        service.switchToCache("c7a");
        // c7a has no file yet, but switching to it still runs a loader.
        run(AudioCacheLoader.class);
        service.setDownloaded(U, true);

        service.switchToCache("c7b");
        // Switching away saves the old cache before loading the new one, and run checks that
        // order.
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        assertTrue(AudioCacheLoader.readCacheFile(app, "c7a").isDownloaded(U));
        assertTrue(service.isDownloaded(V));
        assertFalse(service.contains(U));

        service.switchToCache("c7a");
        // No helper runs here, yet U is back at once, so the map for c7a is still held after the
        // switch.
        assertTrue(service.isDownloaded(U));
        assertFalse(service.contains(V));
    }

    @Test
    public void mergeAndDeleteMergesDeletesAndRemembers() throws Exception {
        saveFile("c8old", V);
        File file = app.getFileStreamPath("c8old");
        AudioCacheService service = start("START");
        service.setDownloaded(U, true);
        service.mergeAndDelete("c8old");
        run(AudioCacheLoader.class);
        assertTrue(service.isDownloaded(V) && service.isDownloaded(U));
        // The file is deleted after the merge, and waitFor polls until it is gone.
        Launch.waitFor(() -> !file.exists());

        service.mergeAndDelete("c8old");
        // A second merge of the same name starts no helper.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        saveFile("c9other", V);
        start("START");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // A download finished for c9other, which is not the current cache, so the service starts
        // an updater to record it in that file.
        Intent downloaded = new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FROM_URI", U).putExtra(P + "extra.TO_PATH", "/cache/u.mp3")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "c9other")
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play);
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        shadowOf(Looper.getMainLooper()).idle();
        run(AudioCacheUpdater.class);

        AudioCacheMap map = AudioCacheLoader.readCacheFile(app, "c9other");
        assertTrue(map.isDownloaded(V) && map.isDownloaded(U));
        // The file keeps its earlier item V and gains U with its local path and the DOWNLOADED
        // state.
        assertEquals("/cache/u.mp3", map.getLocalPath(U));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, map.getState(U));
        assertEquals("[AudioCache.broadcast.DOWNLOADED]", heard.toString());
        assertEquals(U, replies.get(0).getStringExtra(P + "extra.FROM_URI"));
        // With AUTOPLAY set, the service sends the given play intent as well as its own DOWNLOADED
        // broadcast, which carries the same FROM_URI.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void helperErrorsAreAnsweredWithTheirEchoes() throws Exception {
        // Gives the loader and the updater a file that exists but is not a cache file.
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("bad"))) {
            out.write("not a cache".getBytes());
        }
        for (String name : new String[] {"absent", "bad"}) {
            // An absent file is answered with FILE_NOT_FOUND and the unreadable one with ERROR;
            // both replies echo the request's extras, such as MERGE_AND_DELETE.
            handle(AudioCacheLoader.class, new Intent().putExtra(P + "extra.FILENAME", name)
                    .putExtra(P + "extra.MERGE_AND_DELETE", true));
        }
        // A save of a name with no cache map behind it fails with the saver's ERROR.
        handle(AudioCacheSaver.class, new Intent().putExtra(P + "extra.FILENAME", "unregistered"));
        handle(AudioCacheUpdater.class, new Intent().putExtra(P + "extra.KEY", U)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "bad").putExtra(P + "extra.PATH", "/x"));

        assertEquals("[AudioCacheLoader.broadcast.FILE_NOT_FOUND, AudioCacheLoader.broadcast.ERROR, "
                + "AudioCacheSaver.broadcast.ERROR, AudioCacheUpdater.broadcast.ERROR]", heard.toString());
        assertEquals("bad", replies.get(1).getStringExtra(P + "extra.FILENAME"));
        assertTrue(replies.get(0).getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        assertEquals("unregistered", replies.get(2).getStringExtra(P + "extra.FILENAME"));
        assertEquals(U, replies.get(3).getStringExtra(P + "extra.KEY"));
        // A load that failed leaves no map registered under the file's name.
        assertNull(AudioCacheService.getCacheMap("bad"));
    }
}
