package com.pelvario.chandranandini.serialindia;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Ordered AudioItems with a current index, a play order, the shuffle and repeat modes and the
 * player state the list shows. Built by PlaylistExpander, stored by PlaylistFile.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How a seed is expanded. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: Next pressed; COMPLETED: the track ended. */
    public enum AdvanceTrigger { MANUAL, COMPLETED }

    /** Playlist id, e.g. "Audio259663/playlist_740889_633959_259663". */
    public String id;
    public String name;
    /** Asset folder: the part of id before the first '/'. */
    public String folder;
    /** Opaque metadata carried from playlist to expander; nothing reads it. */
    public String mode, order, category, selection;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private String activityClassName;
    private List<AudioItem> items = new ArrayList<>();
    /** Item indices in shuffled play order (the identity until shuffle() is called). */
    private int[] playOrder = new int[0];
    private boolean shuffled;
    private int currentIndex = -1;

    private Playlist() {
    }

    public int size() {
        return items.size();
    }

    /** The item at a list position, null when out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The current track, -1 when none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Sets the current track; an invalid index is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The uri of the item at a list position, null when out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Position of the same track (AudioItem.areSame), -1 when absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** Position of the first item with this uri, -1 when absent. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves one back in play order; from the first item to the last. */
    public void previous() {
        int n = items.size();
        if (n == 0) {
            return;
        }
        checkShuffled();
        int pos = positionOf(currentIndex);
        currentIndex = itemAt(pos <= 0 ? n - 1 : pos - 1);
    }

    /**
     * Moves to the next item in play order. MANUAL always moves and wraps at the end; COMPLETED
     * stays on the track for ONE_TRACK, stops at the end for OFF and wraps for ALL_TRACKS.
     */
    public void advance(AdvanceTrigger t) {
        int n = items.size();
        if (n == 0) {
            return;
        }
        checkShuffled();
        int pos = positionOf(currentIndex);
        if (pos < 0) {
            currentIndex = itemAt(0);
            return;
        }
        if (t == AdvanceTrigger.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        int next = pos + 1;
        if (next >= n) {
            if (t == AdvanceTrigger.COMPLETED && repeatMode == RepeatMode.OFF) {
                return;
            }
            next = 0;
        }
        currentIndex = itemAt(next);
    }

    /** New random play order with the current item first. */
    public void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indices.add(i);
            }
        }
        Collections.shuffle(indices);
        if (isValidIndex(currentIndex)) {
            indices.add(0, currentIndex);
        }
        playOrder = new int[indices.size()];
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = indices.get(i);
        }
        shuffled = true;
    }

    /** Same logical list: equal id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    /** Same items in the same (shuffled) order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()
                || other.playOrder.length != playOrder.length) {
            return false;
        }
        for (int i = 0; i < playOrder.length; i++) {
            if (!AudioItem.areSame(items.get(playOrder[i]), other.items.get(other.playOrder[i]))) {
                return false;
            }
        }
        return true;
    }

    /** Strict equality: the same instance, or a Playlist with equal id, items and order. */
    public boolean sameAs(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) other;
        if (!Objects.equals(id, p.id) || p.items.size() != items.size()
                || !Arrays.equals(playOrder, p.playOrder)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            AudioItem a = items.get(i);
            AudioItem b = p.items.get(i);
            if (!Objects.equals(a.uri, b.uri) || !Objects.equals(a.title, b.title)
                    || !Objects.equals(a.description, b.description) || !Objects.equals(a.artist, b.artist)
                    || !Objects.equals(a.album, b.album) || !Objects.equals(a.year, b.year)
                    || a.source != b.source) {
                return false;
            }
        }
        return true;
    }

    /** True when a track type is "playlist", so the list needs expanding over the network. */
    public static boolean isExpandable(Context c, int trackTypesRes, int trackFilesRes) {
        for (String type : c.getResources().getStringArray(trackTypesRes)) {
            if (AudioSource.fromType(type) == AudioSource.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Debug hook called before a list is handed to the service; no effect. */
    public static void checkState() {
    }

    // In SHUFFLE mode a list that was never shuffled (e.g. built, loaded or expanded and then
    // given the mode) gets its random order before it moves.
    private void checkShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE || shuffled) {
            return;
        }
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] != i) {
                return;
            }
        }
        shuffle();
    }

    // Item index at a play-order position.
    private int itemAt(int pos) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder[pos] : pos;
    }

    // Play-order position of an item index, -1 when none.
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static int[] identity(int n) {
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Builds a playlist from the four parallel resource arrays (file or URL, title, description,
     * track type). The screen builds synchronously with fromResources; the playlist manager calls
     * the blocking expand on its worker thread, which downloads each "playlist" entry (M3U or
     * PLS) and can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MS = 15000;

        public String playlistId;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Class name of the owning screen. */
        public String activityClassName;
        public String mode, order, category, selection;

        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;
        private boolean failed;

        public PlaylistExpander(Context c) {
            name = null;
        }

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /** Reads the four arrays into items; "playlist" entries stay single, unexpanded items. */
        public PlaylistExpander fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = c.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioSource.fromType(at(types, i))));
            }
            return this;
        }

        /**
         * Blocking: builds the items, replacing each "playlist" entry by the entries of the M3U
         * or PLS file it names. Stops between tracks once cancel() was called; after a failure or
         * a cancel, build() returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioSource source = AudioSource.fromType(at(types, i));
                    if (source == AudioSource.PLAYLIST) {
                        expandEntry(files[i], at(titles, i), at(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), source));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                started = false;
            }
            return this;
        }

        /** The playlist, or null after a failed or cancelled expand. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = playlistId;
            p.name = name;
            int slash = playlistId != null ? playlistId.indexOf('/') : -1;
            p.folder = slash >= 0 ? playlistId.substring(0, slash) : "";
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.activityClassName = activityClassName;
            p.mode = mode;
            p.order = order;
            p.category = category;
            p.selection = selection;
            p.items = new ArrayList<>(items);
            p.playOrder = identity(items.size());
            p.currentIndex = items.isEmpty() ? -1 : 0;
            return p;
        }

        /** Thread-safe; makes a running expand stop. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** An expand was started and has not finished. */
        public boolean isStarted() {
            return started;
        }

        /** A playlist file is being downloaded now. */
        public boolean isRunning() {
            return running;
        }

        // Downloads one playlist file and adds its entries; title and description of the entry
        // stand in for entries that have none.
        private void expandEntry(String url, String title, String description) throws IOException {
            URL base = new URL(url);
            String text;
            running = true;
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                text = read(connection.getInputStream());
            } finally {
                connection.disconnect();
                running = false;
            }
            String[] lines = text.split("\r\n|\r|\n");
            if (text.trim().toLowerCase(Locale.ROOT).startsWith("[playlist]")) {
                parsePls(base, lines, title, description);
            } else {
                parseM3u(base, lines, title, description);
            }
        }

        // M3U: one entry per line, "#EXTINF:duration,title" before it; duration -1 = live stream.
        private void parseM3u(URL base, String[] lines, String title, String description) throws IOException {
            String entryTitle = null;
            boolean live = false;
            for (String line : lines) {
                line = line.trim();
                if (cancelled) {
                    return;
                }
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    String info = line.substring(8);
                    int comma = info.indexOf(',');
                    String duration = (comma >= 0 ? info.substring(0, comma) : info).trim().split("\\s+")[0];
                    live = duration.equals("-1");
                    entryTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    items.add(new AudioItem(new URL(base, line).toString(), orDefault(entryTitle, title),
                            description, live ? AudioSource.STREAM : AudioSource.FILE));
                    entryTitle = null;
                    live = false;
                }
            }
        }

        // PLS: "FileN=url" and "TitleN=title" lines; its entries are radio streams.
        private void parsePls(URL base, String[] lines, String title, String description) throws IOException {
            Map<Integer, String> files = new TreeMap<>();
            Map<Integer, String> titles = new TreeMap<>();
            for (String line : lines) {
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(eq + 1).trim();
                try {
                    if (key.startsWith("file")) {
                        files.put(Integer.parseInt(key.substring(4)), value);
                    } else if (key.startsWith("title")) {
                        titles.put(Integer.parseInt(key.substring(5)), value);
                    }
                } catch (NumberFormatException e) {
                    // not an entry line
                }
            }
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                if (cancelled) {
                    return;
                }
                items.add(new AudioItem(new URL(base, file.getValue()).toString(),
                        orDefault(titles.get(file.getKey()), title), description, AudioSource.STREAM));
            }
        }

        /** Reads a whole stream as UTF-8 text and closes it. */
        static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static String at(String[] values, int i) {
            return i < values.length ? values[i] : "";
        }

        private static String orDefault(String value, String fallback) {
            return value != null && value.length() > 0 ? value : fallback;
        }
    }

    /**
     * Loads or saves one playlist as JSON in app-private storage. Setting state to STOP from
     * another thread makes a running load or save stop early.
     */
    public static class PlaylistFile {
        public enum LoaderState { RUN, STOP }

        public volatile LoaderState state = LoaderState.RUN;
        /** Time of the file in ms, set by load and save. */
        public long lastModified;

        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean stopped;

        /** A loader. */
        public PlaylistFile() {
        }

        /** A saver of p. */
        public PlaylistFile(Playlist p) {
            playlist = p;
        }

        /** Reads and parses the file; FileNotFoundException when it is missing. */
        public void load(Context c, String filename) throws IOException {
            started = true;
            cancelled = false;
            stopped = false;
            playlist = null;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = c.openFileInput(filename)) {
                    running = true;
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (halted()) {
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                }
                lastModified = c.getFileStreamPath(filename).lastModified();
                playlist = fromJson(new JSONObject(out.toString("UTF-8")));
            } catch (InterruptedIOException e) {
                stopped = true;
            } catch (JSONException e) {
                throw new IOException("Bad playlist file " + filename, e);
            } finally {
                running = false;
                started = false;
            }
        }

        /** Writes the playlist (MODE_PRIVATE). */
        public void save(Context c, String filename) throws IOException {
            started = true;
            cancelled = false;
            stopped = false;
            try {
                JSONObject json = toJson();
                if (json == null || halted()) {
                    return;
                }
                running = true;
                try (OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                lastModified = c.getFileStreamPath(filename).lastModified();
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + filename, e);
            } finally {
                running = false;
                started = false;
            }
        }

        /** The loaded playlist, null before a successful load. */
        public Playlist getPlaylist(Context c) {
            return playlist;
        }

        /** The last load or save ended because of STOP. */
        public boolean isCancelled() {
            return cancelled;
        }

        /** The last load was interrupted (thread interrupt or STOP) without a result. */
        public boolean isStopped() {
            return stopped;
        }

        /** A load or save was started and has not finished. */
        public boolean isStarted() {
            return started;
        }

        /** The file is being read or written now. */
        public boolean isRunning() {
            return running;
        }

        // True (and the flags set) when the work has to stop.
        private boolean halted() {
            if (state == LoaderState.STOP) {
                cancelled = true;
                stopped = true;
            } else if (Thread.currentThread().isInterrupted()) {
                stopped = true;
            }
            return stopped;
        }

        private JSONObject toJson() throws JSONException {
            Playlist p = playlist;
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("owner", p.activityClassName);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("mode", p.mode);
            json.put("order", p.order);
            json.put("category", p.category);
            json.put("selection", p.selection);
            json.put("currentIndex", p.currentIndex);
            JSONArray playOrder = new JSONArray();
            for (int index : p.playOrder) {
                playOrder.put(index);
            }
            json.put("playOrder", playOrder);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                if (halted()) {
                    return null;
                }
                JSONObject o = new JSONObject();
                o.put("title", item.title);
                o.put("uri", item.uri);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("type", item.source.name().toLowerCase(Locale.ROOT));
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        // The playlist in the JSON, or null when stopped on the way.
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.name = string(json, "name");
            p.folder = string(json, "folder");
            p.activityClassName = string(json, "owner");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.mode = string(json, "mode");
            p.order = string(json, "order");
            p.category = string(json, "category");
            p.selection = string(json, "selection");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (halted()) {
                    return null;
                }
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                        AudioSource.fromType(string(o, "type")));
                item.artist = o.optString("artist");
                item.album = o.optString("album");
                item.year = o.optString("year");
                p.items.add(item);
            }
            JSONArray playOrder = json.getJSONArray("playOrder");
            p.playOrder = new int[playOrder.length()];
            for (int i = 0; i < p.playOrder.length; i++) {
                p.playOrder[i] = playOrder.getInt(i);
            }
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
