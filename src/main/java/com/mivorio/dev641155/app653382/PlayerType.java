package com.mivorio.dev641155.app653382;

/**
 * How AudioService plays: STREAM is the one player there is. Its ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
