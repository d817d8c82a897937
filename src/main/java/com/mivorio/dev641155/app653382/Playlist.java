package com.mivorio.dev641155.app653382;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, repeat and shuffle modes, and the feed metadata
 * that the playlist managers copy. Rows show the items in list order; next and previous follow the
 * shuffled order while the shuffle mode is SHUFFLE.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the next track is selected: the user asked for it, or the current one completed. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Where a playlist came from; the screens build theirs from their resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Key of the playlist; its first path segment names the asset folder of its tracks. */
    public String id;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String category;
    public String copyright;
    public String album;
    public String year;
    public String folder;
    public String className;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order while shuffling: a permutation of the item indexes. */
    final List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        this.folder = folderOf(id);
    }

    /** "Audio179054/playlist_..." keeps its assets under "Audio179054". */
    static String folderOf(String id) {
        if (id == null) {
            return null;
        }
        int slash = id.indexOf('/');
        return slash > 0 ? id.substring(0, slash) : id;
    }

    void add(AudioItem item) {
        items.add(item);
        order.add(order.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Item indexes in the order they play. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequential = new ArrayList<Integer>(items.size());
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Selects the next track. A completed track plays again under ONE_TRACK. Past the last track
     * the list starts over under ALL_TRACKS, and on a manual skip under ONE_TRACK; otherwise
     * nothing is left selected (-1). With nothing selected the first track is chosen.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        List<Integer> play = playOrder();
        int position = play.indexOf(currentIndex);
        if (position == -1) {
            currentIndex = play.get(0);
        }
        else if (position + 1 < play.size()) {
            currentIndex = play.get(position + 1);
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS || (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.MANUAL)) {
            currentIndex = play.get(0);
        }
        else {
            currentIndex = -1;
        }
    }

    /**
     * Selects the previous track. Before the first track the list wraps to the last under
     * ALL_TRACKS and otherwise stays on the first. With nothing selected the first track is chosen.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        List<Integer> play = playOrder();
        int position = play.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = play.get(position - 1);
        }
        else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = play.get(play.size() - 1);
        }
        else {
            currentIndex = play.get(0);
        }
    }

    /** Draws a new play order; the current track, if any, comes first in it. */
    public void shuffle() {
        Collections.shuffle(order);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** Same playlist: the same id, whatever the tracks or their order. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object, as when the service holds the screen's own playlist. */
    public boolean matches(Object other) {
        return this == other;
    }

    public boolean isSameOrder(Playlist other) {
        if (other == null || !order.equals(other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Called before the identity test; playlists need no preparation. */
    public static void prepare() {
    }

    /**
     * A playlist is expandable when one of its entries is itself a playlist file (track type
     * "playlist") that its manager expands into tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.ItemType.fromToken(types[i]) == AudioItem.ItemType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Adds a track for each entry of the four parallel arrays. */
    void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.ItemType.fromToken(at(types, i))));
        }
    }

    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Builds a screen's playlist from its resource arrays: set the key, owner and modes, then
     * fromResources, then build.
     */
    public static class PlaylistExpander {
        public String id;
        public String className;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(Context owner) {
            className = owner.getClass().getName();
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesRes);
            titles = resources.getStringArray(titlesRes);
            descriptions = resources.getStringArray(descriptionsRes);
            types = resources.getStringArray(typesRes);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, null);
            playlist.className = className;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.addTracks(files, titles, descriptions, types);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
