package com.mivorio.dev641155.app653382;

/**
 * Passes fetched tracks to the owner. Only error codes NETWORK_ERROR and NOT_A_STATUS_PAGE keep
 * the stream URL, storing it in lastBadStatusUrl, and all others are dropped.
 */
final class TrackLoadListener implements MetadataFetchTask.FetchListener {
	final Audio179078 owner;
	final AudioItem item;
	
	TrackLoadListener(Audio179078 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackFetched(TrackMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onFetchError(String streamUrl, int errorCode) {
		switch (errorCode) {
		case MetadataFetchTask.NETWORK_ERROR:
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
			owner.lastBadStatusUrl = streamUrl;
			break;
		default:
			break;
		}
	}
}
