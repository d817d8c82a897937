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
    public final void onFetchError(String html, int valueOrError) {
        // Codes -3 and -1 keep the returned HTML on the owner. Any other code is ignored.
        switch (valueOrError) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
            default:
        }
    }
}
