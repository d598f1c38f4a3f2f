/*
 * Holds a track list with a playback cursor, a play order and repeat rules, plus three helpers
 * that make or persist it. PlaylistExpander gathers a screen's asset path, its track arrays and
 * its last saved cursor, then hands them to Builder, which creates the tracks and applies the
 * modes. Serializer turns a playlist into JSON text and back, and the Serializer constructor
 * copies what it read. moveNext and movePrevious walk the tracks through order(), which in SHUFFLE
 * mode makes a new shuffleOrder whenever its size no longer matches the track count.
 */
package com.belviza.bagus.lengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * One screen's track list with its playback cursor and modes. A playlist built from an asset
 * folder takes that folder's path as its id, so every rebuild of the same folder is the same
 * playlist (isSamePlaylist) and its "file" tracks are read from assetFolder.
 */
public class Playlist {
    enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum LoadMode { AUTOMATIC }

    /**
     * MANUAL moves always wrap; only COMPLETED moves apply the ONE_TRACK and OFF rules.
     */
    enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Identity used by isSamePlaylist; a built playlist holds its asset folder path here.
     */
    String id;
    String name;
    String description;
    String assetFolder;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    /**
     * Seed of the latest shuffle; it is saved with the playlist, but order() uses shuffleOrder,
     * not the seed.
     */
    long shuffleSeed;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Stays 1 when a saved playlist lacks the field.
     */
    int version = 1;
    ArrayList<AudioItem> tracks = new ArrayList<>();
    /**
     * A permutation of track indices: the position in this list is the play position, and the
     * value is the index into tracks.
     */
    ArrayList<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Neither copyFrom nor Serializer carries this field, so it is Stopped after every load or
     * copy.
     */
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; other out-of-range values can be stored, and getTrack turns them
     * into null.
     */
    int currentIndex = -1;
    /**
     * Carried unchanged through builds, copies and saves.
     */
    int currentPosition;

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Takes over what the serializer read; the context is the one that read it. */
    Playlist(Serializer serializer, Context context) {
        // Needs a serializer whose readFrom completed; with the no-argument constructor and no
        // completed read, serializer.playlist is null.
        this(serializer.playlist.id, serializer.playlist.name);
        copyFrom(serializer.playlist);
    }

    /**
     * Both lists are copied into new ArrayLists, so later edits to one playlist's lists don't
     * reach the other, but the AudioItem objects are shared. playerState is left as it is.
     */
    private void copyFrom(Playlist other) {
        description = other.description;
        assetFolder = other.assetFolder;
        playlistMode = other.playlistMode;
        shuffleSeed = other.shuffleSeed;
        repeatMode = other.repeatMode;
        version = other.version;
        tracks = new ArrayList<>(other.tracks);
        shuffleOrder = new ArrayList<>(other.shuffleOrder);
        currentIndex = other.currentIndex;
        currentPosition = other.currentPosition;
    }

    static boolean isExpandable(Context context) {
        // Read from a resource, so the answer can differ by device configuration.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** Playlists compare field by field with equals, which needs no preparation. */
    static void prepareComparison() {
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    AudioItem getTrack(int index) {
        // Out-of-range indices, including -1, give null instead of throwing.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    String getTrackUri(int index) {
        AudioItem item = getTrack(index);
        return item != null ? item.uri : null;
    }

    int getTrackCount() {
        return tracks.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        // -1 never counts, even when currentIndex is also -1.
        return index != -1 && index == currentIndex;
    }

    boolean isSamePlaylist(Playlist other) {
        // Only ids are compared, and a playlist with a null id is never the same as any other, not
        // even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** A new random order of all track indices, kept in shuffleOrder. */
    void shuffle() {
        // A new seed on each call gives a new order, and seeding Random with it makes that order
        // reproducible from shuffleSeed.
        shuffleSeed = new Random().nextLong();
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++)
            shuffleOrder.add(i);
        // With 3 tracks the list starts as [0, 1, 2] and might become [2, 0, 1]: track 2 plays
        // first, then 0, then 1.
        Collections.shuffle(shuffleOrder, new Random(shuffleSeed));
    }

    /** The order tracks are played in: shuffleOrder in SHUFFLE mode, else the list's own. */
    private List<Integer> order() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // Only the size is compared: adding or removing tracks triggers a new shuffle, which
            // moves the cursor's place in the order, but one removal plus one addition keeps the
            // old order.
            if (shuffleOrder.size() != tracks.size())
                shuffle();
            return shuffleOrder;
        }
        // Sequential order is rebuilt on each call as 0 to n-1.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++)
            order.add(i);
        return order;
    }

    /**
     * Moves to the next track in play order. At a track's end (COMPLETED) ONE_TRACK stays on it;
     * past the last track ALL_TRACKS wraps to the first, and OFF ends: false, cursor unchanged.
     * A manual move always wraps.
     */
    boolean moveNext(AdvanceReason reason) {
        // An empty list has nowhere to go, so the cursor stays where it is.
        if (tracks.isEmpty())
            return false;
        // Only a completed track repeats; a manual next still moves on in ONE_TRACK mode, and a -1
        // cursor skips this branch and starts at the first track.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        List<Integer> order = order();
        // A cursor of -1, or any index not in the order, gives indexOf -1 and so position 0.
        // Example: with order [2, 0, 1] and current 0, the position is 2, so the next track is 1.
        int position = order.indexOf(currentIndex) + 1;
        // In that order, current 1 gives position 3, which equals the size, so the cursor wraps to
        // 2, unless a completed track with repeat OFF stops it.
        if (position >= order.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    boolean movePrevious() {
        if (tracks.isEmpty())
            return false;
        List<Integer> order = order();
        // Example: with order [2, 0, 1] and current 2, the position is -1, so it wraps to track 1.
        // A cursor of -1 gives position -2, which also selects the last track in play order.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return true;
    }

    /**
     * Builds a playlist for a screen from its asset folder and, optionally, its track arrays. The
     * current track is the one the screen last kept in its own preferences ("currentTrack").
     */
    static class PlaylistExpander {
        enum Source { RESOURCES }

        /**
         * The asset folder path, which becomes both the playlist id and its assetFolder.
         */
        String path;
        Source source;
        LoadMode loadMode;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Fully qualified class name of the screen; it becomes the playlist name and selects the
         * preferences file.
         */
        String activityClassName;
        /**
         * files starts empty, so build() without setTracks makes an empty playlist; the other
         * arrays may be null, and their missing entries become empty strings.
         */
        private String[] files = new String[0], titles, descriptions, types;
        private final Context context;

        PlaylistExpander(Context context) {
            this.context = context;
        }

        /**
         * The arrays are kept, not copied, and are read only when build() runs.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        Playlist build() {
            Builder builder = new Builder(path, activityClassName);
            builder.repeatMode = repeatMode;
            builder.shuffleMode = playlistMode;
            // Activity.getPreferences names the file after the class, less the package.
            String screen = activityClassName.substring(context.getPackageName().length() + 1);
            // The cut assumes the class sits in the app package or below: for package a.b, class
            // a.b.Screen reads file Screen. With no saved track the cursor is -1.
            builder.currentIndex = context.getSharedPreferences(screen, Context.MODE_PRIVATE).getInt("currentTrack", -1);
            // The length of files alone decides how many tracks there are.
            return builder.addTracks(files, titles, descriptions, types).build();
        }
    }

    /** Makes a playlist from the four parallel track arrays; the id names the asset folder. */
    static class Builder {
        /**
         * PENDING until addTracks, RUNNING while tracks are added, COMPLETED after build; the
         * field is volatile so a cancel from another thread is seen by the adding loop.
         */
        enum State { PENDING, RUNNING, COMPLETED, CANCELLED }

        volatile State state = State.PENDING;
        RepeatMode repeatMode = RepeatMode.OFF;
        int currentIndex = -1;
        PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
        int currentPosition;
        private final Playlist playlist;

        Builder(String id, String name) {
            playlist = new Playlist(id, name);
            // The id doubles as the folder the tracks are read from.
            playlist.assetFolder = id;
        }

        void cancel() {
            // Stops addTracks before its next track and makes build() return null.
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING)
                state = State.RUNNING;
            // Cancellation is checked before every track, so a cancelled build keeps only the
            // tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // A titles, descriptions or types array shorter than files gives empty strings for
                // the rest: 3 files with 1 title get the title, then two empty titles.
                playlist.tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.fromName(at(types, i))));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        /** The playlist, or null once cancelled. */
        Playlist build() {
            if (isCancelled())
                return null;
            playlist.repeatMode = repeatMode;
            playlist.playlistMode = shuffleMode;
            // The cursor is taken without a range check, so a stale saved index survives, and
            // getTrack returns null for it.
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            // Runs after all tracks are in, and replaces any existing shuffleOrder.
            if (shuffleMode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
            state = State.COMPLETED;
            return playlist;
        }
    }

    /** Writes a playlist as JSON text, or reads one back, with the time it was saved. */
    static class Serializer {
        enum State { PENDING, RUNNING, COMPLETED, CANCELLED, FAILED }

        volatile State state = State.PENDING;
        /**
         * Set only by readFrom, from the saved JSON; writeTo stamps the current time instead.
         */
        long savedAtMillis;
        /**
         * Given by the constructor for writing, and replaced by readFrom only when a read
         * completes.
         */
        private Playlist playlist;

        Serializer() {
        }

        Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Needs the Serializer(Playlist) constructor and leaves state unchanged; it writes one
         * UTF-8 JSON object, and readFrom parses the whole file as that object, so nothing else
         * should be written to it.
         */
        void writeTo(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // The save time is taken now, not from savedAtMillis.
                json.put("savedAtMillis", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                // JSONObject.put with a null value removes the key, so a null description, folder,
                // album, artist or year is simply absent and reads back as null.
                json.put("description", playlist.description);
                json.put("assetFolder", playlist.assetFolder);
                json.put("playlistMode", playlist.playlistMode.name());
                json.put("shuffleSeed", playlist.shuffleSeed);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("version", playlist.version);
                json.put("currentIndex", playlist.currentIndex);
                json.put("currentPosition", playlist.currentPosition);
                // Written even outside SHUFFLE mode, because readFrom requires the key.
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.typeName)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // JSON failures reach the caller as IOException, so callers handle a single
                // exception type.
                throw new IOException(e);
            }
        }

        /** A missing file throws FileNotFoundException; an unreadable one IOException. */
        void readFrom(Context context, String filename) throws IOException {
            // Set before the file opens; a cancel from another thread stops the copy loop after
            // the current buffer.
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
                // A cancelled read ends here, with state CANCELLED and playlist unchanged.
                if (isCancelled())
                    return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // The result is built in a separate object and assigned only at the end, so a
                // failure part-way leaves playlist as it was.
                Playlist read = new Playlist(json.optString("id", null), json.optString("name", null));
                read.description = json.optString("description", null);
                read.assetFolder = json.optString("assetFolder", null);
                // A missing key throws JSONException and an unknown name throws
                // IllegalArgumentException; both end in FAILED.
                read.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                read.shuffleSeed = json.optLong("shuffleSeed");
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.version = json.optInt("version", 1);
                read.currentIndex = json.optInt("currentIndex", -1);
                read.currentPosition = json.optInt("currentPosition");
                // shuffleOrder, tracks and savedAtMillis are required, while the other fields have
                // defaults.
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++)
                    read.shuffleOrder.add(order.getInt(i));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required for each track; a missing title or description
                    // reads as an empty string.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Type.fromName(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    read.tracks.add(item);
                }
                savedAtMillis = json.getLong("savedAtMillis");
                playlist = read;
                state = State.COMPLETED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }
    }
}
