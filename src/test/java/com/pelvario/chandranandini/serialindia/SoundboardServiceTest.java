/*
 * Drives SoundboardService by its own action intents, sent with startService, after giving it a
 * playlist built from the Audio259663 resource arrays through its binder. Each command is followed
 * by host.run(), and the tests then read the service's state, current item and position, its
 * foreground notification and its audio focus request.
 */
package com.pelvario.chandranandini.serialindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The soundboard's commands, each given with the service's own intents, on a playlist set through
 * its binder.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Each action intent is this prefix plus a command name such as PLAY, PAUSE or SKIP.
     */
    private static final String ACTION = "com.pelvario.chandranandini.serialindia.soundboard.action.";

    private AppHost host;
    private SoundboardService board;
    private String[] titles;

    @Before
    public void bind() throws Exception {
        host = new AppHost();
        board = host.service(SoundboardService.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.playlistId = "Audio259663/playlist_740889_633959_259663";
        Playlist playlist = expander.fromResources(host.app, R.array.Audio259663_track_files, R.array.Audio259663_track_titles,
                R.array.Audio259663_track_descriptions, R.array.Audio259663_track_types).build();
        // onBind returns a plain IBinder, so it is cast to the service's binder type to reach the
        // service object.
        @SuppressWarnings("unchecked")
        ServiceBinder<SoundboardService> binder = (ServiceBinder<SoundboardService>) board.onBind(new Intent());
        // The playlist is set before any test command, because PLAY chooses a track by its index
        // in this playlist.
        binder.serviceReference.get().setPlaylist(playlist);
        titles = host.app.getResources().getStringArray(R.array.Audio259663_track_titles);
    }

    private void send(Intent intent) throws Exception {
        // Setting the class makes the intent explicit, so startService reaches this service
        // whatever the action string is.
        intent.setClass(host.app, SoundboardService.class);
        host.app.startService(intent);
        host.run();
    }

    private void send(String action) throws Exception {
        send(new Intent(ACTION + action));
    }

    private void play(int track) throws Exception {
        send(new Intent(ACTION + "PLAY").putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", track));
    }

    @Test
    public void playPlaysTheTrackAndPlayedAgainStartsItFromTheBeginning() throws Exception {
        play(0);
        assertTrue(board.isPlaying());
        assertEquals(titles[0], board.getCurrentItem().title);
        Notification notification = shadowOf(board).getLastForegroundNotification();
        // The foreground notification reads the track title followed by the playing label in
        // parentheses.
        assertEquals(titles[0] + " (" + host.app.getString(R.string.audio_notification_playing) + ")",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The service asks for transient focus that lets other audio duck.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audio).getLastAudioFocusRequest().durationHint);

        host.advance(3000);
        assertEquals(3000, board.getPosition());
        // Playing the same index again restarts the track: the position goes from 3000 back to 0.
        play(0);
        assertTrue(board.isPlaying());
        assertEquals(0, board.getPosition());
    }

    @Test
    public void pauseSkipRewindAndStopActOnThePlayback() throws Exception {
        play(0);
        host.advance(2000);
        send("PAUSE");
        assertTrue(board.isPaused());
        send("PLAY_IF_PAUSED");
        assertTrue(board.isPlaying());
        assertEquals("resumed where it paused", 2000, board.getPosition());
        send("PAUSE_IF_PLAYING");
        assertTrue(board.isPaused());

        // SKIP from the paused state moves to titles[1] and starts playing; REWIND then returns to
        // titles[0].
        send("SKIP");
        assertTrue(board.isPlaying());
        assertEquals(titles[1], board.getCurrentItem().title);
        send("REWIND");
        assertEquals(titles[0], board.getCurrentItem().title);

        // STOP clears the current item and leaves the foreground, and PLAY_IF_PAUSED does nothing
        // once playback is stopped.
        send("STOP");
        assertTrue(board.isStopped());
        assertNull(board.getCurrentItem());
        assertTrue(shadowOf(board).isForegroundStopped());
        send("PLAY_IF_PAUSED");
        assertTrue(board.isStopped());
    }

    @Test
    public void urlActionDropsTheCurrentTrackForTheUrl() throws Exception {
        play(0);
        // The URL action carries the address as the intent's data; the service then prepares it
        // with no playlist item current.
        send(new Intent(ACTION + "URL", Uri.parse(host.app.getResources().getStringArray(R.array.Audio259663_track_files)[2])));
        assertEquals(AudioService.PlayerState.Preparing, board.getState());
        assertNull(board.getCurrentItem());
        assertFalse(board.hasTrack());
    }
}
