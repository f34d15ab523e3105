/*
 * Drives AudioCacheService only through intents built from its action strings, then checks the
 * service's state and the broadcasts it sends. Each test builds a fresh AppHost and service in
 * start. send delivers an intent at once through AppHost.run, while download polls because the
 * transfer runs on the downloader's own worker. Broadcasts pile up in the shadow application in
 * order, so events(from) looks only at those sent after a given index.
 */
package com.pelvario.chandranandini.serialindia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cache service's jobs, each asked for with the service's own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix: actions are P + AudioCache.action.NAME, broadcasts are P +
     * AudioCache.broadcast.NAME and extras are P + extra.NAME.
     */
    private static final String P = "com.pelvario.chandranandini.serialindia.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    /**
     * Name of the index file in the app's files folder. SAVE_CACHE writes it, and LOAD_CACHE
     * without a FILENAME extra reports it back.
     */
    private static final String INDEX = "com.pelvario.chandranandini.serialindia_cache.dat";

    private AppHost host;
    private AudioCacheService cache;
    private String remote;

    @Before
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        // Third entry of the first screen's track list; the first test compares what downloads
        // from it with stubs/www/Audio259663/remote.wav.
        remote = host.app.getResources().getStringArray(R.array.Audio259663_track_files)[2];
    }

    private void send(String action, String extra, String value) throws Exception {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        host.app.startService(intent);
        // Delivers the intent in place, so the service has handled it by the time send returns.
        host.run();
    }

    /** Delivers the download and waits (at most 5 s) for the downloader's worker to finish it. */
    private void download(String uri) throws Exception {
        send("DOWNLOAD", FROM_URI, uri);
        List<CacheItem.CacheState> running = Arrays.asList(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING);
        long end = System.currentTimeMillis() + 5000;
        // Polls while the state is QUEUED or DOWNLOADING, idling the main looper between sleeps so
        // work posted there runs. After 5 s the test simply goes on and its assertions decide.
        while (running.contains(cache.getState(uri)) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private List<Intent> sent() {
        return shadowOf(host.app).getBroadcastIntents();
    }

    /** The cache service's broadcasts from index from on, as "ACTION" or "STATUS_CHANGE STATE". */
    private List<String> events(int from) {
        List<String> events = new ArrayList<>();
        for (Intent intent : sent().subList(from, sent().size())) {
            String action = intent.getAction();
            if (action.startsWith(P + "AudioCache.broadcast.")) {
                String name = action.substring((P + "AudioCache.broadcast.").length());
                // Other broadcasts are skipped; a STATUS_CHANGE gets its STATUS extra appended, as
                // in STATUS_CHANGE QUEUED.
                events.add(name.equals("STATUS_CHANGE") ? name + " " + intent.getStringExtra(P + "extra.STATUS") : name);
            }
        }
        return events;
    }

    private Intent last(String name) {
        List<Intent> all = sent();
        // Searches from the end, so the newest broadcast of that name wins.
        for (int i = all.size() - 1; i >= 0; i--) {
            if ((P + "AudioCache.broadcast." + name).equals(all.get(i).getAction())) {
                return all.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadCachesTheFileOnceAndThenAnswersFromTheCache() throws Exception {
        download(remote);
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), events(0));
        String path = cache.getFilePath(remote);
        assertEquals(path, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The cached file sits directly in the cache folder and keeps the remote's .wav extension.
        assertTrue(path.startsWith(cache.getCacheFolder() + "/") && path.endsWith(".wav"));
        assertTrue(cache.isCached(remote));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/Audio259663/remote.wav")), Files.readAllBytes(Paths.get(path)));

        int from = sent().size();
        download(remote);
        // A second request for a cached URI skips the transfer: READY, then ALREADY_IN_CACHE with
        // the same path.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events(from));
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadOfAMissingFileEndsInError() throws Exception {
        String missing = remote.replace("remote.wav", "missing.wav");
        download(missing);
        // The server answers 404 for missing.wav, so the item ends in ERROR with the code in the
        // message and nothing is left at its path.
        assertEquals(CacheItem.CacheState.ERROR, cache.getState(missing));
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE ERROR", "ERROR"), events(0));
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(missing, last("ERROR").getStringExtra(P + "extra.FILE"));
        assertFalse(cache.isCached(missing));
        assertFalse(new File(cache.getFilePath(missing)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFileAndReportsAFileItCannotDelete() throws Exception {
        File folder = new File(cache.getCacheFolder());
        folder.mkdirs();
        File file = new File(folder, "a.wav");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        // The item is seeded by hand, without a download, so the test controls the path that
        // DELETE removes.
        cache.setPath("http://a/a.wav", file.getPath());
        cache.setDownloaded("http://a/a.wav", true);

        send("DELETE", FROM_URI, "http://a/a.wav");
        assertFalse(file.exists());
        assertFalse(cache.isCached("http://a/a.wav"));
        // Delete leaves the URI known, in state READY rather than NONE.
        assertEquals(CacheItem.CacheState.READY, cache.getState("http://a/a.wav"));
        Intent deleted = last("DELETED");
        assertEquals("http://a/a.wav", deleted.getStringExtra(FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));

        File full = new File(folder, "full");
        full.mkdirs();
        new File(full, "inside").createNewFile();
        // A non-empty folder as the path makes the delete fail, so the item stays cached and an
        // ERROR names the path.
        cache.setPath("http://a/b.wav", full.getPath());
        cache.setDownloaded("http://a/b.wav", true);
        send("DELETE", FROM_URI, "http://a/b.wav");
        assertTrue(cache.isCached("http://a/b.wav"));
        Intent error = last("ERROR");
        assertEquals(host.app.getString(R.string.unable_to_delete_file, full.getPath()), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("http://a/b.wav", error.getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void cacheIndexIsSavedAndLoadedBackAndAMissingIndexLoadsEmpty() throws Exception {
        cache.setPath("http://a/a.wav", "/cache/a.wav");
        cache.setDownloaded("http://a/a.wav", true);
        cache.setState("http://a/a.wav", 1234, CacheItem.CacheState.READY);
        send("SAVE_CACHE", null, null);
        assertTrue(events(0).contains("SAVED"));
        assertTrue(host.app.getFileStreamPath(INDEX).exists());

        // The load must undo these changes made after the save: a.wav is cached again, and b.wav,
        // unknown at save time, disappears.
        cache.setDownloaded("http://a/a.wav", false);
        cache.setState("http://a/b.wav", CacheItem.CacheState.QUEUED);
        send("LOAD_CACHE", null, null);
        assertEquals(INDEX, last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache.isCached("http://a/a.wav"));
        assertEquals("/cache/a.wav", cache.getFilePath("http://a/a.wav"));
        assertEquals(1234, cache.getItem("http://a/a.wav").progress);
        assertEquals(CacheItem.CacheState.READY, cache.getState("http://a/a.wav"));
        assertFalse(cache.isKnown("http://a/b.wav"));
        int from = sent().size();
        // The loaded index still broadcasts: one state change gives exactly one STATUS_CHANGE.
        cache.setState("http://a/a.wav", CacheItem.CacheState.QUEUED);
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED"), events(from));

        // Loading a file that does not exist still reports LOADED with that name and leaves the
        // index empty.
        send("LOAD_CACHE", P + "extra.FILENAME", "missing.dat");
        assertEquals("missing.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(cache.isKnown("http://a/a.wav"));
    }

    @Test
    public void unknownUrisReadAsTheEmptyItemAndSettingOneLeavesTheOthersUnknown() {
        // An unknown URI reads as the one shared empty item, compared by identity, with state NONE
        // and an empty path.
        assertSame(CacheItem.empty(), cache.getItem("http://a/a.wav"));
        assertEquals(CacheItem.CacheState.NONE, cache.getState("http://a/a.wav"));
        assertEquals("", cache.getFilePath("http://a/a.wav"));
        assertFalse(cache.isKnown("http://a/a.wav"));

        cache.setPath("http://a/a.wav", "/cache/a.wav");
        assertTrue(cache.isKnown("http://a/a.wav"));
        assertFalse(cache.isCached("http://a/a.wav"));
        assertFalse(cache.isKnown("http://a/b.wav"));
        assertEquals("", cache.getFilePath("http://a/b.wav"));
        // Setting other URIs has not changed the shared empty item's path.
        assertEquals("", CacheItem.empty().path);
        // setDownloaded alone creates the item as cached, while its state stays NONE.
        cache.setDownloaded("http://a/b.wav", true);
        assertTrue(cache.isCached("http://a/b.wav"));
        assertEquals(CacheItem.CacheState.NONE, cache.getState("http://a/b.wav"));
    }
}
