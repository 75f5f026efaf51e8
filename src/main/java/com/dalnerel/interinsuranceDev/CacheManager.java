package com.dalnerel.interinsuranceDev;

/**
 * Implemented by a service that keeps a cache of downloaded files.
 */
public interface CacheManager {

    /**
     * Told of every state change of a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheItemState status);
    }   // StatusListener
}   // interface CacheManager
