/*
 * Holds a station's tracks with a current index and moves through them in order or at random,
 * following the repeat mode and whether the move is manual or a track's end. PlaylistBuilder
 * gathers tracks from resource arrays, replacing each expandable entry with the episodes of a
 * podcast feed it downloads, then builds the playlist. PlaylistLoader writes a playlist as JSON to
 * the app's private files, beside a timestamp, and reads it back in two steps. The shuffle's
 * random source is shared by all playlists and created lazily by prepare().
 */
package com.mivorio.dev396765.app379971;

import android.content.Context;
import android.content.res.Resources;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * A station's list of tracks with its current index and its shuffle and repeat modes.
 */
public class Playlist extends PlaylistDetails {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Shared by every playlist and null until prepare() runs; next() calls prepare() before
     * drawing from it.
     */
    private static Random random;

    /**
     * Compared by isSameAs and matches; build() sets it to the owner screen's class name.
     */
    public String id;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither toJson nor fromJson handles this field, so a playlist read from a file has it null.
     */
    public ExpandMode expandMode;
    /**
     * Not saved in JSON either, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor keeps the list it is given; build() and fromJson each pass a list of their
     * own.
     */
    private final List<AudioItem> entries;
    /**
     * -1 only for an empty playlist; otherwise every path that changes it keeps it in range.
     */
    private int currentIndex;
    /** Tracks played since the shuffle last started over. */
    private final Set<Integer> shuffled = new HashSet<>();

    Playlist(List<AudioItem> entries) {
        this.entries = entries;
        // An empty list has no current track, so the index starts at -1 rather than 0.
        currentIndex = entries.isEmpty() ? -1 : 0;
    }

    /** Prepares what every playlist shares: the random source of the shuffle. */
    public static synchronized void prepare() {
        // Synchronized so two threads calling at once create only one source; later calls keep the
        // first.
        if (random == null) random = new Random();
    }

    public int size() {
        return entries.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < entries.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? entries.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range indexes are ignored, leaving the current track as it was; fromJson relies
        // on this when a saved index does not fit the tracks read.
        if (isValidIndex(index)) currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The validity check keeps -1 from ever counting as current.
        return index == currentIndex && isValidIndex(index);
    }

    /** The index of the first track that matches the item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < entries.size(); i++) {
            // Compares with AudioItem.isSameAs rather than object identity.
            if (entries.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < entries.size(); i++) {
            // A null uri matches no track, so the result is -1.
            if (uri != null && uri.equals(entries.get(i).uri)) return i;
        }
        return -1;
    }

    /** The same station's playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // Without an id a playlist is never the same as any other, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean matches(Object object) {
        if (object == this) return true;
        if (!(object instanceof Playlist)) return false;
        Playlist other = (Playlist) object;
        // A different id or length ends the comparison before any track is compared.
        if (!isSameAs(other) || other.size() != size()) return false;
        for (int i = 0; i < entries.size(); i++) {
            if (!entries.get(i).isSameAs(other.entries.get(i))) return false;
        }
        return true;
    }

    /**
     * Moves to the next track: in order, or at random while shuffling. At a track's end a single
     * track repeats, and the list ends after its last track unless all tracks repeat; a manual move
     * wraps around. Returns false when there is nothing to move to.
     */
    public boolean next(AdvanceReason reason) {
        if (entries.isEmpty()) return false;
        boolean ended = reason == AdvanceReason.TRACK_ENDED;
        // Repeating one track keeps the index; the result only says whether there is a valid track
        // to replay.
        if (ended && repeatMode == RepeatMode.ONE_TRACK) return isValidIndex(currentIndex);
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            prepare();
            // The track being left counts as played, so it is not picked again this round.
            shuffled.add(currentIndex);
            // Once every track has played, a track ending with repeat off stops playback;
            // otherwise the round restarts with only the current track marked, so it is not picked
            // twice in a row.
            if (shuffled.size() >= entries.size()) {
                if (ended && repeatMode == RepeatMode.OFF) return false;
                shuffled.clear();
                shuffled.add(currentIndex);
            }
            List<Integer> left = new ArrayList<>();
            for (int i = 0; i < entries.size(); i++) {
                if (!shuffled.contains(i)) left.add(i);
            }
            // Happens with a one-track list: the set holds that track, so it stays current and the
            // move still succeeds.
            if (left.isEmpty()) return true;
            // With five tracks where 0 and 3 have played, left is [1, 2, 4] and one of them is
            // picked at random.
            currentIndex = left.get(random.nextInt(left.size()));
            return true;
        }
        // With three tracks at index 2, a manual move wraps to 0, while a track ending with repeat
        // off returns false and stays at 2.
        if (currentIndex + 1 < entries.size()) {
            currentIndex++;
            return true;
        }
        if (ended && repeatMode == RepeatMode.OFF) return false;
        currentIndex = 0;
        return true;
    }

    /** Moves to the track before the current one, wrapping to the last. */
    public boolean previous() {
        if (entries.isEmpty()) return false;
        // Stepping back from the first track lands on the last; repeat and shuffle modes are not
        // consulted, and the shuffle's played set is left unchanged.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : entries.size() - 1;
        return true;
    }

    /** Whether the station's track types name a track to expand (with an address). */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Pairs the arrays by position up to the shorter one; an expandable type with an empty
        // address does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]).isExpandable() && files[i].length() > 0) return true;
        }
        return false;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Fields from PlaylistDetails go into the same object as the playlist's own.
        putDetails(json);
        // Modes are stored by enum name and turned back with valueOf, so renaming a constant makes
        // valueOf throw on files written before.
        json.put("id", id).put("currentIndex", currentIndex).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name());
        JSONArray tracks = new JSONArray();
        for (AudioItem item : entries) {
            // Only these seven track fields are written, and fromJson reads back the same seven.
            tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year));
        }
        json.put("entries", tracks);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        List<AudioItem> entries = new ArrayList<>();
        // entries, uri and type are required and throw JSONException when absent; the other track
        // fields fall back to null.
        JSONArray tracks = json.getJSONArray("entries");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                    track.getString("uri"), AudioItem.Type.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            entries.add(item);
        }
        Playlist playlist = new Playlist(entries);
        playlist.readDetails(json);
        playlist.id = json.optString("id", null);
        // An out-of-range saved index is ignored, leaving the constructor's 0, or -1 when no
        // tracks were read.
        playlist.setCurrentIndex(json.optInt("currentIndex", 0));
        // Absent modes default to sequential with no repeat.
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        return playlist;
    }

    /**
     * Collects a playlist's fields and tracks. The tracks come from a station's four arrays (files,
     * titles, descriptions and track types); a track whose type marks it expandable is a podcast
     * feed, fetched and replaced by the episodes it lists, and the feed's channel fills the
     * playlist's own fields. A failed expansion builds no playlist.
     */
    public static class PlaylistBuilder extends PlaylistDetails {
        /** The class of the screen the playlist belongs to, which becomes the playlist's id. */
        public String ownerClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandMode expandMode;
        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * These three are volatile so another thread can cancel or poll while addTracks runs;
         * failed is read only by build().
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        /** A builder for expanding the playlist with the id and name. */
        public PlaylistBuilder(String id, String name) {
            // The id goes into ownerClassName, which build() copies to the playlist's id.
            this.ownerClassName = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Adds one track per file, expanding feeds; a missing title, description or type is empty. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // running covers the whole loop, feed downloads included; done is set even after
            // failure or cancellation, so isPending() turns false once any call finishes.
            running = true;
            try {
                // Cancelling stops before the next track; tracks already added stay, and build()
                // still returns them.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(entry(types, i));
                    // An expandable entry adds no track of its own, only the episodes readFeed
                    // finds; its title and description go unused.
                    if (type.isExpandable()) {
                        readFeed(files[i]);
                    } else {
                        entries.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // One failed feed ends the whole loop, and build() then returns null.
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
                done = true;
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            // Null or shorter arrays yield empty strings, so files alone sets the count: three
            // files with two titles give the third track an empty title.
            return values != null && index < values.length ? values[index] : "";
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            // Waits 30 s to connect and 60 s to read; an address that is not HTTP gets no
            // connection and counts as a failure.
            HttpURLConnection connection = HttpHelper.openConnection(url, null, null, 30000, 60000);
            if (connection == null) throw new IOException("Not a feed address: " + url);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed tags keep names like itunes:image and compare as
                // plain strings.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                AudioItem episode = null;
                String text = "";
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Text is gathered per element: reset at each start and end tag, and
                        // appended across TEXT events when the parser splits it.
                        text = "";
                        if ("item".equals(tag)) {
                            // An episode starts with an empty title and description and no
                            // address; at its closing item tag it is kept only if an enclosure
                            // gave it a url.
                            episode = new AudioItem("", "", null, AudioItem.Type.FILE);
                        } else if ("enclosure".equals(tag) && episode != null) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(tag) && episode == null) {
                            artwork = parser.getAttributeValue(null, "href");
                        } else if ("itunes:category".equals(tag) && episode == null && category == null) {
                            category = parser.getAttributeValue(null, "text");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text += parser.getText();
                    } else if (event == XmlPullParser.END_TAG) {
                        String value = text.trim();
                        if ("item".equals(tag)) {
                            if (episode != null && episode.uri != null) entries.add(episode);
                            episode = null;
                        } else if (episode != null) {
                            if ("title".equals(tag)) episode.title = value;
                            else if ("description".equals(tag)) episode.description = value;
                            else if ("itunes:author".equals(tag)) episode.artist = value;
                        } else if ("description".equals(tag) && description == null) {
                            description = value;
                        } else if ("itunes:author".equals(tag)) {
                            author = value;
                        } else if ("link".equals(tag) && website == null) {
                            website = value;
                        } else if ("url".equals(tag) && artwork == null) {
                            artwork = value;
                        } else if ("copyright".equals(tag)) {
                            copyright = value;
                        }
                        text = "";
                    }
                }
            } finally {
                // Disconnects whether parsing finished, was cancelled or threw.
                connection.disconnect();
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // True only before any addTracks call has finished and while nothing has cancelled the
            // builder.
            return !running && !done && !cancelled;
        }

        /** The playlist, or null when expanding a feed failed. */
        public Playlist build() {
            if (failed) return null;
            // The tracks are copied, so later addTracks calls do not change a playlist already
            // built.
            Playlist playlist = new Playlist(new ArrayList<>(entries));
            copyDetailsTo(playlist);
            playlist.id = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandMode = expandMode;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files; the file records when it was written.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so another thread can watch the load's progress.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the opened file was written, in milliseconds. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Opens and parses the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // Reading stops early once the state is CANCELLED, and then nothing is parsed.
                while ((read = in.read(buffer)) != -1 && state != LoadState.CANCELLED) {
                    bytes.write(buffer, 0, read);
                }
                if (state == LoadState.CANCELLED) return;
                // Only the timestamp is taken here; the playlist is parsed later by getPlaylist(),
                // so load() must run first.
                json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // A file without a timestamp fails as unreadable, just like malformed JSON.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                // A cancelled load keeps its CANCELLED state, though the error is still thrown.
                if (state != LoadState.CANCELLED) state = LoadState.FAILED;
                throw e;
            }
        }

        /** The playlist of the opened file. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                // Before a successful load, json is null, and the resulting NullPointerException
                // is also reported as an unreadable playlist.
                playlist = fromJson(json.getJSONObject("playlist"));
                state = LoadState.DONE;
                return playlist;
            } catch (JSONException | NullPointerException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist", e);
            }
        }

        /** Writes the playlist to the file with the time of writing. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject file = new JSONObject();
                // The write time sits beside the playlist rather than inside it, and load() reads
                // it back into timestamp.
                file.put("timestamp", System.currentTimeMillis());
                // Writes the playlist given to the constructor, or the one getPlaylist() last
                // read.
                file.put("playlist", playlist.toJson());
                out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unwritable playlist " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }
    }
}
