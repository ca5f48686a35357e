package com.mivorio.dev396765.app379971;

/**
 * Receives the tags a metadata task read from a track, or null when it read none.
 */
public interface MetadataCallback {
    /**
     * Implementations must accept null, which means no tags were read.
     */
    void onMetadata(TrackMetadata metadata);
}
