/*
 * Describes one playable track and moves it between components as a Parcelable. Identity for
 * playback comes from trackType, url and title only, which lets the service tell whether the track
 * it has open is still the playlist's current one. The type decides the source: assets are opened
 * from the playlist folder, and REMOTE items may have a downloaded copy. The parcel layout is
 * fixed by writeToParcel, and CREATOR must read the same fields in the same order.
 */
package com.mivorio.dev614087.app1011310;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. An asset track's url is a file name in the playlist's asset folder; the
 * other types carry a full URL.
 */
public class AudioItem implements Parcelable {

    /** The track types the resource arrays name, in lower case ("asset", "remote", ...). */
    public enum TrackType {
        /** A file shipped in the app's assets. */
        ASSET,
        /** A file on a web server, which can be downloaded. */
        REMOTE,
        /** A live stream. */
        STREAM,
        /** An RSS feed, expanded into one REMOTE track per enclosure. */
        FEED;

        public boolean isStream() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            // Trims and upper-cases with Locale.US, so " Remote " parses to REMOTE in any device
            // locale; an unknown name makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** An item with empty strings, which is the same track as no real one. */
    public static AudioItem empty() {
        // Uses REMOTE so the empty item is not taken for an asset.
        return new AudioItem("", "", "", TrackType.REMOTE);
    }

    /** Null-safe isSameTrack: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Example: areSame(null, null) is true and areSame(null, item) is false, while a non-null
        // first item defers to isSameTrack, which is false for a null second.
        return a == null ? b == null : a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        // Description, artist, album and year are ignored, so two items with the same type, url
        // and title count as the same track.
        return other != null && trackType == other.trackType && equal(url, other.url) && equal(title, other.title);
    }

    public boolean isRemote() {
        // STREAM and FEED also count as remote, but only REMOTE is downloadable.
        return trackType != TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order written here is the order CREATOR reads back, so adding a field means
        // changing both places together.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The enum travels as its name and comes back through valueOf, not through parse, so the
        // exact constant name is required.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor takes only four fields; trackType is passed as null here and set
            // after the other strings, keeping the read order equal to the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
