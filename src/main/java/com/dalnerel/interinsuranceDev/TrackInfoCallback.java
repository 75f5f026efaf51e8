package com.dalnerel.interinsuranceDev;

/**
 * Receives the track info read for an item.
 */
public interface TrackInfoCallback {
    /**
     * Called on the main thread when the track info has been loaded.
     *
     * @param info
     *            The track info that was loaded.
     */
    void onTrackInfoLoaded(TrackInfo info);
}
