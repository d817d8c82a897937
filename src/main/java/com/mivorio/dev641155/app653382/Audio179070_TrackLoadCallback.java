package com.mivorio.dev641155.app653382;

/**
 * Forwards fetched metadata to owner for item. Only error codes -1 and -3 keep the stream URL,
 * and other codes are ignored.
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
        case -1: 
        case -3: 
            owner.lastBadStatusUrl = streamUrl;
            break;
        }
    }

    final Audio179070 owner;
    final AudioItem item;
}
