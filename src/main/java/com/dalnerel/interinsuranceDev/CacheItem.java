package com.dalnerel.interinsuranceDev;

/**
 * One entry of an AudioCacheMap: a remote URI, the local file it is downloaded to and its state.
 */
public class CacheItem {

    public enum CacheItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }   // CacheItemState

    public final String uri;
    public String localPath = "";
    public boolean downloaded;
    public CacheItemState state = CacheItemState.READY;
    public int position;
    // When the file was marked downloaded (System.currentTimeMillis), used to find the oldest file
    public long downloadedAt;

    public CacheItem(final String uri) {
        this.uri = uri;
    }   // CacheItem()

    /**
     * A placeholder for an unknown item: no URI, no path, not downloaded, READY.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }   // empty() [static]

    final CacheItem copy() {
        // Return an independent item with the same values
        final CacheItem item = new CacheItem(uri);
        item.localPath = localPath;
        item.downloaded = downloaded;
        item.state = state;
        item.position = position;
        item.downloadedAt = downloadedAt;
        return item;
    }   // copy()
}   // class CacheItem
