package com.dalnerel.interinsuranceDev;

import android.app.Activity;

/** SKELETON: to be written (issue 7). */
public class Audioplayer_1597067623_a865376683 extends Activity {
    String errorMessage, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    boolean trackDialogRequested;
    void onItemLoaded(AudioItem item, Player player) { }
    void resetTrackDialog() { }
    void updateTrackDialog() { }
    void applyTrackInfo() { }
}
