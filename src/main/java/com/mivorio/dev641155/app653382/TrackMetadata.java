package com.mivorio.dev641155.app653382;

/**
 * A live stream's status, as its server's status page gives it: whether a source is on air, the
 * listener counts, the bitrate and the song now playing.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while a source is on air. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String song;

    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String song) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.song = song;
    }

    /** The one "no metadata" instance; the screens compare against it by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing, "" when none. */
    public String getSong() {
        return song;
    }
}
