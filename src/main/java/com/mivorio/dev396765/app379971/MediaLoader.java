package com.mivorio.dev396765.app379971;

/**
 * Loads information about a track's media; its listener hears the result.
 */
public interface MediaLoader {

    /** Hears a stream's status, and first an error when it could not be read. */
    interface MediaLoadListener {
        /**
         * Only onStreamInfo must be implemented; onError does nothing by default.
         */
        void onStreamInfo(StreamInfo info);

        /** The address that failed, with -1 when it could not be fetched or -3 when it was no status page. */
        default void onError(String html, int errorCode) {
        }
    }
}
