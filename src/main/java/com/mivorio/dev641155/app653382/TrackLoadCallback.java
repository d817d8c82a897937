package com.mivorio.dev641155.app653382;

final class TrackLoadCallback implements MetadataFetchTask.FetchListener {
    final AudioItem item;
    final Audio179054 owner;

    TrackLoadCallback(Audio179054 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackFetched(TrackMetadata track) {
        this.owner.showTrackInfo(this.item, track);
    }

    @Override
    public final void onFetchError(String streamUrl, int errorCode) {
        // These two codes keep the stream URL on the owner. Any other code is ignored.
        switch (errorCode) {
            case MetadataFetchTask.NETWORK_ERROR:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                this.owner.lastBadStatusUrl = streamUrl;
            default:
        }
    }
}
