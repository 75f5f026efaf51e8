package com.dalnerel.interinsuranceDev;

/** SKELETON: to be written (issue 7). */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
