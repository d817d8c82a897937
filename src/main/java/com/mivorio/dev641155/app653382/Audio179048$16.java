package com.mivorio.dev641155.app653382;

final class Audio179048$16 implements MetadataFetchTask.FetchListener {
    final Audio179048 outer;
    final AudioItem val$item;

    Audio179048$16(Audio179048 audio179048, AudioItem audioItem) {
        this.outer = audio179048;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackFetched(TrackMetadata expandedTrack) {
        this.outer.showTrackInfo(this.val$item, expandedTrack);
    }

    @Override
    public final void onFetchError(String str, int i) {
        // Codes -3 and -1 keep the returned text in lastBadHtml; every other code is ignored.
        switch (i) {
            case -3:
            case -1:
                this.outer.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
