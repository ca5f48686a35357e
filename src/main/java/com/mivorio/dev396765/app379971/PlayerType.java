package com.mivorio.dev396765.app379971;

/**
 * How the player plays a station's tracks.
 */
public enum PlayerType {
    /**
     * The only constant, so code switching on PlayerType has just this case.
     */
    STREAM
}
