package com.dalnerel.interinsuranceDev;

/** SKELETON: to be written (issue 7). */
public class TrackInfo {
    public String artist, album, genre;
}
