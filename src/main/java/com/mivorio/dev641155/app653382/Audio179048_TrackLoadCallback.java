/*
 * Listener for a MetadataFetchTask: a fetched result goes with its item to the owner's
 * showTrackInfo, and a failed fetch may record the stream URL on the owner.
 */
package com.mivorio.dev641155.app653382;

final class Audio179048_TrackLoadCallback implements MetadataFetchTask.FetchListener {
    final Audio179048 owner;
    final AudioItem item;

    Audio179048_TrackLoadCallback(Audio179048 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackFetched(TrackMetadata metadata) {
        // The item is passed with the metadata, so the owner can pair the result with the track it
        // was fetched for.
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onFetchError(String streamUrl, int code) {
        // NETWORK_ERROR and NOT_A_STATUS_PAGE keep the stream URL in lastBadStatusUrl; every other
        // code is ignored.
        switch (code) {
            case MetadataFetchTask.NETWORK_ERROR:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                this.owner.lastBadStatusUrl = streamUrl;
                return;
            default:
                return;
        }
    }
}
