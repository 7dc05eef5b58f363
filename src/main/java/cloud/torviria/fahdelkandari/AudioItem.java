/*
 * A Parcelable holding one playlist track's text fields and its Type, which decides how
 * AudioService opens the uri. Items are compared by type and uri only; the title, album and other
 * text fields play no part.
 */
package cloud.torviria.fahdelkandari;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. The uri is an asset path (under the playlist's audioFolder), a local
 * file path or a remote url.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        /**
         * LIVE_STREAM is treated as remote by isRemote, and it never stores a playback position in
         * AudioService.
         */
        ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Maps a track-type string of the resource arrays; null for "feed" and unknown strings.
         */
        static Type fromName(String name) {
            // The strings compare case-sensitively, so "Asset" maps to null.
            if ("asset".equals(name)) return ASSET;
            if ("file".equals(name)) return LOCAL_FILE;
            if ("remote".equals(name)) return REMOTE_FILE;
            if ("stream".equals(name)) return LIVE_STREAM;
            return null;
        }
    }

    /**
     * Every empty() call returns this single instance, so comparing with == against empty() works.
     */
    private static final AudioItem EMPTY = new AudioItem("", null, null, null);

    public String title;
    public String album;
    public String artist;
    public String date;
    public String uri;
    public String description;
    public Type type;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The one item that stands for "no item"; its uri is empty.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        // Both remote files and live streams count as remote.
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Same uri and same type.
     */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two null uris as equal. A null other is never the same, even
        // when this item's fields are null.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // The a == b check also makes two nulls the same.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel field for field.
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeString(uri);
        out.writeString(description);
        // The type is stored by name, and a null type is written as a null string.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.date = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            String type = in.readString();
            // valueOf throws for a name that is not in Type.
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
