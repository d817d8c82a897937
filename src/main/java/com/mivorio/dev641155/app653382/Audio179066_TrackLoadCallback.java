package com.mivorio.dev641155.app653382;

/**
 * Passes fetch results for one item back to audio.
 */
final class Audio179066_TrackLoadCallback implements MetadataFetchTask.FetchListener {
    final AudioItem item;
    final Audio179066 audio;

    Audio179066_TrackLoadCallback(final Audio179066 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onTrackFetched(final TrackMetadata expandedTrack) {
        audio.showTrackInfo(item, expandedTrack);
    }

    @Override
	public final void onFetchError(final String message, int nResultCode) {
        // Only codes -3 and -1 keep the message in fetchErrorMessage. Other codes are dropped.
        switch (nResultCode) {
            case -3:
            case -1: {
                audio.fetchErrorMessage = message;
                break;
            }
            default:
                break;
        }
    }
}
