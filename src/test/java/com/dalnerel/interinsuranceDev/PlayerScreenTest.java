/*
 * Drives the player activity through Launch.start, which also runs each service the app starts. It
 * checks what the screen shows: titles from the playlist resources, playback on click, error text
 * for failed loads, the track info dialog and the grid column count. Media and tag behaviour is
 * scripted in Robolectric shadows before the activity starts. The shadows are keyed by the file
 * names in R.array.playlist_files or by a local path.
 */
package com.dalnerel.interinsuranceDev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    @Test
    public void startBuildsThePlaylistFromTheArraysAndLoadsItOnTheNextStart() {
        // The titles the first start is expected to build the playlist from.
        String[] titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_titles);
        // The first start expands the playlist from the resource arrays.
        assertArrayEquals(titles, Launch.shownTitles(Launch.start()));
        // the first start saved it: this one loads it
        assertArrayEquals(titles, Launch.shownTitles(Launch.start()));
    }

    @Test
    public void clickPlaysTheTrack() {
        // The shadow media player reports a 1000 ms duration and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file(0)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audioplayer_1597067623_a865376683 activity = Launch.start();
        activity.trackList.getChildAt(0).performClick();
        // Idling runs the prepared callback, which starts playback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.player.mediaPlayer).getState());
    }

    @Test
    public void failedLoadsShowTheirMessageAndOtherCodesLeaveIt() {
        // Setting this data source throws, so loading track 1 fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file(1)), new IOException());
        // the host never prepares this one and reports an error instead
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file(2)), new ShadowMediaPlayer.MediaInfo(1000, -1));
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // The listener keeps the last player created, which by the time of the error is the one
        // for track 2.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        Audioplayer_1597067623_a865376683 activity = Launch.start();

        activity.trackList.getChildAt(1).performClick();
        // The message is set during the click, with no looper idle.
        assertEquals("Unable to open " + file(1), activity.statusView.getText().toString());

        activity.trackList.getChildAt(2).performClick();
        // The error is raised by hand, because this player never gets prepared.
        created[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals("Unable to play " + file(2), activity.statusView.getText().toString());
        // The failed player has been released.
        assertEquals(ShadowMediaPlayer.State.END, created[0].getState());

        // The callback is built directly with a null second argument. A code of -2 must leave the
        // earlier message in place.
        new ItemLoadCallback(activity, null).onError("other", -2);
        assertEquals("Unable to play " + file(2), activity.errorMessage);
    }

    @Test
    public void trackInfoShowsTheFilesTagsThenAnotherTracksOwnText() throws Exception {
        Audioplayer_1597067623_a865376683 activity = Launch.start();
        File file = localFile(activity);
        // Tags are keyed by the file's path. No genre is added.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Satie");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Piano");

        activity.showTrackInfo(new AudioItem(file.getPath(), "Local", "On disk", "audio/mpeg"));
        // A progress dialog shows while the tags are read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The tags are read off the main thread. waitFor idles the looper until the result has
        // requested the dialog.
        Launch.waitFor(() -> activity.trackDialogRequested);
        // No dialog is left registered under id 3 once the info is shown.
        assertNull(shadowOf(activity).getDialogById(3));
        // the genre tag is missing
        assertEquals("Title: Local\nArtist: Satie\nAlbum: Piano\nGenre: \nComment: \nDescription: On disk",
                shownMessage());

        // a track with no local file: no tags, its own title and description
        activity.trackList.getChildAt(1).performLongClick();
        // A track with no local file shows its own title and description with empty tags.
        assertEquals("Title: Clair de Lune\nArtist: \nAlbum: \nGenre: \nComment: \n"
                + "Description: Claude Debussy, Suite bergamasque, 1905", shownMessage());
    }

    @Test
    public void failedTagReadShowsTheToast() throws Exception {
        Audioplayer_1597067623_a865376683 activity = Launch.start();
        File file = localFile(activity);
        // The retriever throws for this path, so the tag read fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()),
                new IllegalArgumentException());

        activity.showTrackInfo(new AudioItem(file.getPath(), "Local", "On disk", "audio/mpeg"));
        // The failure is reported on the main looper, so the test waits for the toast.
        Launch.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // (Robolectric's removeDialog forgets the dialog without dismissing it)
        assertNull(shadowOf(activity).getDialogById(3));
        // The info dialog is never requested when the read fails.
        assertFalse(activity.trackDialogRequested);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void largeScreenGetsMoreColumns() {
        // The xlarge landscape qualifiers select the resources that set more columns.
        Audioplayer_1597067623_a865376683 activity = Launch.start();
        int columns = spanCount(activity);
        assertTrue(columns > 1);
        // Attached to the window again, the list keeps its count
        ViewGroup parent = (ViewGroup) activity.trackList.getParent();
        // Detaching and attaching the list again must keep the span count it had.
        parent.removeView(activity.trackList);
        parent.addView(activity.trackList);
        assertEquals(columns, spanCount(activity));
    }

    @Test
    public void phoneKeepsItsColumnCount() {
        // With default qualifiers the grid has a single column.
        assertEquals(1, spanCount(Launch.start()));
    }

    private static String file(int index) {
        // The same array the app reads, so the shadow keys match the data sources the player is
        // given.
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_files)[index];
    }

    private static int spanCount(Audioplayer_1597067623_a865376683 activity) {
        return ((GridLayoutManager) activity.trackList.getLayoutManager()).getSpanCount();
    }

    private static File localFile(Audioplayer_1597067623_a865376683 activity) throws IOException {
        // createNewFile is asserted true, so the file must not exist yet.
        File file = new File(activity.getFilesDir(), "local.mp3");
        assertTrue(file.createNewFile());
        return file;
    }

    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be showing before its android.R.id.message text is read.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
