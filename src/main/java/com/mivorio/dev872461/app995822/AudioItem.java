/*
 * A playlist track that can be passed between components as a Parcelable. TrackType turns the type
 * text from the playlist arrays into an enum and falls back on the uri's scheme. matches and
 * areSame judge identity by uri, type and title only. isLink, isCacheable and isAsset answer
 * questions about the type.
 */
package com.mivorio.dev872461.app995822;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its uri is a file name in the playlist's asset folder for an asset
 * track, and an http(s) URL for a remote track or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in the screens' _track_types arrays by its text.
     */
    public enum TrackType {
        /** A file shipped in the playlist's asset folder. */
        ASSET("asset"),
        /** An audio file on a web server; it can be downloaded into the audio cache. */
        REMOTE("remote"),
        /** A live (Shoutcast-like) stream: no duration, no download. */
        LIVE_STREAM("stream"),
        /** A podcast feed (RSS) whose episodes become remote tracks when a playlist is expanded. */
        FEED("feed");

        /**
         * The name used in the arrays, compared without regard to case.
         */
        final String text;

        TrackType(String text) {
            this.text = text;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type named by an array entry; an unknown or empty name gives REMOTE for an http(s)
         * URI and ASSET otherwise.
         */
        static TrackType fromText(String text, String uri) {
            for (TrackType type : values()) {
                if (type.text.equalsIgnoreCase(text)) {
                    return type;
                }
            }
            return isWebUri(uri) ? REMOTE : ASSET;
        }
    }

    public String title;
    public String description;
    public String uri;
    /**
     * album, artist and year are not set by the constructor; they start null and are carried
     * through the Parcel.
     */
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A new item that matches no track: the stand-in for "nothing playing here".
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.REMOTE);
    }

    /**
     * True when both are null, or both name the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Here a == b is true only when both are null.
            return a == b;
        }
        return a.matches(b);
    }

    /**
     * The same track: same uri, type and title.
     */
    public boolean matches(AudioItem other) {
        // TextUtils.equals counts two nulls as equal. Description, album, artist and year play no
        // part, so two items that differ only there still match.
        return other != null && TextUtils.equals(uri, other.uri) && type == other.type
                && TextUtils.equals(title, other.title);
    }

    /**
     * The uri is a web address worth passing on (remote tracks and live streams).
     */
    public boolean isLink() {
        // Both the type and the scheme must agree: a REMOTE item whose uri is a.mp3 is not a link.
        return (type == TrackType.REMOTE || type == TrackType.LIVE_STREAM) && isWebUri(uri);
    }

    /**
     * A remote file, which the audio cache can download.
     */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    static boolean isWebUri(String uri) {
        // The prefixes are matched case-sensitively, and uri must not be null.
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match the reads in CREATOR, and the type travels as its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
