package com.mivorio.dev641155.app653382;

/**
 * Commands a player may or may not take in its current state (see AudioService's player).
 */
public final class MediaCommand {
    public enum Command {
        SEEK_TO
    }

    private MediaCommand() {
    }
}
