/*
 * An AudioService variant for short soundboard clips, with service id 2, notification id 1 and its
 * own namespaced action strings. onStartCommand routes each action either to an inherited player
 * command or to a soundboard-only one. Download and URL loading are left as no-ops. A repeated
 * play seeks the running clip back to zero before the usual play path. Once the player is
 * prepared, the state is set, the notification is updated and then playback starts.
 */
package com.pelvario.chandranandini.serialindia;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	@Override
	int getServiceId() {
		return 2;
	}

	@Override
	int getNotificationId() {
		return 1;
	}

	@Override
	protected void onPlayerStarted() {
	}

	@Override
	protected void onPlayerStopped() {
	}

	@Override
	protected void download(final String url, final long sizeKb) {
		// no downloading!
	}

	@Override
	final void play(final Intent intent) {
		// if we're already playing then we need to seek to the start
		if (this.playerState == PlayerState.Playing && this.player != null && this.player.hasCapability(MediaPlayerInterface.Capability.SEEK_TO)) {
			this.player.seekTo(0);
		}

		super.play(intent);
	}

	@Override
	protected void onPlayerReleased() {

	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// The state and notification are set before startPlayer, so the notification reads as the
		// title followed by the playing string in parentheses.
		setState(PlayerState.Playing);
		updateNotification(this.getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent is ignored, and the command still returns START_NOT_STICKY.
		if (intent != null) {
			final String action = intent.getAction();
			// Inherited action getters are checked first, then the soundboard-only literals; an
			// action matching none of them does nothing.
			if (getPlayAction().equals(action)) {
				play(intent);
			}

			else if (getPauseAction().equals(action)) {
				pause(true);
			}

			else if (getSkipAction().equals(action)) {
				skip();
			}

			else if (getStopAction().equals(action)) {
				stop();
			}

			else if (getRewindAction().equals(action)) {
				rewind();
			}

			else if ("com.pelvario.chandranandini.serialindia.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			}

			else if ("com.pelvario.chandranandini.serialindia.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			}

			else if ("com.pelvario.chandranandini.serialindia.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// START_NOT_STICKY means the system will not recreate this service after killing it until
		// a new start command arrives.
		return START_NOT_STICKY;
	}


	@Override
	final void requestAudioFocus() {
		// A request is made only when focus is not already NO_DUCK and a focus helper exists;
		// focusState changes only when requestFocus(3) returns true, so a refused request is tried
		// again on the next call.
		if (this.focusState != PlayerFocusType.NO_DUCK && this.focus != null) {
			if (this.focus.requestFocus(3)) {
				this.focusState = PlayerFocusType.NO_DUCK;
			}
		}
	}

	@Override
	public final String getPlayAction() {
		return "com.pelvario.chandranandini.serialindia.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.pelvario.chandranandini.serialindia.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.pelvario.chandranandini.serialindia.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.pelvario.chandranandini.serialindia.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.pelvario.chandranandini.serialindia.soundboard.action.REWIND";
	}

	@Override
	protected void onPlayerPaused() {

	}

	@Override
	protected void loadUrl(final String url) {

	}

}
