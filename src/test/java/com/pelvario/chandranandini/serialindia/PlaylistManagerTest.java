/*
 * Runs once per screen given by AppHost.screens(true) and watches the playlist manager only from
 * outside: the broadcasts it sends, the titles the list shows, the JSON file it saves and the
 * refresh menu item. broadcasts() drains the recorded intents on every call, so each expected
 * sequence covers only the step just taken, and a bare call to it discards what came before. The
 * freshness case depends on the saved file's last-modified time. Stopping or restarting the server
 * through AppHost decides whether an expansion can succeed.
 */
package com.pelvario.chandranandini.serialindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The playlist manager's jobs (LOAD, EXPAND, SAVE) on every expandable screen, each opened from
 * the launcher, with the manager's intents delivered as the host delivers them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One day in milliseconds (86,400,000). It is used both to age the saved file by two days and
     * as the limit on the age of a file that was just rewritten.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    /**
     * The "{0}" name labels each parameterized run with its screen string.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHost.screens(true);
    }

    /**
     * Screen name that prefixes the title array's resource name, the broadcast actions and the
     * playlist file name.
     */
    private final String screen;
    private AppHost host;
    private String[] titles;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The array "<screen>_track_titles" is found by name at run time. If it is missing,
        // getIdentifier returns 0 and getStringArray throws, so setUp fails for that screen.
        titles = host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(screen + "_track_titles", "array", host.app.getPackageName()));
    }

    /** The manager's broadcasts since the last call, as "ACTION" or "ACTION STATUS". */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // The action prefix includes the screen, so broadcasts from other screens' managers are
        // skipped. The STATUS extra key has no screen part.
        String prefix = "com.pelvario.chandranandini.serialindia." + screen + ".PlaylistManager.broadcast.";
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction() != null && intent.getAction().startsWith(prefix)) {
                String status = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS");
                // Example: the action prefix+"PLAYLIST_NOT_LOADED" with status "NOT_FOUND" becomes
                // "PLAYLIST_NOT_LOADED NOT_FOUND". An intent without a status yields only the
                // action suffix.
                actions.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
            }
        }
        // Clearing here is what makes each call return only the broadcasts since the previous
        // call.
        shadowOf(host.app).clearBroadcastIntents();
        return actions;
    }

    private File playlistFile() {
        // Resolves the bare name inside the app's private files directory, the same name later
        // handed to Playlist.PlaylistFile.load.
        return host.app.getFileStreamPath(screen + "_playlist.json");
    }

    /** The screen's entries with the remote playlist's two entries in the playlist's place. */
    private List<String> expandedTitles() {
        // The last two characters of the screen name, so a screen ending in "07" expects "Playlist
        // Song 07" and "Playlist Radio 07".
        String nn = screen.substring(screen.length() - 2);
        // Drops the screen's last title, which the expected list treats as the playlist entry.
        // Example: titles [A, B, P] give [A, B, Playlist Song nn, Playlist Radio nn].
        List<String> expected = new ArrayList<>(Arrays.asList(titles).subList(0, titles.length - 1));
        expected.add("Playlist Song " + nn);
        expected.add("Playlist Radio " + nn);
        return expected;
    }

    private void assertExpandedList(Activity activity) {
        List<String> shown = new ArrayList<>();
        // Reads every bound row's title in order, so both the count and the order of rows must
        // match.
        for (int i = 0; i < AppHost.list(activity).getAdapter().getItemCount(); i++) {
            shown.add(((TextView) AppHost.row(activity, i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(expandedTitles(), shown);
    }

    private MenuItem refreshItem(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** The person leaves the screen (the screen saves its list on stop). */
    private void leave(Activity activity) throws Exception {
        // Pause comes before stop, as in the real lifecycle. The list saved on stop is what the
        // next open finds on disk.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        host.run();
    }

    @Test
    public void firstOpenExpandsTheRemotePlaylistShowsAndSavesIt() throws Exception {
        Activity activity = host.open(screen);
        // With no file yet, the manager reports NOT_FOUND, then expands and saves, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertExpandedList(activity);
        // Reads the saved file back through PlaylistFile, so the check covers the stored format as
        // well as the titles.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, playlistFile().getName());
        Playlist saved = file.getPlaylist(host.app);
        List<String> savedTitles = new ArrayList<>();
        for (int i = 0; i < saved.size(); i++) {
            savedTitles.add(saved.getItem(i).title);
        }
        assertEquals(expandedTitles(), savedTitles);
    }

    @Test
    public void nextOpenWithinADayShowsTheSavedListAndAnOlderOneIsExpandedAgain() throws Exception {
        // Leaving saves the list, so the file now exists with a fresh modification time.
        leave(host.open(screen));
        broadcasts();

        // With the server down, the expected LOADED then SAVED, with no EXPANDED, shows a fresh
        // file is used without any download.
        AppHost.stopServer();
        Activity again = host.open(screen);
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
        assertExpandedList(again);
        leave(again);

        AppHost.startServer();
        // Moves the file's time two days back. setLastModified returns false if that fails, so the
        // assert guards the test's premise.
        assertTrue(playlistFile().setLastModified(System.currentTimeMillis() - 2 * DAY_MS));
        broadcasts();
        Activity later = host.open(screen);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertExpandedList(later);
        // The re-expansion rewrote the file, so its age is back under one day.
        assertTrue(System.currentTimeMillis() - playlistFile().lastModified() < DAY_MS);
    }

    @Test
    public void refreshShowsTheSpinnerWhileExpandingAndRebuildsTheList() throws Exception {
        Activity activity = host.open(screen);
        MenuItem refresh = refreshItem(activity);
        AudioItem before = ((PlaylistAdapter) AppHost.list(activity).getAdapter()).getItem(0);
        // No action view before refreshing means the item shows its plain icon.
        assertNull(refresh.getActionView());
        broadcasts();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The ProgressBar is in place as soon as the item is clicked, before the pending work
        // runs.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertNull(refresh.getActionView());
        // assertNotSame shows the first item is a new object, so the list was rebuilt even though
        // its titles are unchanged.
        assertNotSame(before, ((PlaylistAdapter) AppHost.list(activity).getAdapter()).getItem(0));
        assertExpandedList(activity);
    }

    @Test
    public void failedExpansionStopsTheSpinnerAndKeepsTheList() throws Exception {
        Activity activity = host.open(screen);
        MenuItem refresh = refreshItem(activity);
        broadcasts();

        // With the server down, the refresh is expected to send only ERROR with ERROR_EXPANDING.
        // Nothing is saved, and the earlier list stays on screen.
        AppHost.stopServer();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.run();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts());
        assertNull(refresh.getActionView());
        assertExpandedList(activity);
    }
}
