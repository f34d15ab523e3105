/*
 * Checks the track info dialog on every screen from AppHost.screens(false): each test picks "Track
 * info" from a row's context menu, runs the host and reads the latest dialog. The item helper
 * reaches the activity's playlist, so a test can read a row's title and description or point its
 * uri elsewhere, and that is how the error paths are reached. Dialog 2 holds the info and dialog 3
 * the loading state; forget drops dialog 2 between lookups so that the next one builds it again
 * for the new track.
 */
package com.pelvario.chandranandini.serialindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * "Track info" in the context menu of every screen, for each kind of track and its error paths.
 * Rows: 0 and 1 are assets, 2 a remote file, 3 a live stream (see arrays.xml).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHost.screens(false);
    }

    private final String screen;
    private AppHost host;
    private Activity activity;

    public TrackInfoTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        host = new AppHost();
        activity = host.open(screen);
    }

    private AudioItem item(int position) throws Exception {
        // getDeclaredFields sees only the fields declared in the activity's own class, and the
        // first field typed Playlist is used; a screen without one fails with an AssertionError.
        for (Field field : activity.getClass().getDeclaredFields()) {
            if (field.getType() == Playlist.class) {
                field.setAccessible(true);
                return ((Playlist) field.get(activity)).getItem(position);
            }
        }
        throw new AssertionError("no playlist field");
    }

    /** Chooses "Track info" in the row's context menu; returns the dialog then showing. */
    private Dialog trackInfo(int position) throws Exception {
        // AppHost builds the context item for this row and title string, and it is handed straight
        // to the activity.
        activity.onContextItemSelected(AppHost.contextItem(activity, position, R.string.audio_context_menu_track_info));
        host.run();
        // This is the info dialog when the lookup finished within host.run(), or the loading
        // dialog when the lookup was held back.
        return ShadowDialog.getLatestDialog();
    }

    /** Robolectric prepares a managed dialog only when it creates it; Android does it on every show. */
    private void forget(int dialog) {
        activity.removeDialog(dialog);
    }

    private static String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A view that is not VISIBLE yields null, so assertNull means the field is hidden, not
        // merely empty.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void assetTagsAreShownAndEmptyOnesHidden() throws Exception {
        // Only the artist and year are registered for the asset, so the album tag is left empty.
        ShadowMediaMetadataRetriever.addMetadata(AppHost.assetSource(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(AppHost.assetSource(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals(item(0).title, shown(dialog, R.id.title_text));
        assertEquals("Asset Artist", shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.album_text));
        // An empty tag hides its heading as well as its text.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals("1999", shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals(item(0).description, shown(dialog, R.id.description_text));
    }

    @Test
    public void remoteFileTagsAreShown() throws Exception {
        // Tags for a remote file are registered under the item's uri.
        ShadowMediaMetadataRetriever.addMetadata(item(2).uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        Dialog dialog = trackInfo(2);
        assertEquals(item(2).title, shown(dialog, R.id.title_text));
        assertEquals("Remote Album", shown(dialog, R.id.album_text));
        assertNull(shown(dialog, R.id.artist_text));
    }

    @Test
    public void liveStreamShowsTheStatusPage() throws Exception {
        Dialog dialog = trackInfo(3);
        String newLine = System.getProperty("line.separator");
        // The title shows the track title, two line separators and the song taken from the
        // stream's status page.
        assertEquals(item(3).title + newLine + newLine + "Placeholder Song", shown(dialog, R.id.title_text));
        String stream = shown(dialog, R.id.shoutcast_text);
        // The status text runs from the online status through the listener counts to the bitrate,
        // so the test checks its start, its end and the listener parts.
        assertTrue(stream, stream.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(stream, stream.contains(activity.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(stream, stream.contains(activity.getString(R.string.metadata_peak_listeners, 2)));
        assertTrue(stream, stream.contains(activity.getString(R.string.metadata_max_listeners, 32)));
        assertTrue(stream, stream.endsWith(activity.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void loadingDialogRestoredAfterTurningBeforeTheListIsBack() throws Exception {
        // An executor that drops every task keeps the lookup from running, so the loading dialog
        // is still up when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        trackInfo(0);
        activity = host.controller.recreate().get();
        // Android restores the loading dialog before the manager has loaded an expandable list.
        activity.showDialog(3);
        host.run();
        // The restored loading dialog must show.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void errorPaths() throws Exception {
        // The loading dialog cancelled before the lookup ran: no info dialog follows.
        List<Runnable> held = new ArrayList<>();
        // Tasks are held in a list so that the dialog can be cancelled first and the lookup run
        // afterwards.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Dialog loading = trackInfo(2);
        loading.cancel();
        host.run();
        held.forEach(Runnable::run);
        host.run();
        assertFalse(loading.isShowing());
        // The latest dialog is still the cancelled loading one, so no info dialog followed the
        // late lookup.
        assertTrue(ShadowDialog.getLatestDialog() == loading);
        // From here on, tasks run at once, so each later trackInfo call ends on the info dialog.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // An asset that can't be opened: title and description only.
        item(1).uri = "missing.wav";
        // The tags of an asset name that can't be opened can't be read, which leaves only the
        // playlist's own title and description.
        Dialog dialog = trackInfo(1);
        assertEquals(item(1).title, shown(dialog, R.id.title_text));
        assertEquals(item(1).description, shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));
        // Dialog 2 is dropped so that the next lookup builds it again for the next track.
        forget(2);

        // A stream whose server has no status page: remembered, and not asked again.
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes a free port; the handler counts each request and answers 404 with no body.
        HttpServer noStatus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noStatus.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        noStatus.start();
        try {
            item(3).uri = "http://127.0.0.1:" + noStatus.getAddress().getPort() + "/stream";
            // Two lookups on the same stream leave the counter at 1, which shows the missing
            // status page was remembered after the first lookup.
            trackInfo(3);
            forget(2);
            dialog = trackInfo(3);
            assertEquals(1, requests.get());
            assertEquals(item(3).title, shown(dialog, R.id.title_text));
            assertNull(shown(dialog, R.id.shoutcast_text));
        } finally {
            // Stopped in finally so that a failed assertion doesn't leave the server holding its
            // port.
            noStatus.stop(0);
        }
        forget(2);

        // The loading dialog with no pending item goes away with a toast.
        activity.showDialog(3);
        host.run();
        // With no item pending, dialog 3 is removed instead of kept, and a toast reports that no
        // track info is available.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
