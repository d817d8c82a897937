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
	public final void onTrackFetched(final TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
	public final void onFetchError(final String streamUrl, int errorCode) {
        // Only these codes keep streamUrl in lastBadStatusUrl. Other codes are dropped.
        switch (errorCode) {
            case MetadataFetchTask.NETWORK_ERROR:
            case MetadataFetchTask.NOT_A_STATUS_PAGE: {
                owner.lastBadStatusUrl = streamUrl;
                break;
            }
            default:
                break;
        }
    }
}
