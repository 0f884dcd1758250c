/*
 * Holds an ordered list of AudioItems with a current index, and steps through them in sequential
 * or shuffled order under three repeat modes. A separate order array maps play positions to item
 * indices; it is consulted only in SHUFFLE, and move translates between positions and indices.
 * PlaylistBuilder assembles the items from parallel string arrays, fetching and parsing an RSS
 * feed for each feed entry. It can be cancelled from another thread while it blocks on the
 * network. PlaylistLoader writes the whole playlist, including current index and shuffle order, to
 * a private JSON file and rebuilds it, tracking progress in a volatile state field.
 */
package com.mivorio.dev614087.app1011310;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen with a current index and a play order. Its id is a path such as
 * "Audio571582/playlist_0", whose folder part ("Audio571582") is the asset folder of its asset
 * tracks.
 */
public class Playlist {

    public enum LoadMode { AUTOMATIC }

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a user's next; COMPLETED is the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public final String id;
    public final String name;
    /**
     * The part of id before its last slash. It is null when id is null, has no slash, or has its
     * only slash at the start ("/x" gives null).
     */
    public final String folder;
    public LoadMode loadMode;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The item indices in shuffled play order; used while playMode is SHUFFLE. */
    private final int[] order;
    /**
     * -1 when there are no items. setCurrentIndex accepts any value, so readers go through
     * isValidIndex.
     */
    private int currentIndex;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        int slash = id == null ? -1 : id.lastIndexOf('/');
        this.folder = slash > 0 ? id.substring(0, slash) : null;
        // A copy of the caller's list, so later changes to that list do not reach the playlist.
        this.items = new ArrayList<>(items);
        this.order = new int[items.size()];
        // Starts as the identity order, so SHUFFLE before any shuffle() still plays items in
        // sequence.
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True when the arrays name a feed track, which only a playlist manager can expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only the length both arrays share is scanned, and the files array serves just as a
        // bound.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Playlists share no state, so there is nothing to check before they are compared. */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** The current item, or null when there is none. */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getUrl(int index) {
        return items.get(index).url;
    }

    /**
     * Moves to the next track in play order. A completed track is played again under ONE_TRACK;
     * only ALL_TRACKS wraps from the last track to the first. Returns false, and stays, at the end.
     */
    public boolean next(AdvanceReason reason) {
        // Under ONE_TRACK a completed track keeps currentIndex and returns true so it plays again;
        // a manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    /** Moves to the previous track in play order; only ALL_TRACKS wraps to the last track. */
    public boolean previous() {
        return move(-1);
    }

    private boolean move(int step) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // Without a valid current index, position 0 is taken whatever the step, so previous from
        // nothing also lands on the first position.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + step : 0;
        if (position < 0 || position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // With 3 tracks, position 3 wraps to 0 and -1 wraps to 2.
            position = (position + size) % size;
        }
        // In SHUFFLE the position is mapped through order. With order {2,0,1} and current item 0,
        // positionOf gives 1, next takes position 2, and item 1 becomes current.
        currentIndex = playMode == PlayMode.SHUFFLE ? order[position] : position;
        return true;
    }

    /**
     * A linear search of order. In sequential mode, or if the item is absent from order, the index
     * itself is the position.
     */
    private int positionOf(int index) {
        if (playMode == PlayMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    /** Draws a new shuffled play order that starts with the current track. */
    public void shuffle() {
        // Every index except the current one is shuffled, then the current one is put first. With
        // 4 items and current 2 the order may become {2,3,0,1}. An invalid current index shuffles
        // all items with none fixed in front. playMode is not changed here.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < order.length; i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the order arrays even in SEQUENTIAL mode, where playback does not use them.
        return other != null && Arrays.equals(order, other.order);
    }

    /** The same playlist (same id), whatever its tracks are now. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean matches(Object other) {
        // Requires the same id, the same length and pairwise isSameTrack items, in the same
        // positions.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // When a track appears twice, the first match wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals lets a null url match an item whose url is null.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from track arrays: the screens' builder (context constructor, path and
     * modes set by the caller) and the managers' expander (id and name), which fetches each feed
     * track and adds the feed's enclosures as tracks. cancel() stops a running fetch.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until addTracks starts, RUNNING while it loops, and DONE once it returns, also
         * after a cancel.
         */
        private enum Step { PENDING, RUNNING, DONE }

        public String path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() and the state queries can run on a thread other than the one
         * inside addTracks.
         */
        private volatile Step step = Step.PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
            // The context is unused, and path stays null until the caller sets it.
            this(null, null);
        }

        public PlaylistBuilder(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            step = Step.RUNNING;
            // titles, descriptions and types are read at the same index as files, so each must be
            // at least as long. cancelled is checked between tracks: a cancel stops the loop but
            // keeps the tracks already added.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                if (type == AudioItem.TrackType.FEED) {
                    addFeed(files[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            step = Step.DONE;
            return this;
        }

        private void addFeed(String feedUrl) {
            try {
                // Kept in the field so cancel() on another thread can disconnect it while this
                // thread blocks. It is cleared afterwards so a later cancel does not touch a
                // finished connection.
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    parseFeed(in);
                } finally {
                    connection.disconnect();
                    connection = null;
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // A feed that cannot be read adds no tracks; the rest of the list stands. A cancel
                // disconnects from another thread, which ends up here too: as an IOException, or
                // as a runtime exception from inside the connection when it was mid-request.
            }
        }

        /** Each RSS item with an enclosure becomes a REMOTE track; its album is the feed title. */
        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the document itself.
            parser.setInput(in, null);
            String feedTitle = null;
            AudioItem item = null;
            // cancelled is checked on every parser event, so a cancel also stops a feed that is
            // partly read.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(tag)) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                    } else if ("title".equals(tag) && item == null && feedTitle == null) {
                        feedTitle = parser.nextText();
                    } else if (item != null && "enclosure".equals(tag)) {
                        item.url = parser.getAttributeValue(null, "url");
                    } else if (item != null && "title".equals(tag)) {
                        item.title = parser.nextText();
                    } else if (item != null && "description".equals(tag)) {
                        item.description = parser.nextText();
                    } else if (item != null && "author".equals(tag)) {
                        item.artist = parser.nextText();
                    } else if (item != null && "pubDate".equals(tag)) {
                        // The year is the first standalone run of four digits in the date text. In
                        // the usual RSS date form the day and time fields have fewer digits and
                        // are skipped. No match leaves year null.
                        Matcher year = Pattern.compile("\\b\\d{4}\\b").matcher(parser.nextText());
                        item.year = year.find() ? year.group() : null;
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    // An item without an enclosure URL is dropped. Every kept item takes the feed
                    // title as its album.
                    if (item.url != null) {
                        item.album = feedTitle;
                        items.add(item);
                    }
                    item = null;
                }
            }
        }

        /** The playlist, or null when the build was cancelled. */
        public Playlist build() {
            // A cancelled builder gives null even when every track was read. Otherwise build may
            // be called again, and each call copies the current items into a new Playlist.
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(path, name, items);
            playlist.loadMode = loadMode;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }

        public boolean isPending() {
            return step == Step.PENDING;
        }

        public boolean isRunning() {
            return step == Step.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            // Read once into a local because the builder thread may null the field between the
            // check and the disconnect.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files dir. timestamp is the
     * file's time of saving.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /**
         * The file's last-modified time in milliseconds, taken after each load read or save write.
         */
        public long timestamp;
        /**
         * Written by save and replaced by a successful load. It is null after the no-argument
         * constructor until a load completes.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** Throws FileNotFoundException when there is no such file; unreadable JSON fails. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                // The whole file is read into memory and decoded as UTF-8 before parsing.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                // Taken before parsing, so the timestamp is updated even when the JSON then fails.
                timestamp = context.getFileStreamPath(filename).lastModified();
                Playlist loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
                // The result is kept only if the state is still RUNNING. A state changed meanwhile
                // through the public field, for example to CANCELLED, keeps the previous playlist
                // and that state.
                if (state == LoadState.RUNNING) {
                    playlist = loaded;
                    state = LoadState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
            } finally {
                // Any other exception, including the IOException for a missing file, still finds
                // RUNNING here and is recorded as FAILED before it propagates.
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }

        /** The playlist load read. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                // The JSON is built in full before the file is opened, so a serialisation error
                // leaves the old file untouched.
                byte[] json = toJson(playlist).toString().getBytes("UTF-8");
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json);
                }
                timestamp = context.getFileStreamPath(filename).lastModified();
                state = LoadState.DONE;
            } catch (JSONException e) {
                // Wrapped so callers handle one exception type; the finally block then records
                // FAILED.
                throw new IOException(e);
            } finally {
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }

        /**
         * Null fields, including null enum names from nameOf, are dropped by JSONObject.put. The
         * file then has no key for them, and text() and isNull read them back as null.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("type", item.trackType.name()));
            }
            JSONArray order = new JSONArray();
            // The order is stored as it stands, so a shuffled order and the currentIndex survive a
            // save and load.
            for (int position : playlist.order) {
                order.put(position);
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("loadMode", nameOf(playlist.loadMode)).put("playMode", nameOf(playlist.playMode))
                    .put("repeatMode", nameOf(playlist.repeatMode)).put("ownerClassName", playlist.ownerClassName)
                    .put("currentIndex", playlist.currentIndex).put("order", order).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(text(track, "url"), text(track, "title"), text(track, "description"),
                        AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                items.add(item);
            }
            // The constructor resets order to the identity. Stored values then overwrite as many
            // entries as both arrays have, and any extra entries keep their identity values.
            Playlist playlist = new Playlist(text(json, "id"), text(json, "name"), items);
            // A missing mode becomes null rather than the field's default. move and next then act
            // as for SEQUENTIAL and OFF, since they only test for SHUFFLE, ONE_TRACK and
            // ALL_TRACKS.
            playlist.loadMode = json.isNull("loadMode") ? null : LoadMode.valueOf(json.getString("loadMode"));
            playlist.playMode = json.isNull("playMode") ? null : PlayMode.valueOf(json.getString("playMode"));
            playlist.repeatMode = json.isNull("repeatMode") ? null : RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.ownerClassName = text(json, "ownerClassName");
            // Restored without a range check; getCurrentItem returns null when the index is out of
            // range.
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length() && i < playlist.order.length; i++) {
                playlist.order[i] = order.getInt(i);
            }
            return playlist;
        }

        private static String nameOf(Enum<?> value) {
            return value == null ? null : value.name();
        }

        /** A string member, or null when it is missing (JSONObject drops null values). */
        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
