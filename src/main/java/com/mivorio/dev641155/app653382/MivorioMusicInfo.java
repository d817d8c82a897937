package com.mivorio.dev641155.app653382;

/** A track's tags in the shape that Audio179048's track-info dialog reads. */
public class MivorioMusicInfo {
    public static class Album {
        /** The album artist; the tags that TrackInfo reads have none, so it stays null here. */
        public String artist;
        public String name;
        /** 0 when unknown. */
        public int year;
    }

    public final Album album = new Album();
    public final String[] artists;

    MivorioMusicInfo(TrackInfo info) {
        album.name = info.album;
        try {
            album.year = info.year != null ? Integer.parseInt(info.year.trim()) : 0;
        } catch (NumberFormatException e) {
            album.year = 0;
        }
        artists = info.artist != null ? new String[]{info.artist} : new String[0];
    }
}
