/*
 * Drives a screen that lists an audio playlist and lets the user play, pause, seek and skip
 * through a bound playback service, which does the actual playing. The playlist is either built
 * straight from string-array resources or, when it is expandable, loaded or expanded by a separate
 * playlist manager service that reports back by broadcast. Broadcasts from the playback service
 * keep the seek bar, time labels, title and play/pause buttons in step, but only while the service
 * is playing the same playlist this screen shows. A long press on a row opens a context menu for
 * track info, sharing, and setting a track as ringtone, notification or alarm sound; the sound
 * actions pass through write-settings and storage permission steps before the work goes to a
 * ringtone service. Shuffle and repeat modes are kept in shared preferences and copied into both
 * the local playlist and the service's playlist.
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
 * Receives clicks from its own control buttons and item clicks and long presses from the playlist
 * adapter. Positions the adapter reports are used directly as playlist indexes, and the context
 * menu stores that position as each menu item's id.
 */
public class Audio259663 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Stays -1 until onCreate fills it from AppNames; it is later passed to AppNames.getName to
     * build the fallback share text when no track text is available.
     */
    int themeResId = -1;

    private static boolean firstLaunch = true;

    // Codes for pending permission results
    private static final int PERMISSION_SET_RINGTONE = 1;
    /**
     * These three values are also the context menu group ids for the same actions (1, 2 and 3).
     * They are used as the storage permission request codes, so onRequestPermissionsResult can
     * tell from the code alone which kind of sound to set.
     */
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;

    // Request code for the write settings screen
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    // Dialog IDs
    private static final int DIALOG_AUDIO_TRACK_INFO = 2;
    /**
     * Ids for the activity-managed dialogs passed to showDialog and removeDialog; onCreateDialog
     * builds the dialog for each id and onPrepareDialog fills it or starts the info lookup each
     * time it is shown.
     */
    private static final int DIALOG_AUDIO_TRACK_LOADING = 3;

	// Current playlist
	Playlist playlist;

	// Status text shown in the music controls
    private String statusText;
    /**
     * Cached lookup of the title view. Setting it back to null does two things: the next
     * setTrackTitle finds it again, and updatePlaybackUi takes that null as its cue to reload the
     * title from the service.
     */
    private TextView trackTitleView;

    // Code for pending permission request
    private int pendingRequestCode = -1;

    // Index of pending track item in playlist
    int pendingTrackIndex = -1;

    // Type of player to use at current time
    private PlayerType playerType = PlayerType.STREAM;

    // Status message toast
    private Toast statusToast = null;

    // Color for tinting tracks
    private int activeTintColor = 0xDFFFFFFF;
    /**
     * Both tints start with the same value. applyColors overwrites both once the theme or toolbar
     * swatch is known, and it derives the inactive tint from the active one.
     */
    private int inactiveTintColor = 0xDFFFFFFF;

    // Main audio service
    private AudioService audioService;

    // Connection to service
    private boolean serviceBound = false;

    // True while binding to the service is in progress
    private boolean serviceStarting = false;

    /**
     * Connection to main playback Service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the running service object itself, so from here on the activity
            // queries the service by direct calls and sends commands as intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls before the playlists are reconciled. A paused service makes
            // the current time blink, the same as a Paused state broadcast would.
            updatePlaybackUi();
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // Match current and internal playlists
            if(Audio259663.this.playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();
                // The service's playlist is only considered when it exists and has items.
                // Otherwise the service gets this screen's playlist, so that later play commands
                // have something to act on.
                if( temp != null && temp.size() != 0) {
                    // When both sides hold the same playlist, the screen takes the service's
                    // instance so that its current index and player state are what the list shows.
                    // The adapter is switched to that instance as well.
                    if(Audio259663.this.playlist.isSamePlaylist(temp)) {
                        Audio259663.this.playlist = temp;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                } else {
                    // The service had no usable playlist, so this screen's playlist is handed
                    // over, with start index 0 and autoplay off, so nothing starts playing on
                    // connect.
                    audioService.setPlaylist(Audio259663.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // When pendingAutoPlay is set, playback starts from the first track as soon as the
                // service is reachable, and the flag is cleared so it happens only once.
                if(pendingAutoPlay) {
                    // Start playing first track
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The shuffle and repeat icons are redrawn from the stored preferences after every
            // connection.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService still points at the old object until
            // onDestroy clears it, so null checks on audioService alone do not prove the service
            // is connected.
            serviceBound = false;
        }
    };

    // Audio cache service
    private AudioCacheService cacheService;

    // Cache service connection
    private boolean cacheBound;

    // Pending cache request
    private CacheSession cacheRequest;

    // Connection to cache Service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the player connection: the cache service object is taken
            // directly from the binder.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Restores the cache state stored under a file name specific to this screen, so other
            // audio screens keep separate caches.
            cacheService.loadCache("Audio259663_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect drops any pending cache request, because it cannot be delivered without
            // the service.
            cacheRequest = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles the playback service's broadcasts registered in onStart. Every broadcast is ignored
     * unless the service is playing the same playlist this screen shows, so a different playlist
     * cannot drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED".equals(action)) {
                // Get player state
                String stateExtra = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.STATE");
                intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name string and is mapped back with valueOf. A name
                // that is not a PlayerState constant would throw IllegalArgumentException.
                switch(AudioService.PlayerState.valueOf(stateExtra)) {
                    case Preparing:
                        // Update play controls
                        if (audioService != null) {
                            // Preparing means a new track is loading: show its title, show the
                            // pause button, stop blinking and rewind the seek bar and time label
                            // to zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // On Stopped, the seek bar and time go to zero, the play button is shown
                        // and blinking ends.
                        resetProgress();

                        // Update play controls
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear current title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes the whole control area, which sets the seek bar
                        // maximum, the current position and the one-second progress updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Update play controls
                        updatePlayPauseButtons(false);
                        // Paused leaves the position as it is and makes the current time label
                        // blink.
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Update current item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows, because the row for the current track looks
                // different depending on the player state.
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seekbar in activity
                if (seekBar != null) {
                    // The position extra is the value placed on the seek bar, so it shares units
                    // with the maximum set from getDuration in updatePlaybackUi; if it is missing,
                    // the bar goes to 0.
                    int position = intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingTextExtra = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no-track text. A real title that arrives
                // while the service is stopped is replaced by a blank, unless the screen already
                // shows the no-track text. For example, a stopped player with the title "Song" on
                // screen ends up with an empty title.
                if(nowPlayingTextExtra == null || nowPlayingTextExtra.length() == 0) {
                    nowPlayingTextExtra = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped){
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingTextExtra = "";
                    }
                }
                setTrackTitle(nowPlayingTextExtra);
            } else if ("com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            } else if ("com.pelvario.chandranandini.serialindia.broadcast.ERROR".equals(action)) {
                // Errors reuse the title slot, so the message stays until the next title or state
                // broadcast replaces it.
                String messageExtra = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.ERROR_MESSAGE");
                if(messageExtra != null) {
                    setTrackTitle(messageExtra);
                }
            }
        }
    }

    // Blinker for flashing current time text
    private Blinker progressBlinker = new Blinker(new Runnable() {
        // Each tick flips the current time label. blinkVisible starts false, so the first tick
        // hides the label and the next one shows it again. stopBlinking forces it visible
        // afterwards so it is never left hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Flag for current time visibility
    private boolean blinkVisible = false;

    // Handler for posting to the UI thread
    private final Handler uiHandler = new Handler();

    // Seek bar and related views
    private SeekBar seekBar;
    /**
     * Both time labels are looked up lazily by setTotalTimeText and setCurrentTimeText.
     * currentTimeView is also the view that the blinker and stopBlinking act on, so the blinker
     * does nothing until a time has been set once.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Playback control buttons
    private ImageButton playButton;
    /**
     * Only one of play and pause is visible at a time, as chosen in updatePlayPauseButtons.
     */
    private ImageButton pauseButton;

    // Song list
    protected RecyclerView recyclerView;

    // Song list layout manager
    protected LinearLayoutManager layoutManager;

    // Refresh menu item
    private MenuItem refreshMenuItem;

    // Background color of the music controls
    private int toolbarColor;
    
    // Async task for syncing cache item states
    private CacheSyncTask cacheSyncTask;

    // Flag for immediate start of progress indicator
    private boolean startProgressWhenReady;

    // True if we need to refresh intent option
    private boolean needRefreshAction;

    // True when current playlist is expandable
    private boolean playlistExpandable;

    // Flag for starting the first track once the service is connected
    private boolean pendingAutoPlay;

    /**
     * One static helper is shared by every instance. isParentReachable asks it whether this
     * activity is using the material theme.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    // Context menu ringtone enabled
    private boolean ringtoneMenuEnabled = true;

    // Context menu notification sound enabled
    private boolean notificationMenuEnabled = true;

    // Context menu alarm sound enabled
    private boolean alarmMenuEnabled = true;

    // Context menu share entry enabled
    private boolean shareMenuEnabled = true;

    // Share action enabled
	private boolean shareActionEnabled = true;

	// Returns parent activity name for this activity from string array resource
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities for up navigation come from a string-array resource, not from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
    	// Up navigation is offered only when the activity has the material theme.
    	return themeHelper.hasTheme(this, "material");
    }    

    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio259663_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    // Return event name for analytics
    private static String getEventName() {
    	// Lower-cases the type name and adds a suffix, so the result is "audio_event".
    	return ("Audio").toLowerCase() + "_event";
    }

    // Returns true if app uses a toolbar
    @Override
    protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order in onCreate: controls are wired first, then the list, then saved state is
        // restored, then the playlist is loaded, built or left to a running manager job, and
        // finally the ads, rotation and tints are set up.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio259663_activity_title);

        // Find media control buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            // The music controls are inflated from a stub. With NO_ID as the inflated id, the
            // inflated root keeps whatever id its own layout gives it rather than taking the
            // stub's.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();

            if(inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if no earlier call has cached them. updatePlayPauseButtons
        // uses the same fields, so both paths share one reference.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Each transport button is optional in the layout; a missing one is skipped instead of
        // failing.
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if(prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if(next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Initialize recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's items
        // change.
        recyclerView.setHasFixedSize(true);

        // Layout manager for recycler view
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource id is fetched only once per instance.
        if (themeResId == -1) {
            // Get theme resource ID
            themeResId = AppNames.getAppNameId(this);
        }

        // Restore instance state
        boolean showingError;
        // Restores the track info dialog fields, the title and the menu flags. The bundle keys
        // must match those written in onSaveInstanceState exactly.
        if(savedInstanceState != null) {
        	// Restore track info flags
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info lookup was in progress when the activity was
            // destroyed, so it is treated like an open dialog.
            showingError = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects and sends fresh
            // text.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore progress and refresh animation actions
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // The refresh and expandable flags come from the bundle on recreation, so the menu
            // looks the same before the playlist manager answers again.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
            showingError = false;
		}

        // Start loading or expanding current playlist
        pendingAutoPlay = false;
        // If the playlist manager is already loading or expanding, the screen waits for its
        // broadcast rather than starting a second job.
        if(!Audio259663_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio259663_track_types, R.array.Audio259663_track_files);
            // For an expandable playlist, a fresh start asks for a cached copy up to one day old
            // (86400000 ms is 24 × 60 × 60 × 1000). When a dialog or info lookup is being
            // restored, the maximum age passed is 0.
            if(playlistExpandable) {
                // Playlist is expandable
                needRefreshAction = true;
                // Use one-day maximum age unless a dialog is being restored
                loadPlaylist(!showingTrackInfo && !showingError ? 86400000L : 0L);
            } else {
                // Build simple playlist from resources and refresh
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id is used by expandPlaylist, so a playlist built here and one built
                // there carry the same identity.
                builder.playlistId = "Audio259663/playlist_740889_633959_259663";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        		R.array.Audio259663_track_files, 
                        		R.array.Audio259663_track_titles, 
                        		R.array.Audio259663_track_descriptions, 
                        		R.array.Audio259663_track_types);
                // The resource playlist starts with the shuffle and repeat modes stored in
                // preferences, so a restart keeps the user's choice.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                // A resource-built playlist is shown at once, because no manager broadcast will
                // arrive for it.
                playlist = resourceBuilder.build();

                // Refresh playlist view
                refreshPlaylistView();
            }
        } else {
            // Playlist is expanding or loading
            if(savedInstanceState == null) {
                // On a fresh start, both flags are computed from resources. After recreation the
                // bundle has already restored them.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio259663_track_types, R.array.Audio259663_track_files);
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Audio259663_PlaylistManager.isExpanding(this)) {
                // Spin progress wheel while expanding
                startRefreshAnimation();
            }
        }

        // Set volume control stream to music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the ad banner to linear layout
        AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Check current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stores the current rotation in lastRotation.
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // Initial application of track tint to -1 will get tint from theme
        applyColors(-1);
    }

    // Schedule playlist for loading
    private void loadPlaylist(long cacheTime) {
        // Sends the playlist manager a LOAD request for this screen's JSON file. Its answer
        // arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
        // triggers an expansion.
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.action.LOAD", null, this, Audio259663_PlaylistManager.class);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259663_playlist.json");
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);
        startService(intent);
    }

    // Track info dialog state
    int trackInfoScrollY;
    /**
     * Text fields shown in the track info dialog. setTrackInfo fills them, onPrepareDialog reads
     * them, and they are saved in and restored from the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while an info lookup is running. It is saved in the bundle so a recreated loading
     * dialog can restart the lookup for the same item.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so that cancelling the loading dialog or destroying the
     * activity can stop it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared with a track's URI by isNewBadHtml to decide whether a live stream gets a stream
     * info lookup. Marked volatile because it is read and written across threads.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open. Both of the dialog's close paths clear it, so a dialog
     * that was closed is not restored.
     */
    boolean showingTrackInfo;
    /**
     * The custom view of the info dialog, created in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;

    // Fills the track info fields from an item and its stream info
    private void setTrackInfo(AudioItem audioItem, StreamInfo info) {
        // Stream statistics are used only when real info arrived. The comparison is by identity
        // with the shared empty instance, so an empty result means plain track info with no
        // statistics section.
        if(info != null && info != StreamInfo.empty()) {
            // Construct text for Shoutcast fields
            String newLine = System.getProperty("line.separator");
            // A known song title is added under the stream title after a blank line, for example
            // "My Station", two line separators, then "Some Song".
            if(info.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newLine + newLine + info.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            StringBuilder shoutcastBuilder = new StringBuilder();
            // Builds the statistics block one line each: online or offline, current and unique
            // listeners, peak listeners, maximum listeners, and the bitrate with no trailing
            // separator.
            shoutcastBuilder.append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newLine);
            shoutcastBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newLine);
            shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newLine);
            shoutcastBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newLine);
            shoutcastBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
            trackInfoShoutcast = shoutcastBuilder.toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Copy audio properties
        trackInfoArtist = "";
        // Artist, album and year are always emptied here, so onPrepareDialog hides those three
        // sections for every track shown through this path.
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /*
     * Shows the track info dialog once the info has been loaded.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        // Clear pending track item since it is done loading
        trackInfoTask = null;
        // Clearing the task and pending item first means a rotation after this point will not
        // start the lookup again.
        pendingTrackItem = null;

        if(uiHandler != null) {
            // The dialog work is posted to uiHandler, so it runs on the main thread whichever
            // thread calls showTrackInfo.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss loading dialog if it is showing
                    removeDialog(DIALOG_AUDIO_TRACK_LOADING);
                    // The loading dialog is removed before the fields change, so only the info
                    // dialog is shown.
                    setTrackInfo(audioItem, info);
                    // A new info dialog always opens scrolled to the top. Only a restored dialog
                    // uses a saved scroll position.
                    trackInfoScrollY = 0;

                    // Set showing info flag and show the dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Determines whether an HTML string is new.
     */
    private boolean isNewBadHtml(String html) {
        // Null gives false. Otherwise any string that differs from lastBadHtml counts as new, so
        // while lastBadHtml is null every live stream URI counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    // Shows a dialog with the same listener for both buttons
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, so the listener must switch on the button id. A
        // back-press cancel goes to the separate cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per dialog id. Anything that must change each time a dialog is shown belongs
        // in onPrepareDialog.
        Dialog dialog;
		switch(id) {
    	case DIALOG_AUDIO_TRACK_INFO:
        	// Get view for custom dialog
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
            // reach its text views and scroller.
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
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
			
		case DIALOG_AUDIO_TRACK_LOADING:
			// An indeterminate spinner. Cancelling it stops the running lookup and clears the
			// pending item, so a later prepare will not restart the same lookup.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_AUDIO_TRACK_LOADING);
					}
				}
            });
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
 	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// Managed dialogs pass through here on every show, including re-shows after the activity
    	// is recreated. That is why the loading case restarts its lookup from pendingTrackItem.
    	super.onPrepareDialog(id, dialog);
    	
		if (id == DIALOG_AUDIO_TRACK_INFO) {
			// Fields are filled only while the info flag is set and the view exists; otherwise the
			// dialog keeps its previous content.
			if (showingTrackInfo && trackInfoView != null) {
				// Set title
				TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					// A blank or missing title shows a placeholder string so the heading is never
					// empty.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						t.setText(trackInfoTitle);
					} else {
						t.setText(getString(R.string.track_has_no_title));
					}
				}

				// Set artist (if we have one)
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section has a heading, a divider line and a text view, and all three are
				// shown or hidden together depending on whether the text is non-empty. The album,
				// year, statistics and description sections below repeat this pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				// Set album (if we have one)
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				t = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				// Set year (if have one)
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				t = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				// Set Shoutcast info (if we have any)
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				// The statistics section appears only for live streams that returned info, because
				// setTrackInfo leaves this text empty in every other case.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				// Set description (if have one)
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				t = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);

						// Scroll to its last scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The scroll is posted so it runs after the text has been laid out;
							// scrolling earlier would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									// Wait until the text view is rendered
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_AUDIO_TRACK_LOADING) {
            // Starts a lookup for the item queued by the context menu or restored from the bundle.
            // The lookup depends on the kind of source.
            AudioItem pendingItem = pendingTrackItem;
			if(pendingItem != null) {
				// Live sources get a stream info query when the URI counts as new. Otherwise the
				// dialog opens at once with the empty info, which shows only the title and
				// description.
				if(pendingItem.source.isLive()) {
					if(isNewBadHtml(pendingItem.uri)) {
                        pendingTrackItem = pendingItem;
                        StreamInfoCallback streamCallback = new StreamInfoCallback(this, pendingItem);
						StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
						trackInfoTask = streamTask;
						streamTask.execute(pendingItem.uri);
					} else {
						showTrackInfo(pendingItem, StreamInfo.empty());
					}
				} else {
                    pendingTrackItem = pendingItem;
                    TrackInfoCallback cb = new TrackInfoCallback(this, pendingItem);
					// Bundled assets are read through an asset file descriptor, while other
					// sources go through the artwork task using the URI.
					if (pendingItem.isAsset()){
						AssetInfoTask info = new AssetInfoTask(cb);
						trackInfoTask = info;
						try {
                            String url = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder plus the URI. For example,
                            // folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
                            // folder leaves just "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							info.execute(getAssets().openFd(assetPath));
						} catch (IOException ie) {
							// If the asset cannot be opened, the lookup state is cleared and an
							// error runnable is posted, so the pending loading dialog is not left
							// waiting for a task that never started.
							ie.printStackTrace();
							trackInfoTask = null;
                            pendingTrackItem = null;
                            if(uiHandler != null) {
                                uiHandler.post(new AssetErrorRunnable(this, pendingItem));
                            }
						}
					} else {
						// Non-asset, non-live items are looked up by URI, and both paths report
						// through the same TrackInfoCallback.
						ArtworkTask info = new ArtworkTask(cb);
						trackInfoTask = info;
						info.execute(pendingItem.uri);
					}
				}
			} else {
				// A loading dialog with no pending item is handled by posting a runnable, so it is
				// not left spinning with nothing to wait for.
				if(uiHandler != null) {
					uiHandler.post(new NoPendingItemRunnable(this));
				}
			}
		}
   }
	
    // Set status toast
    private void showToast(String message) {
        // One Toast is reused, so fast repeated messages replace each other instead of queueing.
        // Null or empty messages are ignored.
        if(message != null && message.length() > 0) {
            if(statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Answer whether the app can write settings.
     *
     * @return true if app has permission, otherwise false
     */
    private boolean canWriteSettings() {
        // From Android 6.0 (API 23) the app needs a special grant to write system settings. On
        // older versions the manifest permission is enough, so this returns true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Answer whether device has telephony that supports ringtones.
     * @return true if so, otherwise false
     */
    private boolean hasTelephony() {
        // If the telephony service is unavailable the device is assumed to have a phone. Only
        // PHONE_TYPE_NONE, as on Wi-Fi-only tablets, returns false.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Shows the refresh progress if the menu item exists, otherwise remembers to do so later
    private void startRefreshAnimation() {
        // The refresh menu item may not exist yet, because onCreate runs before
        // onCreateOptionsMenu. In that case the request is stored in startProgressWhenReady, which
        // onCreateOptionsMenu acts on later and which is also saved across recreation.
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view brings back the plain refresh icon. The flag is also cleared so a
     * menu created later will not start the spinner.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share and refresh items are always inflated and then removed when their feature is
        // off. refreshMenuItem therefore stays null unless refresh is shown.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share!= null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts here.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle mode
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        // Marks the submenu radio item that matches the stored shuffle mode, so the menu shows the
        // current choice every time it opens.
        if(shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem shuffleChoice = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }

        // Repeat mode
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if(repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if(repeatMenu != null) {
                int repeatResId;
                // Any repeat mode outside the three known ones checks the Off item.
                switch(getRepeatMode()) {
                    case OFF:
                        repeatResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatResId = R.id.repeat_mode_off;
                }
                MenuItem repeatChoice = repeatMenu.findItem(repeatResId);
                if(repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Handle shuffle mode click event.
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist is reshuffled whenever shuffle is switched on, even if it was already
        // shuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist tempPlaylist = null;
        if (audioService != null) {
            tempPlaylist = audioService.getPlaylist();
        }
        if(tempPlaylist != null) {
            tempPlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when its order differs from the local one.
            // If the service holds the same instance that was just shuffled, it is not shuffled a
            // second time; if there is no local playlist, it is always shuffled.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !tempPlaylist.hasSameOrder(playlist) : true)) {
                tempPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Save mode in prefs
        SharedPreferences prefs = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        // The mode is saved under PLAYLIST_MODE by enum name, which getShuffleMode reads back with
        // valueOf. commit writes it before returning.
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        // Menu choices pass a null message and so show no toast; only the control-bar toggle
        // announces the change.
        if(message != null && message.length() > 0) {
        	showToast(message);
        }
    }

    /**
     * In Sequential mode the plain shuffle icon is shown with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton clickIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(clickIndicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    clickIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    clickIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // Shuffle only switches to the active tint and keeps whatever drawable is
                    // already set.
                    clickIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    clickIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    clickIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    // Handle repeat mode click event.
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat mode goes to the service and the local playlist before the icon changes, so
        // playback and display agree.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        // The icon follows the new mode. The mode is then saved under REPEAT_MODE by enum name,
        // the same way shuffle is saved.
        updateRepeatIndicator(mode);

        // Save mode in prefs
        SharedPreferences prefs = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if(message != null && message.length() > 0) {
        	showToast(message);
        }
    }

    /**
     * Repeat Off uses the plain icon with the inactive tint, repeat one track uses its own icon,
     * and repeat all uses the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Redraws both toggles from the stored preferences rather than from either playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The stored preference always wins. valueOf either returns a constant or throws, so the
     * fallbacks to the playlist, then the service, then Off are reached only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            // Reads the saved name with Off as the default, so a fresh install starts with repeat
            // off.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if(audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with Sequential as the default for a fresh install.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // Get saved mode from prefs
        SharedPreferences prefs = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if(audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    // Builds the share text for a track
    private String formatNowPlaying(AudioItem item) {
        // Builds the text shared for a given track, wrapped in the "listening to" template, or
        // returns "" when the track has neither a title nor a URI.
        String text;
        if(item != null) {
            text = item.title;
            if(text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses, joined by ", " in artist, album, year order, skipping
                // blank parts. For example, title "Song", artist "A" and album "B" give "Song (A,
                // B)"; title "Song" with only album "B" gives "Song (B)".
                if(hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasAlbum) {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // Items that allow their URL to be shown get it appended after a space.
                if(item.isUrlVisible()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // An untitled item falls back to its URI, or to nothing when the URI is empty as
                // well.
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // An empty result stays empty rather than producing a template with nothing inside, so
        // callers can check the length and use their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that leave handled false, including the two shuffle choices, also pass the item to
		// the base class.
		boolean handled = false;
		switch(item.getItemId()) {
	    // Always reports that there is no current track, whatever the player state.
	    case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The list scroll position is saved before the refresh, so refreshPlaylistView can
			// restore it when the expanded playlist arrives.
			savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
			handled = true;
            break;

        case R.id.repeat_mode_all:
            // Repeat choices from the menu apply only when a playlist exists; without one they
            // fall through to the base class.
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
            
		case R.id.share:
	    	// Share current track
            String shareText = "";
            // The share text comes from, in order: the service's now-playing text, with the track
            // URL appended when it may be shown; otherwise the local current item; otherwise the
            // app name.
            if(audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The no-track placeholder is never shared as a title.
                if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem trackItem = audioService.getCurrentItem();
                if(trackItem != null && trackItem.isUrlVisible()) {
                    if(shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += trackItem.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = formatNowPlaying(playlist.getCurrentItem());
            }
            // When nothing else produced text, the share says the user is listening to the app
            // itself.
            if(shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppNames.getName(this, themeResId));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(share);
			handled = true;
			break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
			
		case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            // Stop service with stop intent
            if(audioService != null) {
                // Stop is sent as an intent to the service's own class, using the action string
                // the service supplies.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
			handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Transport and mode buttons send commands to the service as intents, using action strings
        // the service supplies, so the commands go through its normal start path.
        if(view != null) {
            Intent serviceIntent;
            switch(view.getId()) {
                case R.id.play:
                    if(audioService != null) {
                        // Set playlist since the user may have expanded it
                        audioService.setPlaylist(playlist);
                        // Play hands over the current playlist first, in case it was replaced
                        // since the service last saw it, and then starts at the playlist's current
                        // index, or 0 if there is no playlist.
                        audioService.startIndex = 0;

                        // Start playing service with play intent
                        serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The track index and player type travel as extras; player type 0 is also
                        // what onStart uses when binding.
                        serviceIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
    				}
                    break;

                case R.id.pause:
                    if(audioService != null) {
                        // Pause playing service with pause intent
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.stop:
                    if(audioService != null) {
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.prev:
                    // While the service plays this playlist, Previous goes to the service.
                    // Otherwise only the local cursor moves back and the list is redrawn, so
                    // nothing starts playing.
                    if(isPlayingCurrentPlaylist()) {
                        // Advance backwards
                        serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if(playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    // Next mirrors Previous. Without the service the local playlist advances as a
                    // manual trigger and the list is redrawn.
                    if(isPlayingCurrentPlaylist()) {
                        // Service is running so let it advance the playlist
                        serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if(playlist != null) {
                            playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The shuffle button toggles between Sequential and Shuffle, and a toast
                    // announces the new state.
                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // The repeat button cycles Off → One track → All tracks → Off, with a toast
                    // for each step.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch(mode) {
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
                            // Do nothing
                    }
                    break;
            }
        }
    }

    // Called when user clicks on an item in the RecyclerView
    @Override
    public void onItemClick(int position) {
        // Negative positions, which a row can report while it is not bound, are ignored.
        if(position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Called when user holds long time on an item in the RecyclerView
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id as the action code and the row position as its item id, and
        // onContextItemSelected reads them back that way. Nothing is added for a position outside
        // the playlist.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // Set context menu title
            if(item != null) {
                // The track info entry is offered only when the item exists; otherwise a generic
                // header is shown.
                menu.setHeaderTitle(item.title);

                // Add track info item
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add ringtone menu entry
            if(ringtoneMenuEnabled && hasTelephony()) {
                // The ringtone entry is hidden on devices without telephony. setAsSound checks
                // this again as well.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Add notification alert menu entry
            if(notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Add alarm menu entry
            if(alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Add share menu entry
            if(shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Handles context menu entry clicks
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Only the group ids 1, 2, 3, 4 and 6 are added by onCreateItemContextMenu; the others are
        // also handled here. A group that is not matched goes to the base class.
        boolean handled;
        Intent intent;

        // Get menu item index
        int index = menuItem.getItemId();

        // If index is -1 then this is not a menu item
        if(index != -1) {
            // Each action takes its track index from the item id and its action from the group id.
            switch(menuItem.getGroupId()) {
            case 1:
                if(ringtoneMenuEnabled) {
                    // Sound actions first need permission to write system settings. With it, the
                    // flow goes on to the storage permission check; without it, the user is sent
                    // to the settings screen and the flow resumes in onActivityResult.
                    if(canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_SET_RINGTONE, index);
                    } else {
                        requestWriteSettings(PERMISSION_SET_RINGTONE, index);
                    }
                }
                break;

            case 2:
                if(notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettings(PERMISSION_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case 3:
                if(alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettings(PERMISSION_SET_ALARM_SOUND, index);
                    }
                }
                break;

            case 4:
                // Shares the chosen row's text, or the app name when the row yields no text.
                // Toasts report a missing playlist or item.
                if(shareMenuEnabled) {
                    // Start the activity and share the selected item
                    intent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            String nowPlayingText = formatNowPlaying(audioItem);
                            if(nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, themeResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // Show track info dialog
                if(playlist != null) {
                    // The chosen item is stored in pendingTrackItem and the loading dialog is
                    // shown. onPrepareDialog then picks the right lookup for that item.
                    AudioItem trackItem = playlist.getItem(index);
                    if(trackItem != null) {
                        trackItem.source.isLive();
                        // Save pending track item
                        pendingTrackItem = trackItem;
                        // Show loading dialog right away
                        showDialog(DIALOG_AUDIO_TRACK_LOADING);
                    }
                }
                break;

            // Downloads a cacheable, non-live item and plays it afterwards. Without a connected
            // cache service, the same request goes out as an intent with the autoplay flag set.
            case 11:
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if(trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                        // Download file and play it
                        if(cacheService != null) {
                            cacheService.download(trackItem.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same as the previous action but downloads only, with autoplay off.
            case 12:
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if(trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                        // Download file only
                        if(cacheService != null) {
                            cacheService.download(trackItem.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a connected cache service; there is no intent fallback for it.
            case 13:
                if(playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if(trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Playing a track and playing its cached copy both go through playTrack with the same
            // index.
            case 14:
                // Start playing selected song
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                // Start playing selected cached song
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track, so they cannot affect another playlist.
            case 16:
                // Pause playback only
                if(audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop playback only
                if(audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets the saved position. For the current track it also seeks the player to 0. For
            // any other track, only the cache's stored progress is reset, which needs the cache
            // service. The list is redrawn only if something changed.
            case 18:
                // Reset playback position if possible
                if(audioService != null && playlist != null) {
                    boolean modified = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        modified = true;
                    } else {
                        if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            modified = true;
                        }
                    }
                    if(modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy directly or, without a connected cache service, through a
            // DELETE intent.
            case 19:
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if(trackItem != null) {
                        // Delete cached file
                        if(cacheService != null) {
                            cacheService.deleteAudio(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                // Unmatched groups return the base class result at once and skip the handled flag
                // below.
                return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Moves the local cursor first so the list shows the chosen row, even if the service is not
     * connected yet.
     */
    private void playTrack(int position) {
        // User selected to play a specific track: start playing
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter. If there is no adapter, item or service, nothing is
        // sent to the service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if(item != null && audioService != null) {
            // Set playlist since the user may have expanded it
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start playing service with play intent
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached title view makes updatePlaybackUi reload the title from the
            // service.
            trackTitleView = null;

            // Bind to service if there is none
            if(!serviceBound) {
                // If the service is not bound, the same play intent is used to bind, and the
                // connection callback refreshes the controls later. If it is bound, the controls
                // are refreshed now.
                serviceStarting = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Sets a sound, asking for the storage permission first if needed
    private void setSoundWithPermission(int type, int index) {
        // The pending values are stored before any prompt, because the permission callbacks and
        // the settings screen result read them rather than receiving them as arguments.
        pendingRequestCode = type;
        pendingTrackIndex = index;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog explains why;
            // only OK actually requests the permission. Cancel or dismiss clears the pending
            // values.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The callback method gets the result of the request.
                                ActivityCompat.requestPermissions(Audio259663.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Show dialog and reset pending request code on cancel
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                		new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
			            pendingRequestCode = -1;
			            pendingTrackIndex = -1;							
					}
                });
            } else {
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission is granted
            switch(type) {
                // Permission is already granted, so the request code picks the sound type and the
                // sound is set at once.
                case PERMISSION_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The pending values are cleared after a direct set, so a later permission result
            // cannot repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Ask the user to open the write settings screen
    private void requestWriteSettings(final int type, int index) {
        // Stored before the dialog so onActivityResult can continue the same action with the same
        // track after the user returns from settings.
        pendingRequestCode = type;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The settings screen opens for this app's own package, so the user sees the
                    // toggle for this app directly.
                    intent.setData(Uri.parse("package:com.pelvario.chandranandini.serialindia"));
                    startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        // Show dialog and reset pending request code on cancel
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
        		new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
			            pendingRequestCode = -1;
			            pendingTrackIndex = -1;							
					}
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings request is handled here. If the grant was given and an action is
        // still pending, the flow continues to the storage permission step; otherwise the pending
        // values are dropped.
        if(requestCode == PERMISSION_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                // Action approved; continue if there is a pending action and track
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Reset pending request code and track
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        // Each sound request code sets its sound type only when the first result is a grant. An
        // empty result array, which a cancelled request can produce, counts as a denial.
        switch(requestCode) {
            case PERMISSION_SET_RINGTONE: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_SET_NOTIFICATION_SOUND: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_SET_ALARM_SOUND: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Reset pending request code and track
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Gives the display name used in error toasts. Any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String str;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                str = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                str = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                str = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return str;
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Registered in onStart and unregistered in onStop for the result broadcasts of the ringtone
     * service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_SET".equals(action) &&
                    "com.pelvario.chandranandini.serialindia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handles the playlist manager's broadcasts, registered in onStart, and swaps in the playlist
     * it loaded or expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean adoptPlaylist = true;
            String action = intent.getAction();
            if("com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The && binds tighter than ||, so the service adopts the playlist unless there is
                // no service, or the service holds a different playlist. A service with no
                // playlist does adopt it.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's current playlist replaces the local one, and the stored modes are
                // applied so a loaded file cannot override the user's shuffle and repeat choice.
                Playlist loaded = Audio259663_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is saved again right away. An expanded one is not, because
                    // the expansion request already asked the manager to save after expanding.
                    savePlaylist();
                    if(adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // When the service is paused on this playlist, the time label starts blinking,
                    // as it does after a connect.
                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if("com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays, which ends in
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if("com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio259663_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if(adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops once an expansion result arrives, whether or not a playlist
                // came with it.
                stopRefreshAnimation();
            } else if(!"com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast reaches here, and of its statuses only ERROR_EXPANDING
                // stops the spinner.
                String statusExtra = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS");
                if(statusExtra != null) {
                    switch(PlaylistStatus.valueOf(statusExtra)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands a new playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Before a new playlist replaces the service's one, the current track is carried over to
        // the new playlist where it can be matched, so playback and the list stay on the same
        // item.
        if(audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if(current != null) {
                Playlist.checkState();
                // The comparison is with the playlist field, which callers have already set to
                // newPlaylist. If the service already holds a matching playlist, the index search
                // is skipped.
                if(!current.sameAs(playlist)) {
                    // A service playing an unrelated playlist is left alone, and the function
                    // returns without handing the new playlist over.
                    if(!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service playlist's own index is used only when its item matches the
                    // service's current item. Otherwise the service's current item is searched for
                    // in the new playlist, first by equality and then by URI.
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the list can draw the current row as playing or
                // paused.
                newPlaylist.playerState = audioService.getState();
            }
            // With no current service playlist, the new one is handed over without an index
            // search.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sends the chosen item to the ringtone service only after several checks; each failed check
     * shows its own toast.
     */
    private void setAsSound(int index, int type) {
        // The copy needs mounted external storage, and a read-only or missing card stops here with
        // a message that names the sound type.
        String storageState = Environment.getExternalStorageState();

        // Only proceed if we have external storage
        if(Environment.MEDIA_MOUNTED.equals(storageState)) {
            if(playlist != null) {
                AudioItem audioItem = null;
                if(playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if(audioItem != null) {
                    // Live streams cannot become a sound, because there is no fixed file to copy.
                    if(audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Use an intent service to set the ringtone and provide user feedback
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The item, its folder and the RingtoneManager type are sent to the
                        // ringtone service, which does the file work outside the activity.
                        ringtoneIntent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    	// Use matching swatch color
    	if(bgColor != -1) {
            // A bgColor of -1 means no background color was supplied, so the controls keep their
            // current background; the tints are still applied.
            toolbarColor = bgColor;
            // Set background color for music controls
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // Set tint colors for buttons
    	applyColors(textColor);
    }

    /**
     * A textColor of -1 means the active tint comes from the toolbar theme's primary color. When
     * that theme attribute is missing, the active tint stays at its previous value.
     */
    private void applyColors(int textColor) {
    	if(textColor == -1) {
    		// Get color from toolbar theme
    		int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    		if(attr != 0) {
    			activeTintColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, attr));
    		}
    	} else {
			activeTintColor = textColor;
    	}
        // The inactive tint starts equal to the active one and is replaced by a theme-derived
        // color only when a toolbar theme is present.
        inactiveTintColor = activeTintColor;

		int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(attr != 0) {
            // The inactive color is derived from the active one, so it follows the toolbar swatch
            // when a swatch sets the active tint.
            inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, attr), activeTintColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusView = (TextView)findViewById(R.id.track_title);
        if(statusView != null) {
            statusView.setTextColor(activeTintColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(activeTintColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            // The shuffle and repeat icons start with the inactive tint here. updateModeIndicators
            // later switches an enabled mode to the active tint.
            shuffleView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null) {
            totalTimeView.setTextColor(activeTintColor);
        }
    }

    // True if the cached file of a URL exists
    private boolean cachedFileExists(String url) {
        // Returns true only when the cache service is connected, the URL is non-empty and a file
        // exists at the path the cache service gives for it.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    // Syncs cache item states with the playlist and player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
    	Audio259663 activity;

        /**
         * Runs on a background thread and walks every playlist item, bringing the cache's flags
         * and states in line with the files on disk and the player. It returns whether anything
         * changed, so the list is redrawn only when needed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean modified;
            if(activity.playlist != null && activity.cacheService != null) {
                // Both cache settings are read once before the loop, so a setting change during
                // the loop does not affect this run.
                final boolean deleteOnExit = CacheSettings.isCachingEnabled();
                final boolean preloadFromLocalPath = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    // Use the player state to set the state of the current item
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used as the
                    // current item and currentPlaylist is false, so no item here gets the
                    // player-state branch.
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    modified = false;
                    // The loop checks isCancelled on each pass, so cancelling the task in onStop
                    // ends the work at the next item.
                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String url = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isCached(url)) {
                                // A cached item loses its downloaded flag unless caching is
                                // enabled and the file still exists. For example, with caching
                                // enabled, a flagged item whose file was removed is cleared.
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Clear the flag unless the cached file is kept and still exists
                                if(cacheItem.cached && !(deleteOnExit && activity.cachedFileExists(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    modified = true;
                                }

                                // Start downloading queued items if requested
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download enabled, queued cacheable non-live items
                                // start downloading without autoplay.
                                if(preloadFromLocalPath && state == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !currentTrack)) {
                                    // Reset player state for this item
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING state left on an item that is not the
                                    // player's current track is reset to STOPPED, so at most the
                                    // current track shows as active.
                                    modified = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING depending on how the
                            // service plays it, or PAUSED. When the service is stopped, its state
                            // is not changed.
                            if(currentPlaylist && currentTrack) {
                                // Set the player state for this item
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if(activity.audioService.isPaused()){
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the downloaded flags are checked; no item's
                    // playing state can be set.
                    int size = activity.playlist.size();
                    modified = false;
                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String url = audioItem.uri;
                            if(activity.cacheService.isCached(url) && activity.cacheService.getItem(url).cached
                                    && !(deleteOnExit && activity.cachedFileExists(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                modified = false;
            }
            // The result is boxed for AsyncTask; onPostExecute reads it back.
            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // Redraws on the main thread only if the task was not cancelled and something changed.
            if(!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void setContentView() {
        // The base activity calls this to set the layout, and the layout must contain the music
        // controls stub and the recycler view that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The text is stored in statusText even when the view is missing, so the saved state and later
     * comparisons with the no-track text still see it.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Builds an empty playlist with this screen's id and modes, sets it as the manager's current
     * playlist, and passes the resource array ids the manager will expand from.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio259663_PlaylistManager.class);

        // Build the playlist to expand and set it as current
        Playlist.PlaylistExpander bldr = new Playlist.PlaylistExpander(this);
        bldr.playlistId = "Audio259663/playlist_740889_633959_259663";
        bldr.expandMode = Playlist.ExpandMode.AUTOMATIC;
        bldr.shuffleMode = getShuffleMode();
        bldr.repeatMode = getRepeatMode();
        bldr.activityClassName = getClass().getName();
        // The manager's current playlist has to be set before the EXPAND intent goes out, since
        // the intent does not carry the playlist.
        Audio259663_PlaylistManager.setCurrentPlaylist(bldr.build());

        // Set expander parameters
        expanderIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259663_track_files);
        // Titles, descriptions and track types are passed as resource ids and not as values; the
        // files array goes with them.
        expanderIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259663_track_titles);
        expanderIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259663_track_descriptions);
        expanderIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259663_track_types);
        expanderIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259663_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED branch in the
        // receiver does not call savePlaylist.
        expanderIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start expander service
        startService(expanderIntent);
        // The spinner starts at once, or is deferred until the menu exists.
        startRefreshAnimation();
    }

    // Shows the current playlist in the list and restores the list position
    private void refreshPlaylistView() {
        // The adapter is created once. Later calls swap the playlist into it, which keeps the
        // RecyclerView from resetting.
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio259663));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if(prefs != null) {
                // Scrolls back to the first fully visible row saved by savePlaylistState, or to
                // the top when nothing was saved.
                int index = prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Pending autoplay runs at most once and only with a connected service and a playlist.
            if(pendingAutoPlay && playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist.
                if(audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private void savePlaylistState() {
        if(layoutManager != null) {
            // Get first visible item index, defaulting to beginning of list
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list, so 0 is stored instead.
            if(first == -1) {
                first = 0;
            }

            // Save first item so it can be restored
            SharedPreferences prefs = getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", first);
                    if(playlist != null) {
                        // The player state and current track are saved next to the scroll position
                        // under the activity's own preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Commit saved data
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // Save current playlist
        Intent playlistIntent = new Intent("com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.action.SAVE", null, this, Audio259663_PlaylistManager.class);
        playlistIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259663_playlist.json");
        // The manager saves whatever its current playlist is, so this playlist is set first and
        // then the SAVE intent is sent.
        Audio259663_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    @Override
    protected void onStart() {
        // onStart binds to the player and registers the three receivers; onStop undoes all of
        // this.
        super.onStart();

        // Get preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to player service
        if(!serviceBound && !serviceStarting) {
            // serviceStarting stops a second bind while the first is still waiting for its
            // connection callback. onStop unbinds in both cases.
            serviceStarting = true;
            Intent playerIntent = new Intent("com.pelvario.chandranandini.serialindia.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service state receiver
        if(audioServiceReceiver == null) {
            // Only the playback broadcasts handled by AudioServiceReceiver are registered, in the
            // default category.
            IntentFilter filter = new IntentFilter("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register ringtone receiver
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvario.chandranandini.serialindia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist manager receiver
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update play/pause/stop button state
        updatePlaybackUi();
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call because onStop clears the field. It is
        // enabled only while the service plays this screen's playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Adjust seek bar to current play state
                int position;
                if(audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values from the service
                    // and from broadcasts use the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded from the service only when the cached view was
                    // cleared, for example by playTrack or onStop.
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 from the service shows as 0 and a "0:00" label.
                    position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if(totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start timer to update time label
                    if(audioService.isPlaying()) {
                        // Starts the progress updater, which keeps posting itself every second
                        // while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                   seekBar.setProgress(0);
                }

                // Set seek bar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only moves made by the user seek the player, and only when this playlist
                        // is the one playing. Programmatic updates fire this callback with
                        // fromUser false and are ignored.
                        if(fromUser) {
                            // User moved the slider; update current time
                            if(audioService != null) {
                                if(isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });

                // The play and pause buttons follow the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when there is a service and a local playlist and the service's playlist is the
     * same playlist. Many UI paths use this to ignore a service busy with another playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onStop() {
        // Undoes onStart in the same groups. Receivers are unregistered so broadcasts cannot reach
        // the views after they are cleared.
        super.onStop();

        // Save current playlist
        if (playlistExpandable && !Audio259663_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved on stop, unless the manager is already saving or
            // expanding.
            savePlaylist();
        }

        // Stop cache sync
        if (cacheSyncTask != null) {
            // The cache sync task is cancelled, and its loop checks for cancellation on each item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from player service
        if (serviceBound || serviceStarting) {
            // Unbinds whether the connection is complete or still starting, and clears both flags
            // so onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister player state receiver
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone receiver
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stop blinking the current time; it restarts when the service connects again
        stopBlinking();

        // Clear views that use activity context
        trackTitleView = null;
        // The views are cleared so nothing keeps them after the stop. updatePlaybackUi and
        // setTrackTitle look them up again on the next start.
        seekBar = null;

        // Stop refresh animation, if we are showing it
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running info lookup is cancelled and the service reference is dropped, so later
        // callbacks find nothing to act on.
        super.onDestroy();

		// Cancel and discard retained tasks
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        // The scroll position is saved on every pause, so refreshPlaylistView can return to it
        // after a reload or restart.
        super.onPause();

        // Auto-save playlist state
        savePlaylistState();

        // Clear the retaining flag
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog and menu state that onCreate restores. The keys, including the odd
        // spelling of one, must stay identical on both sides.
        super.onSaveInstanceState(outState);

        if(pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            // Save scroll position of description scroller
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                // The description scroll position is read from the open dialog's scroller, so a
                // recreated dialog can scroll back to it in onPrepareDialog.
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

    // True while the activity is being recreated for a configuration change
    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets retainingInstance, which onPause clears.
        retainingInstance = true;
        Object obj = super.onRetainCustomNonConfigurationInstance();
        return obj;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    // Display rotation at creation
    private int lastRotation;

    @Override
    protected void onRestart() {
        // Only an expandable playlist needs work on restart. The saved manager status decides
        // between expanding again and loading the saved file with a one-day maximum age.
        super.onRestart();
       	if(playlistExpandable) {
            // Resume showing ads
            AdBanner.refresh();
            // Any status other than expanded or saved causes no reload here.
            PlaylistStatus status = Audio259663_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                // Expand playlist in background
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                // Load playlist in background with one-day maximum age
                loadPlaylist(86400000L);
            }
        }
    }

    /*
     * Methods for progress bar and current time updaters.
     */

    private static final int UPDATE_DELAY = 1000;          //1 second
    /**
     * Copies the service position to the seek bar and time label, then posts itself again after
     * UPDATE_DELAY ms while the service is playing. The loop ends on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if(seekBar != null) {
                    int currentDuration = audioService.getPosition();
                    if(currentDuration != -1) {
                        seekBar.setProgress(currentDuration);
                        setCurrentTimeText(TimeFormat.format(currentDuration));
                    } else {
                        seekBar.setProgress(currentDuration);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // It is posted on the seek bar itself, so the loop stops if the seek bar
                        // field is cleared.
                        seekBar.postDelayed(progressUpdater, UPDATE_DELAY);
                    }
                }
            }
        }
    };

    // Stops blinking the current time and leaves it visible
    private void stopBlinking() {
        // The label is forced visible so it is never left hidden halfway through a blink. Nothing
        // happens until the current time view has been looked up.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the current time
    private void startBlinking() {
        // Starting is left to the Blinker; its runnable toggles the current time label on each
        // tick.
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    // Resets the seek bar and current time
    private void resetProgress() {
        // The seek bar is looked up if onStop cleared it, so a Stopped broadcast still rewinds the
        // bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The play state counts only for this screen's playlist, so when another playlist is
        // playing, the play button stays visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        // Show playing buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        // The view is looked up lazily and cached, so the time can be set before updatePlaybackUi
        // has run.
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        // This is also where currentTimeView is first found, which makes the blinker and
        // stopBlinking work once any time has been set.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
}
