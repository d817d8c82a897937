package com.mivorio.dev641155.app653382;

/**
 * Forwards fetched metadata to owner for item. Only NOT_A_STATUS_PAGE and NETWORK_ERROR keep
 * the stream URL, and other codes are ignored.
 */
final class Audio179070_TrackLoadCallback implements com.mivorio.dev641155.app653382.MetadataFetchTask.FetchListener {

    Audio179070_TrackLoadCallback(Audio179070 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackFetched(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFetchError(String streamUrl, int errorCode) {
        switch (errorCode) {
        case MetadataFetchTask.NOT_A_STATUS_PAGE: 
        case MetadataFetchTask.NETWORK_ERROR: 
            owner.lastBadStatusUrl = streamUrl;
            break;
        }
    }

    final Audio179070 owner;
    final AudioItem item;
}
