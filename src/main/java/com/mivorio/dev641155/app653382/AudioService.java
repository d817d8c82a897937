package com.mivorio.dev641155.app653382;

/**
 * The app's player service.
 */
public class AudioService {
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }
}
