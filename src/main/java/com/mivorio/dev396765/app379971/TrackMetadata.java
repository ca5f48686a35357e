package com.mivorio.dev396765.app379971;

/**
 * The tags read from a track's file.
 */
public class TrackMetadata {
    /**
     * Any field may be null when the file lacks that tag.
     */
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
