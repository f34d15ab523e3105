/*
 * Runs the playback checks once for each screen name that AppHost.screens(false) yields, with a
 * fresh host and activity per test and the track titles read from the string array named after
 * that screen. Tests act only through the screen's views, options menu, context menu and list
 * rows, then compare what host.audio reports with what the views show. The click, menu and tapRow
 * helpers each call host.run() after the action, so every assertion follows that call.
 */
package com.pelvario.chandranandini.serialindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The playback jobs of every screen, each opened from the launcher as a person opens it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {
    /**
     * Each element holds one screen name, which the runner passes to the constructor and also uses
     * as the test's display name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHost.screens(false);
    }

    private final String screen;
    private AppHost host;
    private Activity activity;
    private String[] titles;

    public ScreenPlaybackTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        host = new AppHost();
        activity = host.open(screen);
        // The array is found by name, the screen plus "_track_titles"; if a screen has no such
        // array, getIdentifier returns 0 and getStringArray throws, so every test for that screen
        // fails here.
        titles = activity.getResources().getStringArray(
                activity.getResources().getIdentifier(screen + "_track_titles", "array", activity.getPackageName()));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        // performClick runs the view's click listener, and host.run() follows so the caller checks
        // only after that call.
        view(id).performClick();
        host.run();
    }

    private void menu(int id) throws Exception {
        // The shadow hands the item to the activity's options-menu handler as if the user had
        // chosen it.
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /** The current time's visibilities over three ticks of the blinker. */
    private Set<Integer> timeVisibilities() throws Exception {
        Set<Integer> seen = new HashSet<>();
        // Three samples 500 ms apart: if the time toggles each tick, the set holds two values, for
        // example visible, hidden, visible; if it stays shown, the set is VISIBLE alone.
        for (int i = 0; i < 3; i++) {
            host.advance(500);
            seen.add(view(R.id.time_current).getVisibility());
        }
        return seen;
    }

    private void tapRow(int position) throws Exception {
        AppHost.row(activity, position).performClick();
        host.run();
    }

    @Test
    public void opensWithTitleAndTrackList() {
        assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string",
                activity.getPackageName())), ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        // An expandable list shows the two entries of its remote playlist in the playlist's place.
        int rows = titles.length + (AppHost.EXPANDABLE.contains(screen) ? 1 : 0);
        // For example, four titles give four rows on a plain screen and five on an expandable one.
        assertEquals(rows, AppHost.list(activity).getAdapter().getItemCount());
        // Row 1 must match titles[1], so the rows before any playlist entry follow the order of
        // the titles array.
        assertEquals(titles[1], ((TextView) AppHost.row(activity, 1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappedRowPlaysAndControlsFollowTheService() throws Exception {
        tapRow(0);
        assertTrue(host.audio.isPlaying());
        assertEquals(titles[0], host.audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(titles[0], text(R.id.track_title));
        // The total comes from the track the service plays and is shown as minutes and seconds.
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(AppHost.row(activity, 0).isActivated());
        assertFalse(AppHost.row(activity, 1).isActivated());

        // Three seconds of played time show as "0:03", and the seek bar counts milliseconds, so
        // its progress is at least 3000.
        host.advance(3000);
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 3000);

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("the time blinks while paused", 2, timeVisibilities().size());

        // Pausing and then stopping the activity plays the part of leaving the screen; a set
        // holding VISIBLE alone means the time stays shown and no longer toggles.
        host.controller.pause().stop();
        assertEquals("a screen left stops blinking", Collections.singleton(View.VISIBLE), timeVisibilities());
        host.controller.restart().resume();
        host.run();
        assertEquals("and blinks again when it comes back", 2, timeVisibilities().size());
    }

    @Test
    public void aScreenLeftBeforeItsServiceConnectsUnbindsIt() {
        // Counts the connections the open screen already holds, then builds a second instance of
        // the same activity and stops it without calling host.run(), so it is stopped before its
        // service connects; an unchanged count means the stop released the bind made on start.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        Robolectric.buildActivity(activity.getClass(), activity.getIntent()).create().start().stop();
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void buttonsSeekBarAndStopDriveTheService() throws Exception {
        tapRow(0);
        click(R.id.next);
        assertEquals(titles[1], host.audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], host.audio.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The listener is called directly in the order a drag produces: the touch starts, the
        // progress moves to 6000 ms as a user change, and the touch ends; the service position
        // must then be 6000.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        listener.onProgressChanged(seekBar, 6000, true);
        listener.onStopTrackingTouch(seekBar);
        host.run();
        assertEquals(6000, host.audio.getPosition());

        menu(R.id.stop);
        // After stop from the menu, the play button shows again so playback can be restarted.
        assertTrue(host.audio.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeModesAndAreSavedForAllScreens() throws Exception {
        // The preferences file carries the AudioActivity name rather than this screen's name, and
        // the modes are stored there as enum names.
        SharedPreferences prefs = activity.getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        // Tapping the shuffle indicator turns shuffle on, shows a toast and saves SHUFFLE; the
        // repeat indicator then saves ONE_TRACK.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        // The menu items overwrite the values the indicators saved, giving ALL_TRACKS and
        // SEQUENTIAL.
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // Playback starts only after the modes are saved, so the service's modes must match the
        // saved values.
        tapRow(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        tapRow(0);
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, titles[0]), sent.getStringExtra(Intent.EXTRA_TEXT));

        // Share from row 2's context menu sends that row's title even though row 0 is the one
        // playing; startsWith allows more text after the title line.
        activity.onContextItemSelected(AppHost.contextItem(activity, 2, R.string.audio_context_menu_share));
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, titles[2])));
    }

    @Test
    public void upGoesBackToTheLauncher() throws Exception {
        menu(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), up.getComponent().getClassName());
        // The test requires CLEAR_TOP, which makes Android return to a launcher already in the
        // back stack rather than push a new one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void endOfTrackMovesOnAsTheRepeatModeSays() throws Exception {
        tapRow(0);
        // Advancing half a second past the track's length reaches its end; with repeat off,
        // playback moves on to titles[1].
        host.advance(AppHost.DURATION_MS + 500);
        assertEquals("repeat off: the next track", titles[1], host.audio.getCurrentItem().title);

        menu(R.id.repeat_mode_single);
        // With repeat single set, the next end replays titles[1] and keeps playing instead of
        // moving to titles[2].
        host.advance(AppHost.DURATION_MS + 500);
        assertEquals("repeat one: the same track again", titles[1], host.audio.getCurrentItem().title);
        assertTrue(host.audio.isPlaying());
    }
}
