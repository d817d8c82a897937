package com.mivorio.dev641155.app653382;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path under the playlist's folder, or a URL for a
 * remote file or a live stream; the type tells which, from the track-type token in the
 * playlist's resource arrays.
 */
public class AudioItem implements Parcelable {
    /** Kind of item, named by the tokens of the Audio&lt;N&gt;_track_types arrays. */
    public enum ItemType {
        ASSET("asset"), REMOTE("remote"), LIVE("live"), PLAYLIST("playlist"), NONE("");

        public final String token;

        ItemType(String token) {
            this.token = token;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /** The type for a token; an unknown or empty token is NONE. */
        public static ItemType fromToken(String token) {
            for (ItemType type : values()) {
                if (type != NONE && type.token.equalsIgnoreCase(token == null ? "" : token.trim())) {
                    return type;
                }
            }
            return NONE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String trackTitle;
    public String remix;
    public ItemType type;

    public AudioItem(String uri, String title, String description, ItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type == null ? ItemType.NONE : type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", ItemType.NONE);
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    /** A remote file that can be downloaded to the cache (a live stream is remote too, but endless). */
    public boolean isDownloadable() {
        return type == ItemType.REMOTE || type == ItemType.LIVE;
    }

    /** A web address is worth sharing; an asset path is not. */
    public boolean showsUri() {
        return isDownloadable() && uri != null && uri.length() > 0;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackTitle);
        out.writeString(remix);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackTitle = in.readString();
            item.remix = in.readString();
            item.type = ItemType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
