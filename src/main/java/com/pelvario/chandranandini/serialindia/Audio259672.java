/*
 * Runs a screen that lists audio tracks and controls their playback through a bound playback
 * service, with a second bound service that tracks cached copies of the tracks. The playlist is
 * built straight from resource arrays, or, when the resources call for expansion, it is loaded or
 * expanded by a playlist manager service. The manager reports back through broadcasts, and the
 * receiver adopts the new list, hands it to the playback service and redraws the adapter. State
 * broadcasts from the playback service drive the play and pause buttons, the seek bar, the title
 * and a blinking time label while paused. Context menu actions set a track as a system sound after
 * a chain of permission steps, share a description of it, or show its details in a dialog filled
 * by a background loader. Shuffle and repeat modes are kept in shared preferences and read back
 * each time icons or menus are drawn.
 */
package com.pelvario.chandranandini.serialindia;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for the control buttons and both listeners for the
 * playlist adapter, which is why the adapter is built with this passed three times.
 */
public class Audio259672 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * Shared by every instance; only isParentReachable uses it, to ask whether the material theme
	 * is active.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they overlap in value with
	 * the permission request codes below, but each set is matched only in its own callbacks.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Permission request codes; each is passed to requestPermissions and kept in
	 * pendingPermissionRequestCode so the later result knows which sound type to set.
	 */
	private static final int SET_RINGTONE_PERMISSIONS_REQUEST = 1;
	private static final int SET_NOTIFICATION_SOUND_PERMISSIONS_REQUEST = 2;
	private static final int SET_ALARM_SOUND_PERMISSIONS_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume the
	 * pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Preference keys whose values are enum names; loadRepeatMode and loadShuffleMode turn them
	 * back with valueOf.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null checks in onStart stop
	 * a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set from the binder in playerConnection and cleared only in onDestroy, so it can still point
	 * at the service after an unbind; most callers check it for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheObserver;

	private Playlist playlist;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private MenuItem refreshMenuItem;

	private boolean playlistExpandable;
	/**
	 * Set false in onCreate; when true, the first of onServiceConnected or refreshPlaylistAdapter
	 * that has both a playlist and a service starts track 0 and clears it.
	 */
	private boolean restartPlaybackPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedForConfig;
	/**
	 * Means a refresh spinner is owed to a menu item that does not exist yet; showRefreshMenuItem
	 * sets it when the item is missing and clears it once the spinner is applied.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * serviceBound turns true when the connection arrives, bindRequested as soon as bindService is
	 * called; onStart binds only when both are false, and onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionShown = true;
	/**
	 * Visibility the next blink tick applies to the current time label.
	 */
	private boolean blinkOn = false;

	/**
	 * Built on the thread that constructs the activity, so posted runnables run on the main
	 * thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * -1 until onCreate fills it from AppNames; also passed to AppNames.getName for share text.
	 */
	int appThemeColor = -1;
	private int toolbarColor;

	/**
	 * Last text given to setTrackTitle; saved across recreation and compared with the no_track
	 * string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Fields behind the track info dialog; they are saved in onSaveInstanceState so an open dialog
	 * is refilled after recreation.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackInfoItem;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The running track info loader, cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Url of the last live stream whose metadata could not be read; saved under the key
	 * LastBad7Html and checked by isDifferentFromLastHtml.
	 */
	volatile String lastBadHtml;
	private PlaylistExpandTask playlistExpandTask;
	private Toast toast = null;

	/**
	 * -1 in either field means no sound request is waiting for a permission result.
	 */
	private int pendingPermissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder holding a reference to the service, so the service
			// object is used directly instead of through an interface.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBarState();

			// Resumes the blinking time label if the service was left paused, since onStop stopped
			// the blinking.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// If the service already holds a non-empty list with the same content, the activity
			// adopts the service's instance so both share one current index and order; if the
			// service has no list, it gets the activity's. A different non-empty list in the
			// service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						// Auto play is turned off so handing over the playlist does not start
						// playback by itself.
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A restart asked for before the service was bound is carried out here, once both
				// playlist and service exist.
				if (restartPlaybackPending) {
					playTrackAt(0);
					restartPlaybackPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// The cache service is told to load the cache state file for this screen as soon as it
			// connects.
			audioCacheService.loadCache("Audio259672_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The observer is dropped because it belongs to the lost connection.
			cacheObserver = null;
		}
	};

	// Toggles the current time text on and off while playback is paused
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick flips blinkOn, so successive ticks alternate visible and invisible;
			// stopBlinking makes the label visible again afterwards.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time label once, then reposts itself every 1000 ms for as long as
	 * the service reports playing, so the loop ends by itself when playback stops.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position; the label then shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Posting through the seek bar runs the update on the main thread.
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the text needed for an audio item to send via app chooser.
	 * @param item Audio item to describe
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Example: title "Song", empty album, artist "Ann", year "1999" gives "Song (Ann, 1999)"
		// before wrapping; with no title the uri alone is used.
		String trackInfo;
		if (item != null) {
			trackInfo = item.title;

			if (trackInfo != null && trackInfo.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Brackets are added only when at least one of album, artist or year is non-empty,
				// and parts are joined with ", " in that order.
				if (hasAlbum || hasArtist || hasYear) {
					String details = trackInfo + " (";

					if (hasAlbum) {
						details += album;

						if (hasArtist) {
							details += ", " + artist;
						}

						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}

					trackInfo = details + ")";
				}

				// A visible url is appended after a space, e.g. "Song (Ann) " followed by the uri.
				if (item.isUrlVisible()) {
					if (trackInfo.length() > 0) trackInfo += " ";
					trackInfo += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) trackInfo = item.uri;
				else trackInfo = "";
			}
		} else {
			trackInfo = "";
		}

		// A non-empty result is wrapped in the listening_to format. Empty text is returned as is,
		// so callers can fall back to their own text.
		return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
	}

	/**
	 * Performs a check for the WRITE_EXTERNAL_STORAGE permission that is needed
	 * when editing Ringtone, Notification or Alarm sounds. If the permission has
	 * not been granted it is requested, otherwise the audio item is set for the
	 * desired sound.
	 * @param permissionRequestCode Used for both dialog and permission request codes
	 * @param trackIndex The index of the audio item in the playlist
	 */
	private void checkStorageAndSetSound(int permissionRequestCode, int trackIndex) {
		// The code and index are stored first so the rationale dialog and
		// onRequestPermissionsResult, which run later, know which sound and track were asked for.
		pendingPermissionRequestCode = permissionRequestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the explanation dialog is shown and the
			// request is made only if the user presses OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The stored field is read here because this listener runs
										// after the method has returned.
										ActivityCompat.requestPermissions(Audio259672.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										// Declining or cancelling clears the pending request so a
										// later result cannot act on it.
										pendingPermissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionRequestCode);
			}
		} else {
			// With storage permission already granted, the request code picks the sound type; an
			// unknown code sets nothing but still clears the pending fields.
			switch (permissionRequestCode) {
				case SET_RINGTONE_PERMISSIONS_REQUEST:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_ALARM_SOUND_PERMISSIONS_REQUEST:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}


	private void loadPlaylistWithMaxAge(long maxAgeMs) {
		// Asks the playlist manager to load the saved playlist file; the max age in milliseconds
		// goes along as an extra, and the outcome comes back as a loaded or not loaded broadcast
		// to PlaylistManagerReceiver.
		Intent refreshIntent = new Intent("com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.action.LOAD", null, this, Audio259672_PlaylistManager.class);
		refreshIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259672_playlist.json");
		refreshIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(refreshIntent);
	}

	/**
	 * Shows the track info dialog for an item and its stream metadata.
	 * @param item AudioItem to show data for
	 * @param streamInfo Stream metadata, or null if there is none
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// The load has finished, so the loader and pending item are dropped; a later
		// onSaveInstanceState then stores no pending item.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (mainHandler != null) {
			// The work is posted so this can be called from loader callbacks while the dialog and
			// fields are still touched only on the main thread.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					// StreamInfo.empty() is compared by identity, so only that shared instance or
					// null counts as no metadata.
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSep = System.getProperty("line.separator");

						if (streamInfo.getSongTitle().length() > 0) {
							// Example: item title "Radio" and song title "Tune" give "Radio", two
							// line breaks, then "Tune".
							trackInfoTitle = item.title + lineSep + lineSep + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						StringBuilder sb = new StringBuilder();

						// Five lines: online status, current and unique listeners, peak, maximum
						// and bitrate, separated by the system line separator.
						sb.append(streamInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSep);
						sb.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(lineSep);
						sb.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(lineSep);
						sb.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(lineSep);
						sb.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));

						trackInfoShoutcast = sb.toString();
					}

					// Artist, album and year are always blank in this path, so onPrepareDialog
					// hides those sections.
					String emptyString = "";
					trackInfoArtist = emptyString;
					trackInfoAlbum = emptyString;
					trackInfoYear = emptyString;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// The first showDialog builds the dialog in onCreateDialog; every showDialog
					// then fills it in onPrepareDialog from the fields set above.
					showDialog(TRACK_INFO_DIALOG);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode from the passed in value and updates UI.
	 * @param shuffleMode Shuffle mode to set
	 * @param toastText Text to show in Toast (if not null)
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// The local list takes the mode and is reshuffled when shuffle is turned on.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is shuffled only when its order doesn't already match the local
			// one, so a list that was just shuffled above is not shuffled a second time; with no
			// local list it is always shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// The mode is stored by enum name and commit writes it before returning, so
		// loadShuffleMode sees the new value at once.
		SharedPreferences preferences = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Updates the Shuffle mode ImageView icon.
	 * @param shuffleMode ShuffleMode
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// SHUFFLE keeps the current drawable and only switches to the active tint; the other
			// modes reset the drawable and use the inactive tint.
			switch (shuffleMode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Updates the Repeat mode ImageView icon.
	 * @param repeatMode RepeatMode
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				// ONE_TRACK is the only mode with its own drawable; ALL_TRACKS uses the plain
				// repeat icon in the active tint, OFF the same icon in the inactive tint.
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the repeat mode from the passed in value and updates UI.
	 * @param repeatMode Repeat mode to set
	 * @param toastText Text to show in Toast (if not null)
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The service takes the mode through its setter, while the local playlist field is set
		// directly.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Saved by enum name in the same preference file as the shuffle mode, read back by
		// loadRepeatMode.
		SharedPreferences preferences = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Creates a dialog for showing requests to enable permission to change settings.
	 * @param message Text to show in dialog
	 * @param listener Callback for positive and negative button clicks
	 * @param cancelListener Callback for canceling dialog (i.e. return key)
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Toggles the visibility of the play and pause buttons based on playlist state.
	 *
	 * @param enable True to show the pause button when this playlist is playing
	 */
	private void updatePlayPauseVisibility(boolean enable) {
		// The pause button is shown only when enable is true and the service holds this playlist;
		// otherwise play is shown, so exactly one of the two is visible once both are found.
		boolean checkState = (enable && isPlaylistPlaying());

		// Buttons are looked up lazily and cached in their fields.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (checkState) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (checkState) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks to see if the incoming url differs from the last one that failed
	 * to return stream metadata.
	 * @param url The url to be tested
	 * @return True if the two urls are different or false if they are the same
	 */
	private boolean isDifferentFromLastHtml(String url) {
		// A null url counts as not different; when no url has failed yet, any non-null url counts
		// as different.
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Flags the passed in request so it can be resumed after WRITE_SETTINGS is granted.
	 * @param requestCode Pass through code for use when checking permission request results
	 * @param trackIndex Index of the selected item in the playlist
	 */
	private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
		// Stored so onActivityResult can continue the same request after the settings screen
		// returns.
		pendingPermissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Opens the system screen where the user grants write-settings
								// access to this package; onActivityResult with code 50 then goes
								// on to the storage check.
								Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionIntent.setData(Uri.parse("package:com.pelvario.chandranandini.serialindia"));
								startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS_REQUEST_CODE);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
			);
	}

	/**
	 * Brings the service playlist in line with a newly loaded playlist, keeping
	 * the current track when the service is already playing the same content.
	 * @param newPlaylist Newly loaded playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no new list, nothing changes; with no list in the service, the new
		// list is handed over as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// If the service is playing some other list whose content also differs from the
				// new one, the method returns before setPlaylist, leaving the service on that
				// list.
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's current index is reused when its item matches the service's
					// current item; otherwise the item is looked up in the new list, first as an
					// item and then by uri, so the current track survives a reload that moved it.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the service's player state so the new list reports the same playing or
				// paused state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Shows a Toast with the supplied text, unless it is null or zero-length.
	 * @param text Text to show in Toast
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Empty or null text shows nothing; one Toast is reused so successive messages update
			// it instead of stacking new ones.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Both tints start as the same colour until applyToolbarTheme works out the theme's colours.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

	/**
	 * Uses app theme and system attributes to generate tints for the music controls.
	 * @param toolbarColor Tint color, or -1 to derive it from the toolbar theme
	 */
	private void applyToolbarTheme(int toolbarColor) {
		// -1 means no colour was supplied, so the active tint comes from the primary colour of the
		// toolbar theme; if no toolbar theme is set the previous active tint stays.
		if (toolbarColor == -1) {
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
			}
		} else {
			activeTint = toolbarColor;
		}

		// The inactive tint starts equal to the active one and is replaced by a theme-derived
		// colour when a toolbar theme exists.
		inactiveTint = activeTint;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), activeTint);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeTint);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeTint);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat always get the inactive tint here, so they show as off until
		// updateShuffleIcon and updateRepeatIcon run again.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeTint);
		}
	}

	/**
	 * Creates an intent to set this audio item as a Ringtone, Notification or Alarm sound.
	 * @param trackIndex Playlist index of the audio item to be set
	 * @param soundType Type of sound to be set
	 */
	private void setAsSound(int trackIndex, int soundType) {
		// External storage must be mounted; otherwise a toast names the sound type and nothing is
		// started.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams can't be set as a sound, and a ringtone is refused on a device
                    // that reports no phone radio.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasCellNetwork() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService does the work from the item, the playlist folder
                            // and the RingtoneManager type; its result comes back as a broadcast
                            // to SetRingtoneReceiver.
                            final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Convenience function for setting the total time TextView.
	 * @param text Text to display in TextView
	 */
	private void setTotalTimeText(String text) {
		// The view is looked up on first use and cached; a missing view makes the call do nothing.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Used whenever we need to set a specific track to play in the PlaylistView adapter.
	 * @param itemIndex Index of the track in the playlist
	 */
	private void playTrackAt(int itemIndex) {
		if (playlist != null) {
			// The current index is set even when nothing else can be done, so the list shows the
			// chosen track.
			playlist.setCurrentIndex(itemIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		// Playback starts only when the adapter returns an item for the index and the service is
		// known.
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// The service gets the track index as an extra on its play action intent, after taking
			// this playlist with start index 0.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", itemIndex);
			startService(playIntent);

			// Clearing the cached title view makes updateSeekBarState fetch the new now-playing
			// text from the service.
			trackTitleView = null;
			// If the service was not bound yet, the same intent is used to bind it; the seek bar
			// is then set up when the connection arrives.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBarState();
			}
		}
	}

	/**
	 * Convenience function for setting the current time TextView.
	 * @param text Text to display in TextView
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Generates the analytics event name for this activity type.
	 * @return Event name for analytics
	 */
	private static String getAnalyticsEventName() {
		// Returns "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Convenience function for setting the current item's title TextView.
	 * @param title Title of current track
	 */
	private void setTrackTitle(String title) {
		// statusText is set even if the view can't be found, so the title is still saved and
		// compared.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void expandPlaylist() {
		// Asks the playlist manager to build the full playlist from the resource arrays and save
		// it afterwards.
		Intent refreshIntent = new Intent("com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio259672_PlaylistManager.class);

		// A playlist with this id, the stored modes and this activity's class name is handed to
		// the manager through a static setter before the service is started, since the manager
		// reads it from there.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio259672/playlist_740889_633959_259672";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = loadShuffleMode();
		playlistExpander.repeatMode = loadRepeatMode();
		playlistExpander.activityClassName = getClass().getName();
		Audio259672_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		refreshIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259672_track_files);
		refreshIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259672_track_titles);
		refreshIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259672_track_descriptions);
		refreshIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259672_track_types);
		refreshIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259672_playlist.json");
		refreshIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);

		// Shows the refresh spinner now, or marks it owed if the menu is not built yet;
		// PLAYLIST_EXPANDED or an expanding error hides it.
		showRefreshMenuItem();
	}

	/**
	 * Updates the PlaylistAdapter (or creates one if it is absent).
	 * Once that has been done the adapter is scrolled to last position and
	 * finally if needed playback is started for item 0.
	 */
	private void refreshPlaylistAdapter() {
		// Does nothing until onCreate has found the RecyclerView.
		if (playlistView != null) {
			// The adapter is created once; later calls only swap the playlist it shows.
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio259672));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls back to the first visible row saved by savePlaylistPosition, or row 0
				// when none was saved.
				int index = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (restartPlaybackPending) {
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					// Playback restarts only when the service is stopped, or paused on a different
					// list, so a pause on this same list is kept.
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}

					// The flag is cleared only once both playlist and service existed, so a
					// restart asked for earlier still waits for onServiceConnected.
					restartPlaybackPending = false;
				}
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			// A missing key gives OFF; a stored name that is not an enum constant makes valueOf
			// throw. The fallbacks below apply only when no preferences object was returned.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			// Same pattern as loadRepeatMode, with SEQUENTIAL as the default for a missing key.
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// NO_POSITION, for example in an empty list, is stored as row 0.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null) {
						// The player state name and current index are stored next to the scroll
						// row in this activity's own preferences.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistPlaying() {
		// True when the service holds a list with the same content as this one, whether it is
		// playing, paused or stopped.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSystemSettings() {
		// Write-settings access is a runtime grant from API 23; older versions always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void stopBlinking() {
		// The label is made visible again because the blink may have stopped while it was hidden.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasCellNetwork() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE counts
		// as none.
		return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showRefreshMenuItem() {
		// With the menu item present the spinner is shown at once; otherwise refreshInProgress
		// records it for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void hideRefreshMenuItem() {
		if (refreshMenuItem != null) {
			// A null action view puts the normal refresh icon back.
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		refreshInProgress = false;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void updateSeekBarState() {
		// Looked up again on each call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // When the service holds a different list, the bar is disabled and the rest of the
            // state is left as it was.
            boolean playlistIsPlaying = (audioService != null && isPlaylistPlaying());

            if (playlistIsPlaying) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                	// The bar's range is the track duration, so progress values are playback
                	// positions in the same unit.
                	seekBar.setMax(audioService.getDuration());

                	// The title is fetched only when the cached view was cleared, as playTrackAt
                	// and onStop do.
                	if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second loop in seekBarUpdater while the service is
                        // playing.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                	seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this list; the
                        // time label follows the drag in any case.
                        if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.action.SAVE", null, this, Audio259672_PlaylistManager.class);
		saveIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259672_playlist.json");
		Audio259672_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	/**
	 * Checks whether the cached copy of the given url exists on disk.
	 * @param url Url of the audio item
	 */
	private boolean isCachedFileAvailable(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getFilePath(url)).exists();
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int playlistIndex) {
		if (playlist != null && playlist.isValidIndex(playlistIndex)) {
			AudioItem item = playlist.getItem(playlistIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Menu item ids carry the playlist index and group ids pick the action in
				// onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
				// share.
				menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a phone radio, matching the check in setAsSound.
			if (ringtoneMenuEnabled && hasCellNetwork()) {
				menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio259672_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// On return from the settings screen the stored request continues only if access was
			// granted and both pending values are set; otherwise the pending request is dropped.
			case REQUEST_WRITE_SETTINGS_REQUEST_CODE: {
				boolean canWrite = canWriteSystemSettings();
				if (canWrite) {
					if (pendingPermissionRequestCode != -1 && pendingTrackIndex != -1) {
						checkStorageAndSetSound(pendingPermissionRequestCode, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play hands the activity's list to the service and starts the list's current track,
			// or index 0 with no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio259672.this, audioService.getClass());
					playIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getPauseAction(), null, Audio259672.this, audioService.getClass());
					startService(playIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, Audio259672.this, audioService.getClass());
					startService(playIntent);
				}
			} else if (id == R.id.prev) {
				// With the service on this list, previous and next go to the service; otherwise
				// only the local current index moves and the rows are redrawn.
				if (isPlaylistPlaying()) {
					Intent playIntent = new Intent(audioService.getPreviousAction(), null, Audio259672.this, audioService.getClass());
					startService(playIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent playIntent = new Intent(audioService.getNextAction(), null, Audio259672.this, audioService.getClass());
					startService(playIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceTrigger.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored mode rather than the playlist field, so it follows
				// what the icon shows.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;

		// The item id is the playlist index set when the menu was built; -1 marks an item not from
		// this menu and goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			result = true;

			switch (item.getGroupId()) {
				case 1: {
					// Each sound type first needs write-settings access, then storage permission;
					// without write access the user is sent to settings and the request resumes in
					// onActivityResult.
					if (ringtoneMenuEnabled) {
						if (canWriteSystemSettings()) {
							checkStorageAndSetSound(SET_RINGTONE_PERMISSIONS_REQUEST, trackIndex);
						} else {
							requestWriteSettingsThenSet(SET_RINGTONE_PERMISSIONS_REQUEST, trackIndex);
						}
					}
					break;
				}

				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSystemSettings()) {
							checkStorageAndSetSound(SET_NOTIFICATION_SOUND_PERMISSIONS_REQUEST, trackIndex);
						} else {
							requestWriteSettingsThenSet(SET_NOTIFICATION_SOUND_PERMISSIONS_REQUEST, trackIndex);
						}
					}
					break;
				}

				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSystemSettings()) {
							checkStorageAndSetSound(SET_ALARM_SOUND_PERMISSIONS_REQUEST, trackIndex);
						} else {
							requestWriteSettingsThenSet(SET_ALARM_SOUND_PERMISSIONS_REQUEST, trackIndex);
						}
					}

					break;
				}

                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                String trackInfo = buildNowPlayingText(currentItem);

                                // An empty description falls back to the listening_to text with
                                // the app name.
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, AppNames.getName(this, appThemeColor));
                                }

                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.source.isLive();

							// Only records the item and opens the progress dialog; onPrepareDialog
							// starts the loader that fills the track info.
							pendingTrackInfoItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;
				}

				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Only cacheable items that are not live streams can be downloaded.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {

							if (audioCacheService != null) {
								// With the cache service bound the call goes straight to it;
								// otherwise a download intent starts the service with the same
								// autoplay choice, here true.
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", true);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}

				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {

							if (audioCacheService != null) {
								// Same as the case above but with autoplay off.
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}

				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Cancelling needs the bound cache service; without it the request is
							// dropped.
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}

				case 14: {
					playTrackAt(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 15: {
					playTrackAt(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16: {
					// Pause and stop act only when the service holds this list and the chosen
					// track is its current one.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent playIntent = new Intent(audioService.getPauseAction(), null, Audio259672.this, audioService.getClass());
						startService(playIntent);
					}
					break;
				}

				case 17: {
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent playIntent = new Intent(audioService.getStopAction(), null, Audio259672.this, audioService.getClass());
						startService(playIntent);
					}
					break;
				}

				case 18: {
					if (audioService != null && playlist != null) {
						boolean deleteTracking = false;

						// For the current track in the service, the position is reset to 0 by
						// seeking; in both branches the cache service's stored progress for the
						// track goes to 0 when it is bound, and rows are redrawn only when
						// something was reset.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							deleteTracking = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
								deleteTracking = true;
							}
						}

						if (deleteTracking) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {

							if (audioCacheService != null) {
								// Deletion goes to the bound cache service, or to a DELETE intent
								// that starts it when not bound.
								audioCacheService.deleteAudio(audioItem.uri);
							} else {
								Intent intent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					break;
				}

				default: {
					result = super.onContextItemSelected(item);
					break;
				}
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio259672_activity_title);

		// The music controls are inflated into the stub; NO_ID leaves the inflated root with the
		// id from its own layout instead of one set by the stub.
		ViewStub contentLayout = (ViewStub) findViewById(R.id.music_controls);
		if (contentLayout != null) {
			contentLayout.setLayoutResource(R.layout.music_controls);

			contentLayout.setInflatedId(View.NO_ID);
			View inflatedLayout = contentLayout.inflate();
			if (inflatedLayout == null) {
				contentLayout.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// No null check here: the layout must contain the recycler, as later calls use it
		// directly.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appThemeColor == -1) {
			appThemeColor = AppNames.getAppNameId(this);
		}

		boolean mustExpand = false;
		if (savedInstanceState != null) {
			// Restores the track info dialog state and the title; mustExpand is set when a track
			// info load was running at save time.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			mustExpand = (pendingTrackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// The spinner flag is stored under the key StartProgressWhenActionReady.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		restartPlaybackPending = false;

		// When the playlist manager is idle, an expandable list is loaded from its file, with a
		// max age of 0 when track info is shown or pending and 86400000 ms (24 hours) otherwise; a
		// fixed list is built from the resource arrays at once.
		if (!Audio259672_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio259672_track_types, R.array.Audio259672_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistWithMaxAge((showingTrackInfo || mustExpand) ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = "Audio259672/playlist_740889_633959_259672";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio259672_track_files, R.array.Audio259672_track_titles, R.array.Audio259672_track_descriptions, R.array.Audio259672_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.activityClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Only set this on first creation
			if (savedInstanceState == null) {
				// The manager is already busy and will broadcast its result once onStart registers
				// the receiver; on a first creation the flags are worked out here because no saved
				// state holds them.
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio259672_track_types, R.array.Audio259672_track_files);
				playlistExpandable = needRefreshAction;
			}

			// A running expansion keeps its spinner visible.
			if (Audio259672_PlaylistManager.isExpanding(this)) {
				showRefreshMenuItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBanner.load(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes the control tints come from the toolbar theme until onToolbarSwatchReady
		// supplies a colour.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = (new AlertDialog.Builder(this))
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog either way clears showingTrackInfo so it
								// isn't reopened after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case GETTING_TRACK_INFO_DIALOG: {
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog also cancels the loader, so no info
						// dialog appears afterwards.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuIflater = getMenuInflater();
		menuIflater.inflate(R.menu.audio_list_options_menu, menu);

		// When shown, share is pinned to the toolbar with the share icon; otherwise it is removed
		// from the menu.
		if (shareActionShown) {
			MenuItem actionItem = menu.findItem(R.id.share);
			if (actionItem != null) {
				actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (actionItem != null) {
					actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists, and any spinner owed from before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				showRefreshMenuItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuIflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling the loader and dropping the service reference stops late callbacks from
		// touching this activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.repeat_mode_off: {
				// Repeat choices need a playlist; the shuffle choices leave result false, so the
				// superclass also sees them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			case R.id.refresh: {
				// The scroll row is saved before expanding so refreshPlaylistAdapter can return to
				// it.
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, Audio259672.this, audioService.getClass());
					startService(playIntent);
				}
				result = true;
				break;
			}

			case R.id.share: {
                String trackInfo = "";
                String title = "";

                // With a track in the service, its now-playing text is shared unless it is the
                // no_track text, followed by the url if visible; otherwise the playlist's current
                // item is described.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (trackInfo.length() > 0) trackInfo += " ";
                        trackInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppNames.getName(this, appThemeColor));
                }

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);

                result = true;
                break;
			}
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll row, player state and current track are saved each time the activity leaves
		// the foreground.
		savePlaylistPosition();
		retainedForConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// Each section's heading, divider and text are shown only when its value is non-empty;
			// a missing title shows the track_has_no_title text.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text is laid out, putting
							// back the offset saved before recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams get stream metadata unless their url is the last one that failed,
				// in which case the dialog opens with empty stream info.
				if (item.source.isLive()) {
					if (isDifferentFromLastHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio259672ItemListener(this, item));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					Audio259672MetadataCallback metadataListener = new Audio259672MetadataCallback(this, item);

					// Assets are opened under the playlist folder when it is set, e.g. folder
					// "audio" and uri "a.mp3" give "audio/a.mp3"; if the file can't be opened, the
					// dialog is shown without metadata.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
						trackInfoTask = assetTask;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
							assetTask.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio259672ShowTrackInfoTask(this, item));
							}
						}
					} else {
						ArtworkTask metadataTask = new ArtworkTask(metadataListener);
						trackInfoTask = metadataTask;
						// Other items have their uri passed to an ArtworkTask, which reports back
						// through the same metadata callback.
						metadataTask.execute(item.uri);
					}
				}
			} else if (mainHandler != null) {
				// Without a pending item, for example after a restore with nothing saved, an error
				// task is posted instead.
				mainHandler.post(new Audio259672ErrorTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Menu checks follow the stored modes, so they match the icons even before a
				// playlist exists.
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkedId;
				switch (repeatMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_PERMISSIONS_REQUEST:
				// The track index comes from the pending field set before the request; a denied
				// permission sets nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_ALARM_SOUND_PERMISSIONS_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending values are cleared after every result, granted or not.
		pendingPermissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed: an EXPANDED status expands again and a SAVED one
		// reloads the file with a 24-hour max age.
		if (playlistExpandable) {
			AdBanner.refresh();
			PlaylistStatus status = Audio259672_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A pending track info item is saved only while loading, which makes onCreate reload the
		// playlist with max age 0.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The dialog's scroll offset is taken at save time so onPrepareDialog can put it
				// back.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamingMode = PodcastPreferences.getPlayerType(this);

		// Binding to the playback service starts every onStart after onStop reset the flags; the
		// bind intent asks for player type 0.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.pelvario.chandranandini.serialindia.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Receives playback service broadcasts for state, now-playing text, position, track
			// change and errors.
			IntentFilter filter = new IntentFilter("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelvario.chandranandini.serialindia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Receives the playlist manager's loaded, not loaded, saved, expanded and error
			// broadcasts.
			IntentFilter filter = new IntentFilter("com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Sets up the seek bar for whatever the service is already doing.
		updateSeekBarState();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved to its file unless the manager is still saving or expanding.
		if (playlistExpandable && !Audio259672_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (playlistExpandTask != null) {
			playlistExpandTask.cancel(true);
			playlistExpandTask = null;
		}

		// Unbinds whenever a bind was requested. The flags are reset so onStart binds again.
		if (serviceBound || bindRequested) {
			// Unbinds whenever a bind was asked for, even if the connection never arrived.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// The blinking stops; it starts again when the service connects on the next start.
		stopBlinking();

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are cleared so the next start looks them up again and fetches a fresh
		// title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenuItem();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background colour of -1 means none, leaving the controls' background as it was; the
		// foreground colour is passed on, where -1 again means derive it from the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pelvario.chandranandini.serialindia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// updateService is worked out before the playlist field is replaced, so it compares
			// the service's list with the old one: with no service, or a service on another list,
			// the service is not re-pointed.
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio259672_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list is adopted with the stored modes, synced into the service,
					// shown, and saved back to its file.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					savePlaylistFile();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBarState();

					// Restarts blinking when the service is paused on this list.
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be loaded, so the list is built by expanding the resources.
				expandPlaylist();
			} else if ("com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expandedPlaylist = Audio259672_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh spinner is hidden whether or not an expanded list was available.
				hideRefreshMenuItem();
			} else if (!"com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that is not a PlaylistStatus; only
					// ERROR_EXPANDING has an effect, hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshMenuItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service holds a different list, so another
			// screen's playback doesn't change these controls.
			if (isPlaylistPlaying()) {
				if ("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.STATE");
					intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlayerState.valueOf(state)) {
						// Preparing shows the new title, the pause button and a zeroed position;
						// Stopped resets the bar and blanks the title unless it shows no_track;
						// Playing restarts the seek loop; Paused starts the blink.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseVisibility(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseVisibility(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBarState();
							updatePlayPauseVisibility(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseVisibility(false);
							startBlinking();
							break;
						default:
							break;
					}

					// Rows are redrawn after any state change so each row can show the current
					// track's state.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track string; non-empty text is blanked while the
					// service is stopped, unless the title already shows no_track.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					} else {
						nowPlaying = getString(R.string.no_track);
					}

					setTrackTitle(nowPlaying);
				} else if (!"com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED".equals(action)
						&& "com.pelvario.chandranandini.serialindia.broadcast.ERROR".equals(action)) {
					// An error message replaces the title when present.
					String errorMessage = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Brings the cache state of every playlist item in line with the files on disk
	 * and the current playback state.
	 */
	final class PlaylistExpandTask extends AsyncTask {
		/**
		 * Must be set before execute, as doInBackground reads the activity's fields from a
		 * background thread.
		 */
		Audio259672 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			// Without a playlist or a bound cache service, nothing is checked and false is
			// returned.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCachingEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in for the current
					// one and samePlaylist is false, so no item is treated as current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isKnown(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A cached flag is cleared when caching is off or the file is gone
								// from disk.
								if (cacheItem.cached && !(cacheEnabled && activity.isCachedFileAvailable(url))) {
									activity.audioCacheService.setDownloaded(url, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when auto download is on; items
								// marked playing or streaming that aren't the service's current
								// track are set to stopped.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.source.isLive()) {
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's state is set from the service: streaming,
							// playing, or paused.
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the playback service only the file check is done.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.isKnown(url) && activity.audioCacheService.getItem(url).cached
									&& !(cacheEnabled && activity.isCachedFileAvailable(url))) {
								activity.audioCacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when some state changed and the task wasn't cancelled.
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
