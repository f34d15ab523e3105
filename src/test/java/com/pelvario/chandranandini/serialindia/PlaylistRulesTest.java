/*
 * Exercises Playlist without any activity: stepping through a list under the repeat and shuffle
 * modes, three separate equality checks, expanding remote M3U and PLS entries, and storing a list
 * through PlaylistFile. Each test gets its own loopback HttpServer on a free port, started before
 * and stopped after, and base holds its URL so expected URIs can be built from it. The "/slow.m3u"
 * handler cancels whichever expander the test placed in cancelledWhileDownloading while that
 * expander's request is in flight. list() builds fixtures from "asset" entries only, so building
 * them needs no network.
 */
package com.pelvario.chandranandini.serialindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules the playlist manager's jobs rest on: moving through a list, comparing lists,
 * expanding remote M3U and PLS playlists, and storing a list as a file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Application context whose private files directory holds the saved lists.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Set on the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander cancelledWhileDownloading;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for any free port. A backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // M3U body: one entry with a 12-second EXTINF, one with duration -1, two relative paths
        // and one absolute URL without EXTINF.
        serve("/lists/mix.m3u", "#EXTM3U\n#EXTINF:12,Song A\nsongs/a.mp3\n#EXTINF:-1,Radio B\n../live\nhttp://127.0.0.1:9/c.mp3\n");
        // PLS body: entry 1 is absolute with a title, and entry 2 is relative, untitled and has
        // Length -1.
        serve("/radio.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:9/one\nTitle1=One FM\nFile2=two\nLength2=-1\nVersion=2\n");
        server.createContext("/slow.m3u", exchange -> {
            // Cancels before any response is sent, so the expander is cancelled while it waits for
            // the body.
            cancelledWhileDownloading.cancel();
            byte[] body = "a.mp3\nb.mp3\n".getBytes(StandardCharsets.UTF_8);
            // Passing the exact length makes the server send a Content-Length header instead of a
            // chunked body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The real port is only known after binding, so base is built from the server's address.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, String text) {
        // Encoded once and shared by every request to this path.
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static Playlist.PlaylistExpander expander() {
        // The id "Test/list" is why the expansion and storage tests expect folder "Test".
        return new Playlist.PlaylistExpander("Test/list", "List");
    }

    /** A list of assets named by the given uris. */
    private static Playlist list(String id, String... uris) {
        String[] types = new String[uris.length];
        Arrays.fill(types, "asset");
        // Each uri is also passed as the entry's title and in the third array, with type "asset"
        // so nothing is downloaded.
        return new Playlist.PlaylistExpander(id, "List").expand(uris, uris, uris, types).build();
    }

    private static Playlist list(int n) {
        String[] uris = new String[n];
        for (int i = 0; i < n; i++) {
            // Example: n = 3 gives t0.mp3, t1.mp3 and t2.mp3.
            uris[i] = "t" + i + ".mp3";
        }
        return list("Test/list", uris);
    }

    private static List<String> items(Playlist p) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            // One "uri | title | source" string per item, so a single assert compares every field
            // that expansion sets.
            items.add(item.uri + " | " + item.title + " | " + item.source);
        }
        return items;
    }

    @Test
    public void advanceAndPreviousFollowTheTriggerAndTheRepeatMode() {
        Playlist p = list(3);
        assertEquals(0, p.getCurrentIndex());
        // Three items starting at index 0. The assert messages name the rule each step checks
        // under the default repeat mode.
        p.previous();
        assertEquals("previous from the first goes to the last", 2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceTrigger.COMPLETED);
        assertEquals("repeat off stops at the end", 2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceTrigger.MANUAL);
        assertEquals("Next wraps", 0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceTrigger.COMPLETED);
        assertEquals(1, p.getCurrentIndex());

        // ONE_TRACK holds the index only for COMPLETED. A MANUAL step still moves on.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.advance(Playlist.AdvanceTrigger.COMPLETED);
        assertEquals("repeat one stays", 1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceTrigger.MANUAL);
        assertEquals("Next moves even on repeat one", 2, p.getCurrentIndex());

        // ALL_TRACKS makes COMPLETED wrap from the last index (2) to 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(Playlist.AdvanceTrigger.COMPLETED);
        assertEquals("repeat all wraps", 0, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemFirstAndPlaysEachItemOnce() {
        // Unshuffled twin that the shuffled list is compared against.
        Playlist plain = list(10);
        Playlist p = list(10);
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 4 keeps the same playlist but changes its order, so both
        // hasSameOrder and sameAs fail.
        p.shuffle();
        assertTrue(p.isSamePlaylist(plain));
        assertFalse(p.hasSameOrder(plain));
        assertFalse(p.sameAs(plain));

        Set<Integer> played = new HashSet<>();
        // Nine MANUAL steps visit each of the other nine indices once. The tenth wraps back to 4,
        // the head of the shuffled order, and previous returns to the ninth.
        for (int i = 0; i < 9; i++) {
            p.advance(Playlist.AdvanceTrigger.MANUAL);
            played.add(p.getCurrentIndex());
        }
        assertEquals(9, played.size());
        assertFalse(played.contains(4));
        int last = p.getCurrentIndex();
        p.advance(Playlist.AdvanceTrigger.MANUAL);
        assertEquals("the shuffled order starts with the item that was current", 4, p.getCurrentIndex());
        p.previous();
        assertEquals(last, p.getCurrentIndex());

        Set<Integer> seconds = new HashSet<>();
        // Reshuffles 20 times from index 0. The check fails only if every shuffle picks the same
        // second item.
        for (int i = 0; i < 20; i++) {
            p.setCurrentIndex(0);
            p.shuffle();
            p.advance(Playlist.AdvanceTrigger.MANUAL);
            seconds.add(p.getCurrentIndex());
        }
        assertTrue("the order is random", seconds.size() > 1);

        // A short list's shuffle is often the plain order, which is played as it is.
        for (int i = 0; i < 50; i++) {
            Playlist three = list(3);
            three.setCurrentIndex(0);
            three.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            three.shuffle();
            // Collects the indices of three steps from the start. Three distinct values mean no
            // item repeats, whichever order the shuffle produced.
            Set<Integer> round = new HashSet<>();
            for (int j = 0; j < 3; j++) {
                round.add(three.getCurrentIndex());
                three.advance(Playlist.AdvanceTrigger.MANUAL);
            }
            assertEquals("no item twice in a round", 3, round.size());
        }
    }

    @Test
    public void samePlaylistSameOrderAndSameContentAreDifferentQuestions() {
        // Per these asserts: a changed title breaks only sameAs; another id breaks isSamePlaylist
        // and sameAs but not hasSameOrder; a shorter list still passes isSamePlaylist; and null
        // fails all three.
        Playlist p = list("Test/list", "a", "b", "c");
        Playlist copy = list("Test/list", "a", "b", "c");
        assertTrue(p.isSamePlaylist(copy) && p.hasSameOrder(copy) && p.sameAs(copy));

        copy.getItem(1).title = "retitled";
        assertTrue(p.isSamePlaylist(copy) && p.hasSameOrder(copy));
        assertFalse(p.sameAs(copy));

        Playlist otherId = list("Test/other", "a", "b", "c");
        assertFalse(p.isSamePlaylist(otherId) || p.sameAs(otherId));
        assertTrue(p.hasSameOrder(otherId));

        Playlist shorter = list("Test/list", "a", "b");
        assertTrue(p.isSamePlaylist(shorter));
        assertFalse(p.hasSameOrder(shorter) || p.sameAs(shorter));

        assertFalse(p.isSamePlaylist(null) || p.hasSameOrder(null) || p.sameAs(null));
    }

    @Test
    public void expandReplacesM3uAndPlsEntriesByTheirTracks() {
        // Type "asset" entries are kept as they are. Type "playlist" entries are downloaded and
        // replaced by their tracks.
        Playlist p = expander().expand(
                new String[] { "intro.wav", base + "/lists/mix.m3u", base + "/radio.pls" },
                new String[] { "Intro", "List", "Radio" },
                new String[] { "d1", "d2", "d3" },
                new String[] { "asset", "playlist", "playlist" }).build();
        // Relative paths resolve against the list's URL: "songs/a.mp3" under /lists/ and "../live"
        // up to the root, and "two" next to /radio.pls. Entries without their own title take the
        // outer entry's title ("List", "Radio"). The asserted sources are FILE for the 12-second
        // and the plain M3U entries, and STREAM for the -1 durations and both PLS entries.
        assertEquals(Arrays.asList(
                "intro.wav | Intro | ASSET",
                base + "/lists/songs/a.mp3 | Song A | FILE",
                base + "/live | Radio B | STREAM",
                "http://127.0.0.1:9/c.mp3 | List | FILE",
                "http://127.0.0.1:9/one | One FM | STREAM",
                base + "/two | Radio | STREAM"), items(p));
        // The folder is the id's part before the slash.
        assertEquals("Test", p.folder);
        // A freshly built list starts at index 0.
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void failedOrCancelledExpansionBuildsNothing() {
        String[] one = { "" };
        String[] playlist = { "playlist" };
        // No context matches /missing.m3u, so the server answers 404, and build yields null.
        assertNull(expander().expand(new String[] { base + "/missing.m3u" }, one, one, playlist).build());

        // Stored before expand so the slow handler cancels this same expander mid-request. build
        // is null even though the body then arrives.
        cancelledWhileDownloading = expander();
        assertNull(cancelledWhileDownloading.expand(new String[] { base + "/slow.m3u" }, one, one, playlist).build());
    }

    @Test
    public void savedListLoadsBackTheSame() throws Exception {
        // Sets every field the file should carry, and shuffles so that the order and current index
        // must also survive the round trip.
        Playlist p = list(4);
        p.getItem(1).artist = "Artist";
        p.getItem(1).album = "Album";
        p.getItem(1).year = "1999";
        p.mode = "mode";
        p.selection = "selection";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        p.shuffle();
        new Playlist.PlaylistFile(p).save(app, "list.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "list.json");
        Playlist loaded = file.getPlaylist(app);
        assertTrue(loaded.sameAs(p));
        assertEquals(items(p), items(loaded));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Arrays.asList("List", "Test", "mode", "selection"),
                Arrays.asList(loaded.name, loaded.folder, loaded.mode, loaded.selection));
        // load records the file's modification time in lastModified.
        assertEquals(app.getFileStreamPath("list.json").lastModified(), file.lastModified);
    }

    @Test
    public void missingFileThrowsAndStopEndsLoadAndSaveEarly() throws Exception {
        // A missing file surfaces as FileNotFoundException, not as a null playlist.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistFile().load(app, "none.json"));

        Playlist p = list(3);
        new Playlist.PlaylistFile(p).save(app, "list.json");
        Playlist.PlaylistFile loader = new Playlist.PlaylistFile();
        // With STOP set before load, load yields no playlist and marks itself cancelled.
        loader.state = Playlist.PlaylistFile.LoaderState.STOP;
        loader.load(app, "list.json");
        assertNull(loader.getPlaylist(app));
        assertTrue(loader.isCancelled());

        Playlist.PlaylistFile saver = new Playlist.PlaylistFile(p);
        saver.state = Playlist.PlaylistFile.LoaderState.STOP;
        saver.save(app, "other.json");
        assertTrue(saver.isCancelled());
        // The check uses a new name, so the list.json written earlier cannot make it pass.
        assertFalse(app.getFileStreamPath("other.json").exists());
    }
}
