package com.mivorio.dev641155.app653382;

import android.media.MediaMetadataRetriever;

/** The tags of a non-live track. A tag the file does not have is null. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String title;

    /** Reads the tags of a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    }
}
