/*
 * Tests two PlaylistManager IntentServices and the Playlist storage types they rely on. Managers
 * runs the same scenarios on both manager classes, each with its own action prefix. It reaches the
 * managers' static methods by reflection, runs each intent on a new service, and returns the local
 * broadcasts that intent sent as one string. A manager stores its status in shared preferences
 * named after its prefix. onStatus listens to that store, either to record each step or to send a
 * cancel mid-job. Rules exercises Storage, PlaylistLoader, Builder and PlaylistExpander directly:
 * the shared file format and save time, and cancelling.
 */
package com.dalnerel.interinsuranceDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(Enclosed.class)
public class PlaylistManagerTest {

  /**
   * Every field has a non-default value, so a round trip that drops any field fails the
   * comparison.
   */
  static Playlist piano() {
    Playlist playlist = new Playlist("piano", "Piano");
    playlist.description = "Solo piano";
    playlist.category = "Classical";
    playlist.author = "Ann";
    playlist.artwork = "https://example.com/piano.png";
    playlist.repeatCount = 2;
    playlist.repeatMode = 1;
    playlist.shuffleMode = 3;
    playlist.startPosition = 4;
    playlist.tracks.add(new AudioItem("https://example.com/a.mp3", "A", "First", "audio/mpeg"));
    playlist.tracks.add(new AudioItem("https://example.com/b.mp3", "B", "Second", "audio/mpeg"));
    return playlist;
  }

  /**
   * One string per track, "file|title|description|trackType", in playlist order.
   */
  static List<String> tracks(Playlist playlist) {
    List<String> tracks = new ArrayList<>();
    for (AudioItem track : playlist.tracks) {
      tracks.add(track.file + "|" + track.title + "|" + track.description + "|" + track.trackType);
    }
    return tracks;
  }

  /**
   * The four numbers are appended with no separator, so repeat 2, 1, 3, 4 gives "2134". The string
   * serves only to compare two playlists.
   */
  static String contents(Playlist p) {
    return String.join("|", p.id, p.title, p.description, p.category, p.author, p.artwork)
        + p.repeatCount + p.repeatMode + p.shuffleMode + p.startPosition + tracks(p);
  }

  /** Returns once the clock has passed the time: a few milliseconds at most. */
  static void waitPast(long time) throws InterruptedException {
    // The comparison is <=, so the loop returns only once the clock is strictly past the given
    // time.
    while (System.currentTimeMillis() <= time) {
      Thread.sleep(1);
    }
  }

  /** Each job as Android runs it, for both managers. */
  @RunWith(ParameterizedRobolectricTestRunner.class)
  public static class Managers {
    private static final String EXTRA = "com.dalnerel.interinsuranceDev.PlaylistManager.extra.";
    /**
     * ARRAYS[i] names the extra for the resource in ARRAY_IDS[i], so the two must stay in the same
     * order.
     */
    private static final String[] ARRAYS = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
    private static final int[] ARRAY_IDS = {R.array.playlist_files, R.array.playlist_titles,
        R.array.playlist_descriptions, R.array.playlist_track_types};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
      // Each row gives the constructor's arguments: the manager class and its action prefix.
      return Arrays.asList(
          new Object[] {Audioplayer_1597067617_29984f92d7_PlaylistManager.class,
              Audioplayer_1597067617_29984f92d7_PlaylistManager.getActionPrefix()},
          new Object[] {Audioplayer_1597067623_a865376683_PlaylistManager.class,
              "com.dalnerel.interinsuranceDev.Audioplayer_1597067623_a865376683.PlaylistManager."});
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final List<String> received = new ArrayList<>();
    private Application app;
    /**
     * Kept in a field because SharedPreferences holds its change listeners weakly, and an
     * unreferenced listener could be collected.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener statusListener;

    public Managers(Class<? extends IntentService> manager, String prefix) {
      this.manager = manager;
      this.prefix = prefix;
    }

    @Before
    public void listen() {
      // Drops the LocalBroadcastManager singleton, so receivers from earlier tests no longer
      // record broadcasts.
      Launch.newProcess();
      app = RuntimeEnvironment.getApplication();
      IntentFilter filter = new IntentFilter();
      for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
          "PLAYLIST_EXPANDED", "ERROR"}) {
        filter.addAction(prefix + "broadcast." + name);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String status = intent.getStringExtra(EXTRA + "STATUS");
          // Removes the prefix and "broadcast." (10 characters), then adds any status after a
          // colon, e.g. "PLAYLIST_NOT_LOADED:NOT_FOUND".
          received.add(intent.getAction().substring(prefix.length() + 10)
              + (status == null ? "" : ":" + status));
        }
      }, filter);
    }

    /** Calls one of the manager's static methods. */
    private Object call(String name, Object... args) {
      try {
        // The first declared method with this name is invoked, and overloads are not told apart,
        // so each name called here must be unique in the manager.
        for (Method method : manager.getDeclaredMethods()) {
          if (method.getName().equals(name)) {
            method.setAccessible(true);
            // The null receiver means only static methods can be called this way.
            return method.invoke(null, args);
          }
        }
      } catch (ReflectiveOperationException e) {
        throw new AssertionError(e);
      }
      // Reached when the manager declares no method with that name.
      throw new AssertionError(name);
    }

    private Intent request(String action, String fileName) {
      // An explicit intent aimed at the manager class, with the file name as an extra.
      return new Intent(prefix + "action." + action, null, app, manager)
          .putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expand(String fileName) {
      Intent intent = request("EXPAND", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
      // Adds four resource-id extras, e.g. FILES_RES_ID for R.array.playlist_files.
      for (int i = 0; i < 4; i++) {
        intent.putExtra(EXTRA + ARRAYS[i] + "_RES_ID", ARRAY_IDS[i]);
      }
      return intent;
    }

    private Intent load(String fileName) {
      // Built by the manager's own createLoadIntent, so the test uses the extras the manager
      // expects.
      return (Intent) call("createLoadIntent", app, fileName);
    }

    /** Handles the intent on a new service and gives the broadcasts it sent. */
    private String handle(Intent intent) {
      return handle(Robolectric.buildIntentService(manager, intent).create());
    }

    private String handle(IntentServiceController<? extends IntentService> controller) {
      // handleIntent runs the job on the test thread. Idling then delivers its broadcasts.
      controller.handleIntent();
      shadowOf(Looper.getMainLooper()).idle();
      String broadcasts = String.join(" ", received);
      // Cleared, so each call returns only the broadcasts of its own job.
      received.clear();
      return broadcasts;
    }

    /** Runs the action each time the manager stores a new status. */
    private void onStatus(Runnable action) {
      statusListener = (prefs, key) -> action.run();
      // The preferences are named after the prefix without its final dot.
      app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
          .registerOnSharedPreferenceChangeListener(statusListener);
    }

    @Test
    public void expandSavesWhatLoadGivesBack() throws Exception {
      call("setCurrentPlaylist", new Playlist("piano", "Piano"));
      // SAVE_AFTER_EXPANDING makes one job expand and then save, so two broadcasts arrive in that
      // order.
      assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", handle(expand("piano")));
      assertEquals(PlaylistStatus.SAVED, call("readStatus", app));
      Playlist expanded = (Playlist) call("getCurrentPlaylist");
      String[][] arrays = new String[4][];
      for (int a = 0; a < 4; a++) {
        arrays[a] = app.getResources().getStringArray(ARRAY_IDS[a]);
      }
      List<String> expected = new ArrayList<>();
      // Row i of the expected tracks joins entry i of the four arrays. The first array's length
      // sets the count.
      for (int i = 0; i < arrays[0].length; i++) {
        expected.add(arrays[0][i] + "|" + arrays[1][i] + "|" + arrays[2][i] + "|" + arrays[3][i]);
      }
      assertEquals(expected, tracks(expanded));
      // The audio service is told of the expanded playlist
      List<ShadowLog.LogItem> told = ShadowLog.getLogsForTag("AudioService");
      // The last AudioService log message must end with " N tracks", where N is the expanded track
      // count.
      String last = told.get(told.size() - 1).msg;
      assertTrue(last, last.endsWith(" " + expected.size() + " tracks"));

      // The cast passes a single null argument, not a null varargs array.
      call("setCurrentPlaylist", (Object) null);
      assertEquals("PLAYLIST_LOADED", handle(load("piano")));
      assertEquals(contents(expanded), contents((Playlist) call("getCurrentPlaylist")));
      // A successful load leaves the status FRESH.
      assertEquals(PlaylistStatus.FRESH, call("readStatus", app));
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception {
      Playlist current = new Playlist("current", "Current");
      call("setCurrentPlaylist", current);
      // A file that does not exist gives NOT_FOUND as a not-loaded status.
      assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", handle(load("missing")));
      // An empty file name is reported as an ERROR broadcast, not as PLAYLIST_NOT_LOADED.
      assertEquals("ERROR:ERROR_LOADING", handle(load("")));
      // An empty file named "bad" exists but cannot be loaded.
      app.openFileOutput("bad", Context.MODE_PRIVATE).close();
      assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", handle(load("bad")));

      Playlist.Storage storage = new Playlist.Storage(piano());
      storage.save(app, "piano");
      // Strictly past savedAt + 1 means the file is at least 2 ms old, over the 1 ms maximum age
      // set below.
      waitPast(storage.savedAt + 1);
      Intent stale = load("piano").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
      assertEquals("PLAYLIST_NOT_LOADED:STALE", handle(stale));
      // A load that does not succeed leaves the current playlist as the same object.
      assertSame(current, call("getCurrentPlaylist"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
      call("setCurrentPlaylist", piano());
      assertEquals("PLAYLIST_SAVED", handle(request("SAVE", "piano")));
      // Read back with PlaylistLoader, so saving and loading must agree on the file format.
      Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
      loader.load(app, "piano");
      assertEquals(contents(piano()), contents(loader.getPlaylist(app)));

      call("setCurrentPlaylist", (Object) null);
      // With no current playlist, SAVE reports ERROR_SAVING and writes no file.
      assertEquals("ERROR:ERROR_SAVING", handle(request("SAVE", "none")));
      assertFalse(app.getFileStreamPath("none").exists());
    }

    @Test
    public void cancelStopsARunningLoadAndAQueuedExpand() throws Exception {
      Playlist current = new Playlist("current", "Current");
      call("setCurrentPlaylist", current);
      new Playlist.Storage(piano()).save(app, "piano");
      // A cancel carries no file name.
      Intent cancel = request("CANCEL", null);

      // The cancel arrives once the file is read, before the manager reports it
      IntentServiceController<? extends IntentService> loading =
          Robolectric.buildIntentService(manager, load("piano")).create();
      // The listener runs on every status write. Once the status reads FRESH, the file has been
      // read, and the cancel reaches the same service before its result is broadcast.
      onStatus(() -> {
        if (PlaylistStatus.FRESH == call("readStatus", app)) {
          loading.get().onStartCommand(cancel, 0, 2);
        }
      });
      // Even with the file already read, the load ends as cancelled.
      assertEquals("ERROR:CANCELLED_LOADING", handle(loading));
      assertSame(current, call("getCurrentPlaylist"));

      IntentServiceController<? extends IntentService> expanding =
          Robolectric.buildIntentService(manager, expand("piano")).create();
      // The cancel arrives before the expand job runs, so the queued job is cancelled before it
      // starts.
      expanding.get().onStartCommand(cancel, 0, 1);
      assertEquals("ERROR:CANCELLED_EXPANDING", handle(expanding));
      // The stored status records which job was cancelled.
      assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call("readStatus", app));
      assertSame(current, call("getCurrentPlaylist"));
    }

    /**
     * One string per check: the status, then "e", "le" and "se" for each query that is true.
     */
    private String queries() {
      return call("readStatus", app) + ((boolean) call("isExpanding", app) ? " e" : "")
          + ((boolean) call("isLoadingOrExpanding", app) ? " le" : "")
          + ((boolean) call("isSavingOrExpanding", app) ? " se" : "");
    }

    @Test
    public void statusQueriesReportEachStoredStep() throws Exception {
      List<String> seen = new ArrayList<>();
      // Before any job has run, the status is UNKNOWN.
      seen.add(queries());
      onStatus(() -> seen.add(queries()));
      call("setCurrentPlaylist", new Playlist("piano", "Piano"));
      handle(expand("piano"));
      handle(load("piano"));
      // Expand with save stores EXPANDING, EXPANDED, SAVING and SAVED, then load stores LOADING
      // and FRESH. Each step is checked against the three queries.
      assertEquals(Arrays.asList("UNKNOWN", "EXPANDING e le se", "EXPANDED", "SAVING se", "SAVED",
          "LOADING le", "FRESH"), seen);
    }
  }

  /** The rules the jobs rest on: one file format under both names, and cancelling. */
  @RunWith(RobolectricTestRunner.class)
  public static class Rules {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void bothFileJobsShareTheFileAndItsSaveTime() throws Exception {
      long before = System.currentTimeMillis();
      Playlist.Storage storage = new Playlist.Storage(piano());
      storage.save(app, "piano");
      // savedAt is taken from the clock during save, between the two reads around it.
      assertTrue(before <= storage.savedAt && storage.savedAt <= System.currentTimeMillis());
      // Waiting past savedAt means a timestamp taken from the clock at load time could not equal
      // it.
      waitPast(storage.savedAt);

      Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
      loader.load(app, "piano");
      // The loader's timestamp is the save time stored in the file, not the time of loading.
      assertEquals(storage.savedAt, loader.timestamp);
      assertEquals(contents(piano()), contents(loader.getPlaylist(app)));
    }

    @Test
    public void aCancelledJobGivesNoPlaylist() throws IOException {
      new Playlist.Storage(piano()).save(app, "piano");
      // Cancelled from "another thread" while the file is being read
      Playlist.Storage storage = new Playlist.Storage();
      // Every read on this stream marks the storage cancelled first, as a cancel from another
      // thread mid-read would.
      storage.load(new ContextWrapper(app) {
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
          return new FileInputStream(getFileStreamPath(name)) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
              storage.state = Playlist.Storage.State.CANCELLED;
              return super.read(buffer, offset, length);
            }
          };
        }
      }, "piano");
      // A cancelled storage gives no playlist, even though the file was read.
      assertNull(storage.toPlaylist(app));
      assertTrue(storage.isCancelled());

      Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
      // The loader is cancelled before it starts, so load must not produce a playlist.
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      loader.load(app, "piano");
      assertNull(loader.getPlaylist(app));
      assertTrue(loader.isCancelled());

      // One track, used as all four arrays.
      String[] one = {"https://example.com/a.mp3"};
      Playlist.Builder builder = new Playlist.Builder("piano", "Piano");
      builder.repeatCount = 2;
      // A builder is pending until it builds.
      assertTrue(builder.isPending());
      // Fields set on the builder carry over into the built playlist.
      assertEquals(2, builder.addTracks(one, one, one, one).build().repeatCount);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("piano", "Piano");
      expander.addTracks(one, one, one, one);
      assertTrue(expander.isRunning());
      // Cancelling makes build return null and stops the expander running.
      expander.cancel();
      assertNull(expander.build());
      assertFalse(expander.isRunning());
      assertTrue(expander.isCancelled());
    }
  }
}
