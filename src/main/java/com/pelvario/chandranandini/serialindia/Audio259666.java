/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService, while a cache service, when connected, holds
 * per-track download state. Playlist data arrives either from resource arrays built here or from
 * Audio259666_PlaylistManager, a service that loads, expands and saves a JSON file and reports
 * back by broadcast. Playback state flows back from the audio service as broadcasts that update
 * the seek bar, time labels, title and play/pause buttons. Shuffle and repeat modes are stored in
 * shared preferences and pushed to both the local playlist and the service's playlist. Row context
 * menus lead to ringtone, notification or alarm assignment after permission steps, to sharing, to
 * cache actions, and to a track-info dialog filled by background loaders.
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
 * The activity is its own click listener for the transport buttons, and PlaylistAdapter calls back
 * into it for row clicks (onItemClick) and row context menus (onCreateItemContextMenu).
 */
public class Audio259666 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means the app name id has not been looked up yet. onCreate fills it once, and the share
	 * paths pass it to AppNames.getName when there is no better text.
	 */
	int appNameId = -1;
	private static boolean enabled = true;

	/**
	 * The sound type request code and the row index are carried across the permission dialogs and
	 * the system settings screen. -1 in both means nothing is pending, and every path that
	 * finishes or abandons a request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Set from onToolbarSwatchReady and also used to paint the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * This preference file holds only the shuffle and repeat modes. It is separate from the
	 * getPreferences file that saveListState uses for the list position.
	 */
	private static final String SAVED_STATE_PREFERENCES = "com.pelvario.chandranandini.serialindia.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * One toast is created lazily and reused, so quick taps on shuffle or repeat replace its text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Created as a field, so it binds to the looper of the thread that builds the activity.
	 * Track-info results are posted through it so the dialog work runs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * These are placeholders. applyColors replaces both from the toolbar theme or the swatch
	 * colour. The indicators use activeColor when a mode is on and inactiveColor when it is off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true in onServiceConnected, and serviceBinding turns true when
	 * bindService is called. onStart binds only when both are false, and onStop unbinds when
	 * either is true, so bind and unbind stay paired.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service, and get() resolves it to the live
			// AudioService instance used by all the playback calls.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			Audio259666.this.serviceBound = true;

			// Controls are refreshed first, so a track the service was already playing before this
			// screen bound shows its duration and position right away.
			updatePlayerControls();

			// If the service is paused on connect, the current-time label starts blinking, just as
			// the Paused broadcast would make it do.
			if (audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (Audio259666.this.blinker != null)
				{
					Audio259666.this.blinker.start();
				}
			}

			Playlist audioPlaylist;
			// Reconciles the two playlists. A service with no playlist or an empty one receives
			// this screen's playlist with auto-play off. If the service already holds the same
			// playlist, this screen adopts the service's instance, so the list shows its current
			// row and state. A different playlist is left alone.
			if (Audio259666.this.playlist != null && Audio259666.this.audioService != null)
			{
				audioPlaylist = Audio259666.this.audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					Audio259666.this.audioService.setPlaylist(Audio259666.this.playlist);
					Audio259666.this.audioService.startIndex = 0;
					Audio259666.this.audioService.setAutoPlay(false);
				}
				else
				{
					if (Audio259666.this.playlist.isSamePlaylist(audioPlaylist))
					{
						// Swapping in the service's object means later index changes made here and
						// by the service act on one shared playlist. The adapter is then pointed
						// at it.
						Audio259666.this.playlist = audioPlaylist;
						Audio259666.this.audioService.startIndex = 0;
						Audio259666.this.audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(Audio259666.this.playlist);
						}
					}
				}

				// A pending auto-start plays row 0 only once a service exists to play it, then
				// clears the flag so it cannot run a second time.
				if (Audio259666.this.startPlaybackPending)
				{
					playTrack(0);
					Audio259666.this.startPlaybackPending = false;
				}
			}

			// Both indicators are repainted from the stored modes now that the controls and the
			// service are in place.
			updateShuffleIndicator(currentShuffleMode());
			updateRepeatIndicator(currentRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only serviceBound is cleared here. serviceBinding stays set, so onStart does not
			// bind again until onStop has reset both flags.
			Audio259666.this.serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			Audio259666.this.cacheBound = true;

			// Loads the cache index from this screen's own data file as soon as the cache service
			// is reachable.
			cacheService.loadCache("Audio259666_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			Audio259666.this.cacheBound = false;
			// The cache session is dropped together with the connection.
			Audio259666.this.cacheSession = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, so playback
	 * started from another playlist never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingPlaylist())
			{
				if ("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED".equals(action))
				{
					// The state extra is an enum constant name. PlayerState.valueOf throws if the
					// extra is missing or unknown, so the service must always send a valid name.
					String stateText = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.STATE");
					intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlayerState.valueOf(stateText))
					{
						case Playing:
							{
								// updatePlayerControls re-reads the duration and position and
								// schedules progressUpdater, because the track may have changed
								// since the last update. Then the pause button is shown and the
								// blinking is stopped with the label left visible.
								Audio259666.this.updatePlayerControls();

								Audio259666.this.updatePlayPauseButtons(true);

								if (Audio259666.this.blinker != null && Audio259666.this.currentTimeView != null)
								{
									Audio259666.this.blinker.stop();
									Audio259666.this.currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Paused:
							// When paused, the play button comes back and the current time starts
							// blinking.
							Audio259666.this.updatePlayPauseButtons(false);

							if (Audio259666.this.blinker != null)
							{
								Audio259666.this.blinker.start();
							}
							break;
						case Stopped:
							// The seek bar field may have been cleared by onStop, so it is looked
							// up again before it is reset to zero.
							if (Audio259666.this.seekBar == null)
							{
								Audio259666.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (Audio259666.this.seekBar != null)
							{
								Audio259666.this.seekBar.setProgress(0);
							}
							Audio259666.this.setCurrentTime("0:00");

							Audio259666.this.updatePlayPauseButtons(false);

							if (Audio259666.this.blinker != null && Audio259666.this.currentTimeView != null)
							{
								Audio259666.this.blinker.stop();
								Audio259666.this.currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is blanked on stop unless it already shows the no-track
							// text, which is kept as a hint for an empty player.
							if (Audio259666.this.statusText != null && !Audio259666.this.statusText.equals(getString(R.string.no_track)))
							{
								Audio259666.this.setTrackTitle("");
							}
							break;
						case Preparing:
							// While preparing, the service's title is shown at once and the pause
							// button appears, because playback is about to start. The position is
							// reset to 0:00.
							if (Audio259666.this.audioService != null)
							{
								Audio259666.this.setTrackTitle(Audio259666.this.audioService.getNowPlayingText());
							}

							Audio259666.this.updatePlayPauseButtons(true);

							if (Audio259666.this.blinker != null && Audio259666.this.currentTimeView != null)
							{
								Audio259666.this.blinker.stop();
								Audio259666.this.currentTimeView.setVisibility(View.VISIBLE);
							}

							if (Audio259666.this.seekBar != null)
							{
								Audio259666.this.seekBar.setProgress(0);
							}
							Audio259666.this.setCurrentTime("0:00");
							break;
						default:
							break;
					}

					// The rows are repainted on every state change so the now-playing row follows
					// the player.
					RecyclerView.Adapter adapter = Audio259666.this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED".equals(action))
				{
					if (Audio259666.this.seekBar != null)
					{
						// The position is in the same units as the seek bar maximum, which
						// updatePlayerControls sets from the service's duration. TimeFormat turns
						// it into the label text.
						int seekPosition = intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.SEEK_POSITION", 0);
						Audio259666.this.seekBar.setProgress(seekPosition);
						Audio259666.this.setCurrentTime(TimeFormat.format(seekPosition));
					}
				}
				else if ("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.NOW_PLAYING_TEXT");
					// Missing or empty text becomes the no-track string. Non-empty text is blanked
					// while the service is stopped and a real title is showing, so a stopped
					// player does not keep a stale track name.
					if (nowPlaying != null && nowPlaying.length() != 0)
					{
						if (Audio259666.this.audioService != null && Audio259666.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio259666.this.statusText != null && !Audio259666.this.statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
					else
					{
						nowPlaying = getString(R.string.no_track);
					}

					Audio259666.this.setTrackTitle(nowPlaying);
				}
				else if ("com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.pelvario.chandranandini.serialindia.broadcast.ERROR".equals(action))
				{
					// Errors take the title slot. A broadcast without a message leaves the current
					// title alone.
					String errorMessage = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						Audio259666.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * startProgressWhenReady remembers a refresh spinner asked for before the menu existed.
	 * needRefreshAction decides whether the refresh item is offered. playlistExpandable marks a
	 * playlist that the manager service builds. All three are saved in the bundle.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Its adapter is always a PlaylistAdapter, created or updated in refreshList. Several methods
	 * cast it without checking.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The playlist shown here. It can be replaced whole by manager broadcasts or by the service's
	 * own instance, so methods read the field again rather than caching it.
	 */
	private Playlist playlist;

	/**
	 * Text and scroll position for the track-info dialog. They are filled by setStreamTrackInfo or
	 * by the loader callbacks and saved across recreation so the dialog can be rebuilt.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * A single static helper is shared by all instances and used only for the theme check in
	 * isParentReachable.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	private TextView titleView;

	/**
	 * showingTrackInfo is true while the info dialog is open. gettingTrackInfo is the item whose
	 * info is being fetched, and trackInfoLoader is the task fetching it. lastHtml is what
	 * isNewHtml compares against, and it is volatile, so every thread reads its latest value.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	AudioItem gettingTrackInfo;
	TrackInfoLoader trackInfoLoader;
	volatile String lastHtml;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheSession;

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime WRITE_SETTINGS grant, so this is always true there.
		// From API 23 on, Settings.System.canWrite decides.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	private boolean hasCellularPhone()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone, so the ringtone option is not
		// hidden in that case. Only PHONE_TYPE_NONE returns false.
		if (manager == null)
		{
			return true;
		}
		return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isNewHtml(String html)
	{
		// True only for a non-null value that differs from lastHtml. It never updates lastHtml
		// itself.
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * This is the storage-permission step of setting a sound. If the permission is already held,
	 * setSound runs at once and the pending state is cleared. Otherwise the request goes to the
	 * system, after a rationale dialog when Android asks for one, and the answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void requestSoundPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The field is passed here rather than the parameter. It
										// holds the same value stored above, and a cancel clears
										// it.
										ActivityCompat.requestPermissions(Audio259666.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);

										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Each request code maps to one RingtoneManager type. An unknown code sets nothing,
			// but the pending state is still cleared below.
			switch (requestCode)
			{
				case RINGTONE_REQUEST_CODE:
					setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST_CODE:
					setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST_CODE:
					setSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A grant uses pendingTrackIndex, which was stored before the request. An empty
		// grantResults array, as with an interrupted request, counts as a denial.
		switch(requestCode)
		{
			case RINGTONE_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending state is cleared after every result, including codes handed to super, so a
		// stale row index can never be reused.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * From API 23 on, WRITE_SETTINGS can only be granted by the user in system settings. OK opens
	 * that screen, and the return is handled in onActivityResult under request code 50.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The "package:" URI points the settings screen at this app's own
								// entry.
								intent.setData(Uri.parse("package:com.pelvario.chandranandini.serialindia"));
								startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE);

								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case Audio259666.ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE:
				// On return from the settings screen the permission is checked again. If it is now
				// granted and a request is pending, the flow continues with the storage step, so
				// the order is write settings, then storage, then setSound. If it is still denied,
				// the request is dropped.
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						requestSoundPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean startPlaybackPending;

	/**
	 * Saves dialog and screen state. The keys must match the reads in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is open. Otherwise no
		// offset is saved and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Set true when the activity retains state for a configuration change and reset in onPause.
	 */
	private boolean configChanging;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		boolean wasShowingTrackInfo = false;
		setToolbarTitle(R.string.Audio259666_activity_title);

		// Inflates the music controls into the stub. NO_ID makes the inflated view keep the id set
		// in its own layout rather than take a new one.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton skipPrevButton = (ImageButton)findViewById(R.id.prev);
		if (skipPrevButton != null)
		{
			skipPrevButton.setOnClickListener(this);
		}

		ImageButton skipNextButton = (ImageButton)findViewById(R.id.next);
		if (skipNextButton != null)
		{
			skipNextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// This view is used without a null check, so the layout from setContentView must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppNames.getAppNameId(this);
		}

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch still in progress counts as the info dialog showing, which changes the
			// maximum age passed to loadPlaylist below.
			wasShowingTrackInfo = gettingTrackInfo != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is applied at once, so the title area is not empty until the next
			// service broadcast.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Any auto-start request is cleared on each creation.
		startPlaybackPending = false;

		// When the manager is idle, the source is chosen here. An expandable playlist is loaded
		// from the saved JSON with a maximum age of 86400000 ms, which is 24 hours, or 0 when the
		// info dialog was up. Any other playlist is built right away from the four resource arrays
		// with the stored modes and shown.
		if (!Audio259666_PlaylistManager.isLoading(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio259666_track_types, R.array.Audio259666_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio259666/playlist_740889_633959_259666";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio259666_track_files, R.array.Audio259666_track_titles, R.array.Audio259666_track_descriptions, R.array.Audio259666_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = currentShuffleMode();
				tracks.repeatMode = currentRepeatMode();
				tracks.activityClassName = getClass().getName();
				playlist = tracks.build();

				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// When the manager is already busy, as after recreation during a load, the flags
				// are worked out again only on a fresh start, since the bundle restored them
				// otherwise. A running expansion shows the spinner.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio259666_track_types, R.array.Audio259666_track_files);
			}

			if (Audio259666_PlaylistManager.isExpanding(this))
			{
				startRefresh();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdBanner.load(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (disp != null)
		{
			// lastRotation is read from the default display. The WindowManager is assumed to be
			// present.
			lastRotation = disp.getRotation();
		}

		// -1 tells applyColors to take the colour from the toolbar theme.
		applyColors(-1);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.hasTheme(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * One listener serves both buttons, and its which argument tells them apart. Back or a tap
	 * outside the dialog goes to cancelListener, so every exit path can clear the pending state.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		final Dialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is on, the share item always shows as an action with its icon. Otherwise it
		// is removed from the menu.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The refresh item is kept so startRefresh and stopRefresh can swap its action view. A
			// spinner asked for before the menu existed is started now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefresh();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// This ends with the base class's three-argument overload, which completes the menu setup.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private MenuItem refreshItem;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			Menu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null)
			{
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				MenuItem selectedMode = shuffleModeMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedMode != null)
				{
					selectedMode.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			Menu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null)
			{
				int selectedId;
				// Each repeat mode checks its matching entry. Anything unexpected falls back to
				// "off".
				switch (currentRepeatMode())
				{
					case OFF:
						selectedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;
					default:
						selectedId = R.id.repeat_mode_off;
						break;
				}

				MenuItem selectedMode = repeatModeMenu.findItem(selectedId);
				if (selectedMode != null)
				{
					selectedMode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt, so refreshList can
				// return to the same row.
				saveListState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// The shuffle entries leave handled false, so the base class also receives the
				// item.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// The repeat entries act only when a playlist exists. Otherwise they pass on to
				// the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.share:
				String nowPlaying = "";
				// The share text prefers the service's current track: the listening_to string with
				// its title, plus the URI when the item lets its URL be shown. Failing that, the
				// playlist's current row is used, and failing that, the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem extra = audioService.getCurrentItem();
					if (extra != null && extra.isUrlVisible())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += extra.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					// Stopping is sent as a start command with the service's stop action rather
					// than a direct call.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		// Items not handled above go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Polls the service about every 1000 ms. It posts itself again only while the service
			// is playing, so a pause or stop ends the loop. A position of -1 sets the progress to
			// -1 and shows 0:00.
			if (Audio259666.this.audioService != null)
			{
				if (Audio259666.this.seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						Audio259666.this.seekBar.setProgress(seekPosition);
						Audio259666.this.setCurrentTime(TimeFormat.format(seekPosition));
					}
					else
					{
						Audio259666.this.seekBar.setProgress(seekPosition);
						Audio259666.this.setCurrentTime("0:00");
					}
					if (Audio259666.this.audioService.isPlaying())
					{
						// It is posted on the seek bar, so it runs on the UI thread and stops
						// rescheduling once onStop has cleared the seek bar.
						Audio259666.this.seekBar.postDelayed(Audio259666.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void refreshList()
	{
		if (recyclerView != null)
		{
			// The adapter is created once, with this activity as its click and context menu
			// listener. Later calls only swap in the current playlist.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio259666));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				// Scrolls back to the first fully visible row stored by saveListState. The default
				// is the top.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (startPlaybackPending && playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// isNewPlaylist holds the isSamePlaylist result. So a stopped service always
				// starts row 0, while a paused one starts row 0 only when it holds a different
				// playlist. The flag is cleared either way.
				boolean isNewPlaylist = playlist.isSamePlaylist(audioPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isNewPlaylist))
				{
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
	}

	private Playlist.RepeatMode currentRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// The stored name, defaulting to OFF, is turned back into the enum. valueOf throws on an
		// unknown stored name. The playlist, the service and then OFF are consulted only when no
		// preferences object is returned.
		SharedPreferences preferences = getSharedPreferences(SAVED_STATE_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// Works like currentRepeatMode, with SEQUENTIAL as the stored default.
		SharedPreferences preferences = getSharedPreferences(SAVED_STATE_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void expandPlaylist()
	{
		// Builds an empty playlist that carries the id and the stored modes, and registers it as
		// the manager's current playlist before the intent is sent. The manager then expands the
		// four resource arrays and saves the result to the JSON file. Completion comes back as
		// PLAYLIST_EXPANDED or ERROR.
		Intent playlistIntent = new Intent("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio259666_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio259666/playlist_740889_633959_259666";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.activityClassName = getClass().getName();

		Audio259666_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259666_track_files);
		playlistIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259666_track_titles);
		playlistIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259666_track_descriptions);
		playlistIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259666_track_types);
		playlistIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259666_playlist.json");
		playlistIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		// The spinner starts now and is stopped by either of those broadcasts.
		startRefresh();
	}

	private void loadPlaylist(long timeOffset)
	{
		// Asks the manager to read the saved JSON. The offset is passed as the maximum age in
		// milliseconds. The answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
		// leads to expandPlaylist.
		Intent playlistIntent = new Intent("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.action.LOAD", null, this, Audio259666_PlaylistManager.class);
		playlistIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259666_playlist.json");
		playlistIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS", timeOffset);
		startService(playlistIntent);
	}

	// Toggles the current time display while playback is paused
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick applies blinkVisible and then flips it, so the label alternates between
			// visible and invisible. The tick rate belongs to Blinker.
			if (Audio259666.this.currentTimeView != null)
			{
				if (Audio259666.this.blinkVisible)
				{
					Audio259666.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					Audio259666.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio259666.this.blinkVisible = !Audio259666.this.blinkVisible;
			}
		}
	});
	private TextView currentTimeView;

	private void setCurrentTime(String text)
	{
		// The view is looked up lazily and cached. Unlike titleView and seekBar, it is not cleared
		// in onStop.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private TextView totalTimeView;
	private boolean blinkVisible = false;

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private String statusText;

	private void setTrackTitle(String text)
	{
		// The text is stored even when the view is missing, so it survives recreation through the
		// bundle and the receivers can compare against it.
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void updatePlayerControls()
	{
		// The seek bar is always looked up again, because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The seek bar is enabled only when the service is playing this screen's playlist. For
			// other playlists it is disabled and left untouched.
			if (this.audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title is written only when titleView is null, which happens
					// after playTrack or onStop reset it, so a title set by a broadcast is not
					// overwritten.
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// seekPosition is reused for the duration. -1 means unknown and shows 0:00.
					seekPosition = audioService.getDuration();
					if (seekPosition != -1)
					{
						setTotalTime(TimeFormat.format(seekPosition));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						// The progress polling restarts here whenever the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is installed again on each call. Only user drags seek the service,
				// and only while this playlist is the one playing. The label follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && Audio259666.this.audioService != null)
						{
							if (Audio259666.this.isPlayingPlaylist())
							{
								Audio259666.this.audioService.seekTo(progress);
							}
							Audio259666.this.setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// The local playlist moves to the row even if nothing ends up playing below.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter == null ? null : (AudioItem)adapter.getItem(trackIndex);
		// Nothing plays unless the adapter has an item at that row and the service is connected.
		// The service gets this playlist with auto-play off and is then told to play the given
		// index.
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing titleView makes the next updatePlayerControls write the service's title.
			titleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				// When not yet bound, the same play intent is used to bind, and onServiceConnected
				// then refreshes the controls.
				Audio259666.this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerControls();
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's -1 for "no position", are ignored.
		if (position >= 0)
		{
			playTrack(position);

			eventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (this.audioService != null)
				{
					// Play gives the service this playlist and the playlist's current index, or 0
					// when there is none.
					this.audioService.setPlaylist(playlist);
					this.audioService.startIndex = 0;

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
					intent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
					startService(intent);

					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (this.audioService != null)
				{
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					// Previous and next go to the service only while it plays this playlist.
					// Otherwise they just move the selection in the local playlist and repaint the
					// rows, without playing anything.
					startService(new Intent(this.audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(this.audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.advance(Playlist.AdvanceTrigger.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new
				// state.
				boolean on = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, getString(on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the service is connected, a local playlist exists and the service's
		// playlist is the same one by isSamePlaylist.
		return this.audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private ImageButton playButton;

	private void updatePlayPauseButtons(boolean playing)
	{
		// A playing state counts only for this screen's playlist. Exactly one of play and pause
		// ends up visible.
		playing = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private ImageButton pauseButton;
	private SeekBar seekBar;

	private void startRefresh()
	{
		// If the refresh item exists, its action view becomes a spinner. If not, the request is
		// remembered so onCreateOptionsMenu can start it once the menu is built.
		if (this.refreshItem != null)
		{
			MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefresh()
	{
		if (this.refreshItem != null)
		{
			MenuItemCompat.setActionView(this.refreshItem, null);
		}

		// This also drops any remembered request, so a later menu rebuild does not show a spinner.
		startProgressWhenReady = false;
	}

	// Brings the cache states of the playlist items in line with the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before the task runs, because doInBackground reads everything through it.
		 */
		Audio259666 owner;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean cacheList = (Boolean)result;
			// Rows are repainted only when the background pass changed some cache state and the
			// task was not cancelled.
			if (!isCancelled() && cacheList && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// For every track the cache knows: a cached flag is cleared when caching is off, the
			// URI is empty or the file is missing. A queued item starts downloading when
			// auto-download is on and it is cacheable and not live. A PLAYING or STREAMING state
			// on anything but the current track is reset to STOPPED.
			boolean listChanged = false;

			if (owner.playlist != null && owner.cacheService != null)
			{
				boolean useExternalStorage = CacheSettings.isCachingEnabled();
				boolean downloadOfflineCurrentPlaylist = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null)
				{
					boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When another playlist is playing, an empty item is compared against, so no
					// row counts as current.
					AudioItem current = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = owner.playlist.size();
					// The loop stops early once the task is cancelled, as onStop does.
					for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); ++trackIndex)
					{
						AudioItem item = owner.playlist.getItem(trackIndex);
						if (item != null)
						{
							String itemUri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (owner.cacheService.isKnown(itemUri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(itemUri);
								if (cacheItem.cached)
								{
									if (!useExternalStorage || owner.cacheService == null || itemUri == null ||
											itemUri.length() <= 0 || !new File(owner.cacheService.getFilePath(itemUri)).exists())
									{
										owner.cacheService.setDownloaded(itemUri, false);
										listChanged = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								if (downloadOfflineCurrentPlaylist && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLive())
									{
										owner.cacheService.download(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent))
								{
									owner.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}

							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. This applies even to tracks the
							// cache did not know before.
							if (playingThisPlaylist && isCurrent)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
										listChanged = true;
									}
									else
									{
										owner.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
										listChanged = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the file-existence check runs.
					int itemCount = owner.playlist.size();
					for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); ++trackIndex)
					{
						AudioItem item = owner.playlist.getItem(trackIndex);
						if (item != null)
						{
							String itemUri = item.uri;
							if (owner.cacheService.isKnown(itemUri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(itemUri);
								if (cacheItem.cached)
								{
									if (!useExternalStorage || owner.cacheService == null || itemUri == null ||
											itemUri.length() <= 0 || !new File(owner.cacheService.getFilePath(itemUri)).exists())
									{
										owner.cacheService.setDownloaded(itemUri, false);
										listChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (owner.playlist != null)
				{
					AudioCacheService service = owner.cacheService;
				}
			}

			// The flag is boxed for onPostExecute, which decides from it whether to repaint.
			return new Boolean(listChanged);
		}
	}

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio259666_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static String eventName()
	{
		// The result is always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String status)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The local playlist is shuffled whenever SHUFFLE is chosen.
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist;

		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		else
		{
			audioPlaylist = null;
		}

		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
			// The service's playlist is shuffled only when its order differs from the local one,
			// or when there is no local playlist. When both have the same order, as with one
			// shared instance after onServiceConnected, it is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true))
			{
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getSharedPreferences(SAVED_STATE_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				// commit writes the mode synchronously, so currentShuffleMode reads the new value
				// straight away.
				editor.commit();
			}
		}

		// The menu paths pass null, so they show no toast. Only the indicator tap shows one.
		if (status != null && status.length() > 0)
		{
			showToast(status);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String status)
	{
		// The mode goes to the service, the local playlist, the indicator and the preferences, in
		// that order. A status toast follows when there is text for it.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences(SAVED_STATE_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (status != null && status.length() > 0)
		{
			showToast(status);
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id encodes the action and the item id encodes the row. onContextItemSelected
		// reads both back. Invalid rows get no menu at all.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that report a phone.
			if (ringtoneEnabled && hasCellularPhone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		// The item id is the row position. -1 goes straight to the base class.
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					if (ringtoneEnabled)
					{
						// Sound entries go through the write-settings step first when it is
						// missing, and otherwise straight to the storage-permission step.
						if (canWriteSettings())
						{
							requestSoundPermission(RINGTONE_REQUEST_CODE, position);
						}
						else
						{
							requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(NOTIFICATION_REQUEST_CODE, position);
						}
						else
						{
							requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(ALARM_REQUEST_CODE, position);
						}
						else
						{
							requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
						}
					}
					break;
				case 4:
					if (shareEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								// The share text comes from formatNowPlaying, with the app name
								// used when the row has neither a title nor a URI.
								String nowPlaying = formatNowPlaying(audioItem);
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.source.isLive();
							// The item is stored before the progress dialog is shown, because
							// onPrepareDialog starts the loader from gettingTrackInfo.
							gettingTrackInfo = audioItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;
				case 11:
					// Group 11 downloads a cacheable, non-live track with auto-play. It goes
					// through the connected cache service, or as an intent to AudioCacheService
					// when there is none.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable())
						{
							if (!audioItem.source.isLive())
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true);
								}
								else
								{
									Intent intent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", true);
									startService(intent);
								}

								eventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					// Group 12 does the same as group 11, but without auto-play.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable())
						{
							if (!audioItem.source.isLive())
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, false);
								}
								else
								{
									Intent intent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13:
					// Group 13 cancels a download. It needs a connected cache service.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					playTrack(position);

					eventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(position);

					eventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause acts only when the row is the current track of the playlist the
					// service is playing.
					if (this.audioService != null && playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
						{
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
						}
					}
					break;
				case 17:
					// Stop has the same rule as pause.
					if (this.audioService != null && playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
						{
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						}
					}
					break;
				case 18:
					if (this.audioService != null && playlist != null)
					{
						boolean changed;
						// Rewind: the current playing row is sought to 0 in the service, and its
						// saved progress is reset when a cache service exists. Any other row only
						// has its saved progress reset. Rows are repainted only when something
						// changed.
						if (playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(position), 0);
								changed = true;
							}
							else
							{
								changed = false;
							}
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								// Group 19 deletes a cached copy, directly when the cache service
								// is connected and by intent otherwise.
								cacheService.deleteAudio(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return the base class's result directly.
					return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll position is saved on every pause, so refreshList can come back to it.
		saveListState();

		configChanging = false;
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, and then the top is stored. The playlist's player
			// state and current index are written along with it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private int lastRotation = -1;

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For manager-built playlists, the screen syncs again on return. A last status of EXPANDED
		// expands again. SAVED reloads with a 24-hour (86400000 ms) maximum age.
		if (playlistExpandable)
		{
			AdBanner.refresh();
			PlaylistStatus status = Audio259666_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private boolean shareMenuEnabled = true;
	private boolean shareEnabled = true;
	private boolean alarmEnabled = true;
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is refreshed from the preferences each time the screen becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags are checked, so a bind still in progress is not started twice.
		if (!serviceBound && !serviceBinding)
		{
			this.serviceBinding = true;
			Intent intent = new Intent("com.pelvario.chandranandini.serialindia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and sets
		// the field back to null, which keeps each registration paired with one removal.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelvario.chandranandini.serialindia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the service connects, so it usually disables the seek bar until
		// onServiceConnected enables it.
		updatePlayerControls();
	}

	private void applyColors(int color)
	{
		// For -1, activeColor comes from the toolbar theme's primary colour when the attribute
		// exists. Otherwise the previous value is kept. inactiveColor is then worked out from the
		// theme and activeColor.
		if (color == -1)
		{
			final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, theme));
			}
		}
		else
		{
			this.activeColor = color;
		}

		this.inactiveColor = this.activeColor;

		final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, theme), this.activeColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.activeColor);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(this.activeColor);
		}

		ImageView skipPrev = (ImageView)findViewById(R.id.prev);
		if (skipPrev != null)
		{
			skipPrev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView skipNext = (ImageView)findViewById(R.id.next);
		if (skipNext != null)
		{
			skipNext.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			// The shuffle and repeat icons start inactive. updateShuffleIndicator and
			// updateRepeatIndicator switch them to the active colour when a mode is on.
			shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(this.activeColor);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Both the ringtone-set broadcast and the error broadcast are received, and neither
			// leads to any action.
			if ("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.pelvario.chandranandini.serialindia.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Hands the playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. A service with no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// This runs when the service's playlist object differs from the one shown here. A
				// playlist with a different identity makes the method return without touching the
				// service at all.
				if (!servicePlaylist.sameAs(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's current index is used while it still points at the service's
					// current item. Otherwise the item is searched for in the new playlist, first
					// as an item and then by URI.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// Only a valid index is applied, so a track that is missing from the new list
					// leaves its current index unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new playlist takes the service's state, so the rows show playing or paused
				// correctly.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// updateService is set false when there is no service, or when the service holds a
			// different playlist. That guard also keeps the direct audioService calls below from
			// running without a service.
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (Audio259666.this.audioService == null || Audio259666.this.audioService.getPlaylist() != null && !Audio259666.this.audioService.getPlaylist().isSamePlaylist(Audio259666.this.playlist))
				{
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Audio259666.this.currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio259666.this.currentShuffleMode();
				// The loaded playlist replaces the local one, takes the stored modes, is synced
				// with the service, listed and saved again through the manager.
				Playlist loadedPlaylist = Audio259666_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					Audio259666.this.playlist = loadedPlaylist;
					Audio259666.this.playlist.repeatMode = repeatMode;
					Audio259666.this.playlist.shuffleMode = shuffleMode;
					Audio259666.this.syncServicePlaylist(Audio259666.this.playlist);
					Audio259666.this.refreshList();
					Audio259666.this.updateShuffleIndicator(Audio259666.this.currentShuffleMode());
					Audio259666.this.updateRepeatIndicator(Audio259666.this.currentRepeatMode());
					Audio259666.this.saveCurrentPlaylist();
					if (updateService)
					{
						Audio259666.this.audioService.setPlaylist(Audio259666.this.playlist);
						Audio259666.this.audioService.startIndex = 0;
					}

					Audio259666.this.updatePlayerControls();

					// If the service is paused on this playlist, the current-time label starts
					// blinking.
					if (Audio259666.this.audioService != null && Audio259666.this.isPlayingPlaylist() && Audio259666.this.audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (Audio259666.this.blinker != null)
						{
							Audio259666.this.blinker.start();
						}
					}
				}
			}
			else if ("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded, so it is built from the resources, and expandPlaylist
				// starts the spinner.
				Audio259666.this.expandPlaylist();
			}
			else if ("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (Audio259666.this.audioService == null || Audio259666.this.audioService.getPlaylist() != null && !Audio259666.this.audioService.getPlaylist().isSamePlaylist(Audio259666.this.playlist))
				{
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Audio259666.this.currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio259666.this.currentShuffleMode();
				// Works like the loaded case, but without saving, because expandPlaylist already
				// asked the manager to save after expanding. The spinner stops even when no
				// playlist came back.
				Playlist expandedPlaylist = Audio259666_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					Audio259666.this.playlist = expandedPlaylist;
					Audio259666.this.playlist.repeatMode = repeatMode;
					Audio259666.this.playlist.shuffleMode = shuffleMode;
					Audio259666.this.syncServicePlaylist(Audio259666.this.playlist);
					Audio259666.this.refreshList();
					Audio259666.this.updateShuffleIndicator(Audio259666.this.currentShuffleMode());
					Audio259666.this.updateRepeatIndicator(Audio259666.this.currentRepeatMode());
					if (updateService)
					{
						Audio259666.this.audioService.setPlaylist(Audio259666.this.playlist);
						Audio259666.this.audioService.startIndex = 0;
					}
				}

				Audio259666.this.stopRefresh();
			}
			else if ("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusExtra = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS");
				if (statusExtra != null)
				{
					// The status extra is an enum name, and valueOf throws on an unknown one. Only
					// ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status)
					{
						case ERROR_EXPANDING:
							Audio259666.this.stopRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved on each stop unless the manager is already saving.
		if (playlistExpandable && !Audio259666_PlaylistManager.isSaving(this))
		{
			saveCurrentPlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (this.serviceBound || this.serviceBinding)
		{
			// unbindService runs only when a bind was started, which matches the flags set in
			// onStart and playTrack.
			unbindService(audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		// The blinking stops; it starts again when the service connects on the next start.
		if (this.blinker != null && this.currentTimeView != null)
		{
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing the cached views makes the next start look them up again. This also ends
		// progressUpdater, which stops when seekBar is null.
		titleView = null;
		seekBar = null;
		stopRefresh();
	}

	private void saveCurrentPlaylist()
	{
		// The playlist is registered with the manager and then saved to the same JSON file that
		// loadPlaylist reads.
		Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.action.SAVE", null, this, Audio259666_PlaylistManager.class);
		intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259666_playlist.json");
		Audio259666_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A running track-info loader is cancelled so it does not call back into a destroyed
		// activity.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor)
	{
		// -1 means no swatch colour. Otherwise the controls bar takes the toolbar background.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// applyColors turns a -1 title colour into the theme colour.
		applyColors(titleTextColor);
	}

	private void showToast(String text)
	{
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	private String soundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types used by the request codes are accepted.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void setSound(int trackIndex, int type)
	{
		// Requires mounted external storage. Each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					// Live streams are refused, and so is the ringtone on a device without a
					// phone. Otherwise SetRingtoneService gets the item, the playlist folder and
					// the type, and reports back through SetRingtoneReceiver.
					if (audioItem.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	// Builds the "listening to" text: title with optional details, or the uri when there is no title
	private String formatNowPlaying(AudioItem item)
	{
		String text;
		// A title gets any artist, album and year that are present in brackets. For example, title
		// "Song", artist "A", year "1999" gives "Song (A, 1999)", and the URI is appended when
		// visible. Without a title the URI alone is used. Non-empty text is wrapped in
		// listening_to, and empty text returns "".
		if (item != null)
		{
			text = item.title;
			if (text != null && text.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = text + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasYear)
					{
						details = details + year;
					}
					text = details + ")";
				}

				if (item.isUrlVisible())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
				else
				{
					text = "";
				}
			}
		}
		else
		{
			text = "";
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private void setStreamTrackInfo(AudioItem item, StreamInfo info)
	{
		// StreamInfo.empty() is compared by reference, so only that exact object counts as "no
		// stream info".
		if (info != null && info != StreamInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				// The song title follows the item title after an empty line.
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// The stream block lists online status, current and unique listeners, peak and maximum
			// listeners, and bitrate, one line each.
			trackInfoShoutcast = new StringBuilder()
					.append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Blank artist, album and year hide those sections in onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// The loader state is cleared at once, so a later progress-dialog cancel finds no loader
		// to stop.
		trackInfoLoader = null;
		gettingTrackInfo = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Removing the progress dialog makes the next request create it again.
					Audio259666.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					Audio259666.this.setStreamTrackInfo(item, info);
					// The scroll offset is reset, so a new description starts at the top.
					Audio259666.this.trackInfoScrollY = 0;
					Audio259666.this.showingTrackInfo = true;
					Audio259666.this.showDialog(TRACK_INFO_DIALOG);
					Audio259666.this.isNewHtml(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode showIt)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (showIt)
			{
				// SEQUENTIAL and unknown modes get the plain icon in the inactive colour. SHUFFLE
				// only changes the tint.
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode showIt)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (showIt)
			{
				// ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted in
				// the active colour, OFF in the inactive one.
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// These are the platform's legacy managed dialogs. The info view is kept in a field so
			// onPrepareDialog and onSaveInstanceState can reach it. OK and cancel both mark the
			// dialog as closed.
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								Audio259666.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								Audio259666.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;

					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Cancelling stops the loader, forgets the item and removes the
							// dialog, so the next request builds a new one.
							if (Audio259666.this.trackInfoLoader != null)
							{
								Audio259666.this.trackInfoLoader.cancel(true);
								Audio259666.this.trackInfoLoader = null;
								Audio259666.this.gettingTrackInfo = null;

								Audio259666.this.removeDialog(Audio259666.TRACK_INFO_PROGRESS_DIALOG);
							}
						}
					});
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// Runs on every show. Each section's heading, divider and text are hidden when its
				// value is empty, and the title falls back to the no-title string.
				if (this.showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleTextView.setText(trackInfoTitle);
						}
						else
						{
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistLabel != null)
						{
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistLabel != null)
						{
							artistLabel.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumLabel != null)
						{
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumLabel != null)
						{
							albumLabel.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearLabel != null)
						{
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearLabel != null)
						{
							yearLabel.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastLabel != null)
						{
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastLabel != null)
						{
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionLabel != null)
						{
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted, so it is applied after layout. Otherwise
								// the offset would apply before the content has a height.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionLabel != null)
						{
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				{
					// Starts the fitting loader for the item. Live streams query stream info only
					// when the URI differs from lastHtml, and otherwise show empty info right
					// away. Assets are read through a file descriptor. Anything else goes to
					// ArtworkTask with its URI.
					final AudioItem item = this.gettingTrackInfo;
					if (item != null)
					{
						if (item.source.isLive())
						{
							if (isNewHtml(item.uri))
							{
								gettingTrackInfo = item;
								StreamInfoTask loader = new StreamInfoTask(new Audio259666ItemListener(this, item));
								trackInfoLoader = loader;
								loader.execute(item.uri);
							}
							else
							{
								showTrackInfo(item, StreamInfo.empty());
							}
						}
						else
						{
							gettingTrackInfo = item;
							Audio259666MetadataCallback loaderCallback = new Audio259666MetadataCallback(this, item);

							if (item.isAsset())
							{
								AssetInfoTask loader = new AssetInfoTask(loaderCallback);
								trackInfoLoader = loader;
								try
								{
									String filePath = item.uri;
									String folderName = playlist != null ? playlist.folder : null;
									// Asset paths get the playlist folder in front when one is
									// set. For example, folder "music" and URI "a.mp3" open
									// "music/a.mp3".
									if (folderName != null && !"".equals(folderName))
									{
										filePath = folderName + "/" + filePath;
									}
									loader.execute(getAssets().openFd(filePath));
								}
								catch (IOException e)
								{
									// If the asset cannot be opened, the loader state is cleared
									// and the info dialog is shown through a posted task instead.
									e.printStackTrace();
									trackInfoLoader = null;
									gettingTrackInfo = null;
									if (handler != null)
									{
										handler.post(new Audio259666ShowTrackInfoTask(this, item));
									}
								}
							}
							else
							{
								ArtworkTask loader = new ArtworkTask(loaderCallback);
								trackInfoLoader = loader;
								loader.execute(item.uri);
							}
						}
					}
					else
					{
						if (handler != null)
						{
							// Without an item, an error task is posted.
							handler.post(new Audio259666ErrorTask(this));
						}
					}
				}
				break;
		}
	}

	/**
	 * These are the ids for the managed dialogs created in onCreateDialog.
	 */
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	private static final int TRACK_INFO_DIALOG = 2;

	/**
	 * The permission request codes link requestSoundPermission, onRequestPermissionsResult and the
	 * pending fields. They map to the ringtone, notification and alarm types.
	 */
	private static final int ALARM_REQUEST_CODE = 3;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int RINGTONE_REQUEST_CODE = 1;
	/**
	 * Identifies the return from the write-settings screen in onActivityResult.
	 */
	private static final int ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;
}
