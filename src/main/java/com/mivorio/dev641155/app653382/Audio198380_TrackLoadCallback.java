package com.mivorio.dev641155.app653382;

final class Audio198380_TrackLoadCallback implements MetadataFetchTask.FetchListener {

    final AudioItem item;
    final Audio198380 owner;

    Audio198380_TrackLoadCallback(Audio198380 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFetchError(String streamUrl, int code) {
        // Only these codes keep streamUrl in lastBadStatusUrl; other codes drop it.
        switch (code) {
            case MetadataFetchTask.NETWORK_ERROR:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                // keep streamUrl for these error codes
                owner.lastBadStatusUrl = streamUrl;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onTrackFetched(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }
}
