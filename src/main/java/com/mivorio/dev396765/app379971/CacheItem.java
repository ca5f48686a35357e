package com.mivorio.dev396765.app379971;

/**
 * One track in the download cache: its key (the track's address, which the cache code calls its
 * file name), the path of its local copy, its state, its kept flag and its playback progress.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem("");

    public final String fileName;
    public String path = "";
    public CacheState state = CacheState.NONE;
    /** Set while the local copy is kept in the cache. */
    public boolean cached;
    public int progress;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The same shared instance on every call, so a change to its fields shows to every caller.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
