package com.mivorio.dev641155.app653382;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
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
    public static class Builder {
        public String id;
        public String className;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public Builder(Context owner) {
            className = owner.getClass().getName();
        }

        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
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

    /**
     * The playlist manager's expander: makes the playlist from the four track arrays. An entry of
     * type "playlist" is an M3U file (an asset under the playlist's folder, or a URL) that is read
     * and replaced by its tracks; other entries become tracks as they are.
     */
    public static class Expander {
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public String category;
        public String copyright;
        public String album;
        public String year;
        public String className;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final Playlist playlist;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public Expander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            try {
                for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++) {
                    AudioItem.ItemType type = AudioItem.ItemType.fromToken(at(trackTypes, i));
                    if (type == AudioItem.ItemType.PLAYLIST) {
                        addPlaylistFile(files[i], at(descriptions, i));
                    }
                    else {
                        playlist.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.DONE;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
            }
            return this;
        }

        /** Adds the tracks of an M3U file: "#EXTINF:secs,title" lines, then a path or URL a line. */
        private void addPlaylistFile(String file, String description) throws IOException {
            InputStream in = isUrl(file) ? new URL(file).openStream()
                    : MivorioApplication.getAppContext().getAssets().open(playlist.folder + "/" + file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                for (String line = reader.readLine(); line != null && state != PlaylistLoader.LoaderState.CANCELLED; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                    }
                    else if (line.length() > 0 && !line.startsWith("#")) {
                        playlist.add(new AudioItem(line, title != null ? title : line, description,
                                isUrl(line) ? AudioItem.ItemType.REMOTE : AudioItem.ItemType.ASSET));
                        title = null;
                    }
                }
            }
            finally {
                reader.close();
            }
        }

        private static boolean isUrl(String path) {
            return path.startsWith("http://") || path.startsWith("https://");
        }

        /** The expanded playlist with the copied metadata; null if expanding failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.copyright = copyright;
            playlist.album = album;
            playlist.year = year;
            playlist.className = className;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files directory with its save time, and loads it back:
     * load reads the file, then toPlaylist makes the playlist.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file unless cancelled; a missing file throws FileNotFoundException, a malformed
         * one IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            InputStream in = null;
            try {
                in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.DONE;
                }
            }
            catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /** The playlist read by load, or the one given to the constructor. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist result = new Playlist(text(json, "id"), text(json, "title"));
            result.author = text(json, "author");
            result.description = text(json, "description");
            result.imageUrl = text(json, "imageUrl");
            result.link = text(json, "link");
            result.category = text(json, "category");
            result.copyright = text(json, "copyright");
            result.album = text(json, "album");
            result.year = text(json, "year");
            result.folder = text(json, "folder");
            result.className = text(json, "className");
            result.source = PlaylistSource.valueOf(json.getString("source"));
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            result.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AudioItem audioItem = new AudioItem(text(item, "uri"), text(item, "title"), text(item, "description"),
                        AudioItem.ItemType.valueOf(item.getString("type")));
                audioItem.artist = text(item, "artist");
                audioItem.album = text(item, "album");
                audioItem.year = text(item, "year");
                audioItem.trackTitle = text(item, "trackTitle");
                audioItem.remix = text(item, "remix");
                result.items.add(audioItem);
            }
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                result.order.add(order.getInt(i));
            }
            result.setCurrentIndex(json.getInt("currentIndex"));
            return result;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", timestamp = System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("author", playlist.author);
                out.put("description", playlist.description);
                out.put("imageUrl", playlist.imageUrl);
                out.put("link", playlist.link);
                out.put("category", playlist.category);
                out.put("copyright", playlist.copyright);
                out.put("album", playlist.album);
                out.put("year", playlist.year);
                out.put("folder", playlist.folder);
                out.put("className", playlist.className);
                out.put("source", playlist.source.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("playerState", playlist.playerState.name());
                out.put("currentIndex", playlist.getCurrentIndex());
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    item.put("trackTitle", audioItem.trackTitle);
                    item.put("remix", audioItem.remix);
                    item.put("type", audioItem.type.name());
                    items.put(item);
                }
                out.put("items", items);
                out.put("order", new JSONArray(playlist.order));
                OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                finally {
                    stream.close();
                }
                state = LoaderState.DONE;
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** A string field; absent (saved as null) gives null. */
        private static String text(JSONObject object, String name) {
            return object.isNull(name) ? null : object.optString(name);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
