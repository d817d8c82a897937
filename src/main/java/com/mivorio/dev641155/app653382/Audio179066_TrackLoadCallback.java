package com.mivorio.dev641155.app653382;

/**
 * Passes fetch results for one item back to owner.
 */
final class Audio179066_TrackLoadCallback implements MetadataFetchTask.FetchListener {
    final AudioItem item;
    final Audio179066 owner;

    Audio179066_TrackLoadCallback(final Audio179066 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void onTrackFetched(final TrackMetadata expandedTrack) {
        owner.showTrackInfo(item, expandedTrack);
    }

    @Override
	public final void onFetchError(final String message, int nResultCode) {
        // Only codes -3 and -1 keep the message in lastBadStatusUrl. Other codes are dropped.
        switch (nResultCode) {
            case -3:
            case -1: {
                owner.lastBadStatusUrl = message;
                break;
            }
            default:
                break;
        }
    }
}
