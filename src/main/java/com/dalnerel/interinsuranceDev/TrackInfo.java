package com.dalnerel.interinsuranceDev;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags read from an audio file. A tag the file lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;

    /**
     * Reads the tags of a local file. Call it off the main thread.
     *
     * @param path
     *            The file's path.
     * @return The file's tags.
     * @throws IOException
     *             (or a RuntimeException, as MediaMetadataRetriever throws) when the file can't be read.
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } finally {
            retriever.release();
        }
    }
}
