package com.mivorio.dev396765.app379971;

/**
 * Something that keeps tracks' cache states and reports their changes.
 */
public interface TrackInfoLoader {

    interface StatusListener {
        /**
         * Called with a track's key each time its cache state changes.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
