package com.mivorio.dev641155.app653382;

/** Gets the result of an AssetInfoTask or RemoteInfoTask on the main thread. */
public interface TrackInfoListener {
    /** The track's tags, or null when the track could not be read. */
    void onTrackInfo(TrackInfo info);
}
