/*
 * Checks AudioCacheService and AudioCacheMap under Robolectric. Each test starts a new service
 * with the START action and records every local STATUS_CHANGE, DELETED and ERROR broadcast it
 * sends. The tests then check the item queries and state broadcasts, file deletion, eviction once
 * the size limit is passed, merging, and the write/read round trip. Deletions finish on another
 * thread and report back on the main looper. Those results are awaited through Launch.waitFor,
 * which idles the looper until the expected broadcast appears.
 */
package com.dalnerel.interinsuranceDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra key is this package name plus a suffix, e.g. PREFIX + "extra.FILE".
     */
    private static final String PREFIX = "com.dalnerel.interinsuranceDev.";
    /**
     * Filled by the receiver on the main looper, in the order the broadcasts are delivered. It
     * only grows during a test, so the state test can read it in full.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService service;

    @Before
    public void startService() {
        // Drops the LocalBroadcastManager singleton, so receivers registered by an earlier test
        // are not called for this test's broadcasts.
        Launch.newProcess();
        // Runs onCreate and then onStartCommand with start id 1. Later commands in these tests use
        // start id 2.
        service = Robolectric.buildService(AudioCacheService.class,
                new Intent(PREFIX + "AudioCache.action.START")).create().startCommand(0, 1).get();
        IntentFilter filter = new IntentFilter();
        // An intent whose categories are not all in the filter does not match, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"STATUS_CHANGE", "DELETED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // The receiver is registered after the service has started, so any broadcast sent during
        // create or START is not recorded.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Matches on the end of the action, e.g. "DELETED" matches PREFIX +
     * "AudioCache.broadcast.DELETED". It fails the test if nothing arrives within Launch.waitFor's
     * ten seconds.
     */
    private Intent awaitBroadcast(String action) throws InterruptedException {
        // FileDeleter works on its own thread, then answers on the main looper
        Launch.waitFor(() -> broadcasts.stream().anyMatch(intent -> intent.getAction().endsWith(action)));
        // findFirst returns the earliest matching broadcast, not the latest one.
        return broadcasts.stream().filter(intent -> intent.getAction().endsWith(action)).findFirst().get();
    }

    private File cachedFile(String uri) throws IOException {
        // download() maps the URI to a new local path; the file stands in for a finished download
        assertTrue(service.download(uri));
        File file = new File(service.getLocalPath(uri));
        // The cache directory may not exist yet. createNewFile is asserted true, so each URI can
        // be used only once per test.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // The item is marked downloaded only after its file exists. That call gives it its
        // download time, which later decides the eviction order.
        service.setDownloaded(uri, true);
        return file;
    }

    @Test
    public void startThenBindHandsBackTheRunningService() {
        // The bind intent carries nothing. assertSame checks that binding returns the instance
        // already started, not a second service.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent());
        assertSame(service, binder.getService());
    }

    @Test
    public void itemUpdatesChangeQueriesAndBroadcastStateChanges() {
        String uri = "http://localhost/a.mp3";
        assertFalse(service.contains(uri));
        // An unknown URI gives an empty path, not null.
        assertEquals("", service.getLocalPath(uri));

        assertTrue(service.download(uri));
        String path = service.getLocalPath(uri);
        // The local path sits under the cache directory and keeps the URI's ".mp3" extension.
        assertTrue(path.startsWith(service.getDirectory()) && path.endsWith(".mp3"));
        // getUri maps the local path back to its URI.
        assertEquals(uri, service.getUri(path));
        assertEquals(CacheItem.CacheItemState.QUEUED, service.getItem(uri).state);

        // Across these updates the test expects exactly three broadcasts: QUEUED, DOWNLOADING and
        // DOWNLOADED.
        service.setPosition(uri, 7);
        service.setState(uri, CacheItem.CacheItemState.DOWNLOADING);
        service.setDownloaded(uri, true);
        service.setPositionAndState(uri, 9, CacheItem.CacheItemState.DOWNLOADED);
        CacheItem item = service.getItem(uri);
        assertTrue(service.contains(uri) && service.isDownloaded(uri) && item.downloaded);
        assertEquals(9, item.position);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);

        // Setting the same state again is no change
        service.setState(uri, CacheItem.CacheItemState.DOWNLOADED);
        // Local broadcasts are posted to the main looper. Idling it delivers them before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Every recorded broadcast must name this URI, so a broadcast about any other item
            // would fail here.
            assertEquals(uri, intent.getStringExtra(PREFIX + "extra.FILE"));
            states.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
        }
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        // An unknown URI still gives an item, with an empty uri rather than null.
        assertEquals("", service.getItem("http://localhost/unknown").uri);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String uri = "http://localhost/b.mp3";
        File file = cachedFile(uri);
        // DELETE arrives through onStartCommand with the URI in FROM_URI, as an intent from
        // elsewhere in the app would.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE")
                .putExtra(PREFIX + "extra.FROM_URI", uri), 0, 2);

        Intent deleted = awaitBroadcast("DELETED");
        assertEquals(uri, deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
        // TO_PATH holds the path of the file that was removed.
        assertEquals(file.getPath(), deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists() || service.isDownloaded(uri));
        // A deleted item goes back to READY, not to QUEUED or ERROR.
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(uri).state);

        // A file that is already gone just resets the item
        String goneUri = "http://localhost/gone.mp3";
        assertTrue(cachedFile(goneUri).delete());
        // The item is set to DOWNLOADED even though its file is gone. deleteItem then has a
        // downloaded item with nothing on disk.
        service.setState(goneUri, CacheItem.CacheItemState.DOWNLOADED);
        // The results are checked right after the call, with no wait, so this reset happens before
        // deleteItem returns.
        assertTrue(service.deleteItem(goneUri));
        assertFalse(service.isDownloaded(goneUri));
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(goneUri).state);
    }

    @Test
    public void pastTheSizeLimitTheOldestFileIsDeleted() throws Exception {
        String oldest = "http://localhost/oldest.mp3";
        File file = cachedFile(oldest);
        // This adds one downloaded item per unit of the default size, so with oldest the count is
        // one over the limit. With a limit of 3, for example: oldest, 0, 1 and 2 make four, and
        // only oldest goes.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setDownloaded("http://localhost/" + i + ".mp3", true);
        }

        Intent deleted = awaitBroadcast("DELETED");
        assertEquals(oldest, deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(file.exists() || service.isDownloaded(oldest));
        // Only one item is evicted: 0.mp3, the oldest after the evicted one, stays.
        assertTrue(service.isDownloaded("http://localhost/0.mp3"));
    }

    @Test
    public void mapEvictsByDownloadTimeAndReportsAFailedDelete() throws Exception {
        List<String> reports = new ArrayList<>();
        // A limit of one, with a callback that records each eviction as "uri success".
        AudioCacheMap map = new AudioCacheMap(1, (fromUri, path, success) -> reports.add(fromUri + " " + success));
        // first-added is entered as not downloaded, so it has no download time yet.
        map.setDownloaded("first-added", false);
        map.setDownloaded("second-added", true);
        // Two milliseconds ensure first-added's download time is strictly later than
        // second-added's.
        Thread.sleep(2);
        // The second downloaded item puts the map one over its limit, so one must go.
        map.setDownloaded("first-added", true);

        // The earlier download goes, whatever the order the items were added in; its file is missing
        Launch.waitFor(() -> !reports.isEmpty());
        // success is false because no file was ever written for second-added.
        assertEquals(List.of("second-added false"), reports);
        assertTrue(map.isDownloaded("first-added"));
        assertFalse(map.isDownloaded("second-added"));
    }

    @Test
    public void mergeKeepsItemsAndWriteThenReadGivesTheSameItems() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The map's own item gets position 1 and state CANCELLED before the merge.
        map.setPositionAndState("shared", 1, CacheItem.CacheItemState.CANCELLED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPosition("shared", 2);
        other.setLocalPath("new", "/cache/new.mp3");
        other.setDownloaded("new", true);
        // After the merge, the existing "shared" item keeps its position of 1 rather than the
        // other map's 2. "new" comes over with its local path.
        map.merge(other);
        assertEquals(1, map.getItem("shared").position);
        assertEquals("new", map.getUri("/cache/new.mp3"));

        // Round trip: write to bytes, then read them back with the same size limit.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.write(bytes);
        AudioCacheMap read = AudioCacheMap.read(new ByteArrayInputStream(bytes.toByteArray()), 10, null);
        for (String uri : new String[] {"shared", "new"}) {
            CacheItem before = map.getItem(uri);
            CacheItem after = read.getItem(uri);
            // The five persisted fields are joined into one string, so any field that differs
            // fails the comparison.
            assertEquals(before.localPath + before.downloaded + before.state + before.position + before.downloadedAt,
                    after.localPath + after.downloaded + after.state + after.position + after.downloadedAt);
        }

        try {
            // Eight bytes that read rejects with an IOException.
            AudioCacheMap.read(new ByteArrayInputStream(new byte[] {0, 0, 0, 9, 0, 0, 0, 0}), 10, null);
            // Reached only if read returned a map for these bytes.
            fail("read a file of another format");
        }
        catch (IOException expected) {
            // not an audio cache file
        }
    }
}
