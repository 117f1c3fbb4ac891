/*
 * Holds a screen's tracks and walks them in play order for the player, and builds and persists
 * them. Tracks sit in items in built order. While shuffling, order maps a play position to an
 * items index, and current stores an items index, so position-based calls translate through
 * itemIndex and getCurrentIndex searches back. PlaylistBuilder turns resource arrays, and RSS
 * feeds fetched over HTTP, into a new Playlist and can be cancelled from another thread. Loader
 * writes the whole state, including current, order and player state, to a JSON file and reads it
 * back.
 */
package com.mivorio.dev872461.app995822;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, repeat and shuffle modes and the player state
 * saved with it. Positions (getItem, setCurrentIndex, next...) follow the play order, which is the
 * shuffled order while shuffleMode is SHUFFLE and the built order otherwise.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum PlaylistSaveMode {AUTOMATIC}

    /**
     * Why the current track moves on: MANUAL (the user) always moves and wraps round;
     * TRACK_COMPLETED (the player) follows the repeat mode.
     */
    public enum AdvanceReason {MANUAL, TRACK_COMPLETED}

    public String id;
    public String title;
    /** The asset folder of the playlist's asset tracks: the part of the id before its '/'. */
    public String folder;
    public String ownerClassName;
    public String description;
    public String author;
    public String imageUrl;
    public String settings;
    public String genre;
    public String link;
    public String artist;
    public String album;
    public PlaylistSaveMode saveMode = PlaylistSaveMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The shuffled play order: indexes into items. */
    private int[] order;
    /** The current track as an index into items, -1 for none. */
    private int current = -1;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // id must contain a '/'; with none, indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException. For an id such as "jazz/main", folder is "jazz".
        folder = id.substring(0, id.indexOf('/'));
    }

    /**
     * Whether a screen's playlist is expanded by its playlist manager (and kept in a file) rather
     * than built at once: so it is when one of its tracks is a podcast feed.
     */
    public static boolean isExpandable(Context context, int trackTypesArr, int trackFilesArr) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArr);
        String[] files = resources.getStringArray(trackFilesArr);
        // The two arrays are paired by position and walked only to the shorter length; a FEED type
        // whose file is empty does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromText(types[i], files[i]) == AudioItem.TrackType.FEED
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist is merged with the player's. Playlists share no state and the
     * merge runs on the main thread, so there is nothing to prepare.
     */
    public static void prepareMerge() {
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two separately built copies of one screen's playlist count as the
        // same; null gives false.
        return other != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // Play positions and items indexes share this range, because a drawn order holds every
        // items index exactly once.
        return index >= 0 && index < items.size();
    }

    private int itemIndex(int position) {
        // Identity unless shuffling with a drawn order. With items [A,B,C] and order [2,0,1],
        // position 0 gives index 2, track C. SHUFFLE with order still null plays the built order.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null ? order[position] : position;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(itemIndex(index)) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        // current is already an items index, so it needs no translation through order.
        return current >= 0 ? items.get(current) : null;
    }

    /**
     * The current track's position, -1 when there is none.
     */
    public int getCurrentIndex() {
        if (current >= 0) {
            // Linear search for the position that maps to current: with order [2,0,1] and current
            // 0 (track A), it returns 1.
            for (int i = 0; i < items.size(); i++) {
                if (itemIndex(i) == current) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * An invalid index leaves no current track.
     */
    public void setCurrentIndex(int index) {
        // The position is translated now, so a later change of shuffleMode or order keeps the same
        // track current while its position moves.
        current = isValidIndex(index) ? itemIndex(index) : -1;
    }

    public boolean isCurrentIndex(int index) {
        return current >= 0 && isValidIndex(index) && itemIndex(index) == current;
    }

    /**
     * Moves to the next track. At the end a manual move wraps round, and so does a completed track
     * with ALL_TRACKS; with OFF it stays on the last track and returns false. ONE_TRACK keeps a
     * completed track current.
     */
    public boolean next(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        int index = getCurrentIndex();
        // Repeating one track applies only when a track is current; with none, index -1 becomes 0
        // below and the first position is chosen.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && index >= 0) {
            return true;
        }
        index++;
        if (index >= size) {
            // With 3 tracks and position 2 current, OFF with TRACK_COMPLETED gives index 3, so it
            // returns false and position 2 stays current. MANUAL or ALL_TRACKS goes to position 0
            // instead.
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = 0;
        }
        setCurrentIndex(index);
        return true;
    }

    /**
     * Moves to the previous track, from the first to the last.
     */
    public void previous() {
        int size = items.size();
        if (size > 0) {
            // With no current track, getCurrentIndex gives -1, so index is -2 and the last track
            // is chosen; from position 0 it also wraps to size - 1.
            int index = getCurrentIndex() - 1;
            setCurrentIndex(index < 0 ? size - 1 : index);
        }
    }

    /**
     * Draws a new play order, with the current track first so that all the others follow it.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Every items index except the current one is collected, so the shuffle cannot
            // displace the current track.
            if (i != current) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, new Random());
        if (current >= 0) {
            // For 4 tracks with current 2 and a shuffle of [3,0,1], order becomes [2,3,0,1] and
            // the current track is now at position 0. With no current track, every index is
            // shuffled.
            indexes.add(0, current);
        }
        int[] newOrder = new int[indexes.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = indexes.get(i);
        }
        // shuffleMode is left unchanged; the new order is used only while it is SHUFFLE.
        order = newOrder;
    }

    /**
     * Both list the same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Comparison is by play position and URI only, so two null URIs count as equal and
            // titles are ignored.
            if (!TextUtils.equals(getItemUri(i), other.getItemUri(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            // AudioItem.matches decides; the first hit in play order wins, and -1 means none.
            if (getItem(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < size(); i++) {
            if (TextUtils.equals(getItemUri(i), uri)) {
                return i;
            }
        }
        return -1;
    }

    private enum BuildState {PENDING, RUNNING, DONE, CANCELLED}

    /**
     * Builds a playlist from a screen's track arrays (file, title, description and type per track).
     * A "feed" entry is read over HTTP and adds its episodes instead; one that cannot be read adds
     * nothing. build() may run on a worker thread while another thread cancels it.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String ownerClassName;
        public String description;
        public String author;
        public String imageUrl;
        public String settings;
        public String genre;
        public String link;
        public String artist;
        public String album;
        public PlaylistSaveMode saveMode = PlaylistSaveMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<String[]> tracks = new ArrayList<>();
        /**
         * volatile so that a cancel() from another thread is seen by build running on a worker
         * thread.
         */
        private volatile BuildState state = BuildState.PENDING;

        /**
         * A builder titled after the screen that builds it.
         */
        public PlaylistBuilder(Context context) {
            // A non-Activity context, or one without a title, leaves title null. id is not set
            // here and must be given before build, since the Playlist constructor derives folder
            // from it.
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                title = ((Activity) context).getTitle().toString();
            }
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int trackTypes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(trackTypes));
        }

        /**
         * One track per file; a missing title, description or type is left empty.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The files array sets the track count: with 3 files and 2 titles, the third track
            // gets an empty title.
            for (int i = 0; i < files.length; i++) {
                // Stored as {file, title, description, type}; build reads them back by these
                // indexes.
                tracks.add(new String[]{files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)});
            }
            return this;
        }

        private static String entry(String[] array, int i) {
            return array != null && i < array.length ? array[i] : "";
        }

        /**
         * The playlist, or null once cancelled.
         */
        public Playlist build() {
            // A builder cancelled before it starts never runs. Cancellation is checked again
            // before every track and after the loop, so a cancel during a feed read also ends with
            // null.
            if (state == BuildState.CANCELLED) {
                return null;
            }
            state = BuildState.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            for (String[] track : tracks) {
                if (isCancelled()) {
                    return null;
                }
                // The type text and the file together decide, through TrackType.fromText, whether
                // the entry is a feed.
                AudioItem.TrackType type = AudioItem.TrackType.fromText(track[3], track[0]);
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        // Episodes go straight into items, so those read before a failure stay in
                        // the playlist; the failure is only logged and the remaining tracks are
                        // still built.
                        readFeed(track[0], items);
                    } catch (IOException e) {
                        Log.w(TAG, "Unable to read feed " + track[0], e);
                    }
                } else {
                    items.add(new AudioItem(track[0], track[1], track[2], type));
                }
            }
            if (isCancelled()) {
                return null;
            }
            // Each metadata field is copied onto the new playlist, so later assignments to the
            // builder do not reach it.
            Playlist playlist = new Playlist(id, items);
            playlist.title = title;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.settings = settings;
            playlist.genre = genre;
            playlist.link = link;
            playlist.artist = artist;
            playlist.album = album;
            playlist.saveMode = saveMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // No track is current yet, so the drawn order shuffles every track.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = BuildState.DONE;
            return playlist;
        }

        /**
         * Adds each RSS item with an enclosure as a remote track.
         */
        private void readFeed(String feedUrl, List<AudioItem> items) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Fifteen-second limits on connecting and on reading keep a stalled server from
            // holding the worker thread indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any final status other than 200 counts as an unreadable feed, and build logs
                    // it and moves on.
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser determine it from the XML content.
                parser.setInput(connection.getInputStream(), null);
                boolean inItem = false;
                String itemTitle = null;
                String itemDescription = null;
                String enclosure = null;
                // The loop also stops when cancelled; episodes already added are then discarded
                // because build returns null.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if ("item".equals(name)) {
                            inItem = true;
                            // Values are reset at each item start, so one item's values never
                            // carry into the next.
                            itemTitle = itemDescription = enclosure = null;
                        } else if (inItem && "title".equals(name)) {
                            // nextText reads the element's text and moves to its end tag; an
                            // element with child tags raises XmlPullParserException, which ends
                            // the rest of the feed.
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(name)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(name)) {
                            // Only the url attribute is read; with several enclosures, the last
                            // one wins.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        // Items without an enclosure are dropped; a missing title or description
                        // stays null.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.TrackType.REMOTE));
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                // Wrapped so that build's single IOException handler also covers parse errors.
                throw new IOException(e);
            } finally {
                // Runs on success, on an HTTP error and on a parse error alike.
                connection.disconnect();
            }
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files folder. The file
     * holds the time it was saved (timestamp), which load() reads back so that the caller can tell
     * a fresh file from a stale one. A missing file gives FileNotFoundException, an unreadable or
     * broken one IOException.
     */
    public static class Loader {
        public enum LoaderState {PENDING, RUNNING, DONE, CANCELLED, ERROR}

        /**
         * Public and volatile: another thread may set it to CANCELLED, which load checks before
         * reading and again before parsing.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;

        public Loader() {
        }

        /**
         * A loader that saves the given playlist.
         */
        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                String text = readText(new File(context.getFilesDir(), filename));
                // A cancel that arrives during the read skips parsing, keeps the state CANCELLED
                // and leaves the previous playlist in place.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                // The key must exist; a file lacking timestamp, tracks, id, a mode field or
                // current is reported as a broken file.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException("Broken playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.ERROR;
                throw e;
            }
            // A cancel during parsing still keeps the parsed playlist, but the state stays
            // CANCELLED.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /**
         * The playlist that load() read (or the one given to save).
         */
        public Playlist getPlaylist(Context context) {
            // context is not used.
            return playlist;
        }

        /**
         * Writes the playlist with the current time, through a temporary file so that a file is
         * either whole or absent.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            try {
                // The saved time is also kept in this loader, so it matches what a later load of
                // this file returns.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    // UTF-8 here matches the decoding in readText.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // If the rename fails, the previous file is kept and the catch below deletes the
                // temp file.
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.ERROR;
                // Removing the partial temp file leaves only the previous complete file, if there
                // is one.
                temp.delete();
                throw e;
            }
            state = LoaderState.DONE;
        }

        private static String readText(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the file and, with a nonempty buffer, never 0, so
                // n > 0 ends the loop only there.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // A null field makes JSONObject.put drop the key, and fromJson's optString(..., null)
            // then reads it back as null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("settings", playlist.settings);
            json.put("genre", playlist.genre);
            json.put("link", playlist.link);
            json.put("artist", playlist.artist);
            json.put("album", playlist.album);
            // Enums are stored by name(), so renaming a constant makes older files fail to load.
            json.put("saveMode", playlist.saveMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("playerState", playlist.playerState.name());
            // current and order are items indexes rather than play positions, so they are restored
            // as they are without remapping.
            json.put("current", playlist.current);
            if (playlist.order != null) {
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                // type.text is written; fromJson turns it back with fromText, together with the
                // uri.
                track.put("type", item.type.text);
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // tracks and each uri are required; the other track fields are optional.
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                String uri = track.getString("uri");
                AudioItem item = new AudioItem(uri, track.optString("title", null),
                        track.optString("description", null),
                        AudioItem.TrackType.fromText(track.optString("type"), uri));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), items);
            playlist.title = json.optString("title", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.settings = json.optString("settings", null);
            playlist.genre = json.optString("genre", null);
            playlist.link = json.optString("link", null);
            playlist.artist = json.optString("artist", null);
            playlist.album = json.optString("album", null);
            playlist.saveMode = PlaylistSaveMode.valueOf(json.getString("saveMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            // An absent order leaves order null, so a SHUFFLE playlist plays in built order until
            // shuffle() runs.
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                playlist.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    playlist.order[i] = order.getInt(i);
                }
            }
            playlist.current = json.getInt("current");
            return playlist;
        }
    }
}
