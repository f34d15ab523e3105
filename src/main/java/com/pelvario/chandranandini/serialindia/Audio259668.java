/*
 * Shows an audio playlist in a RecyclerView under play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by binding AudioService and sending it action intents. The
 * playlist comes straight from resource arrays or, when those need expanding, from the
 * Audio259668_PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns into a new
 * playlist that is then synced into the service. AudioServiceReceiver turns playback broadcasts
 * into seek bar, time, title and button updates. onStart binds the service and registers the
 * receivers, and onStop undoes both and saves the playlist. Shuffle and repeat modes persist in
 * shared preferences and are applied to both the local and the service playlist.
 */
package com.pelvario.chandranandini.serialindia;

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
 * Acts as the click listener for the control buttons and as the playlist adapter's item-click and
 * context-menu listener; refreshPlaylistView passes this activity to the adapter in all of these
 * roles.
 */
public class Audio259668 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Kept so refreshPlaylistView can scroll to the saved list index and savePlaylistPosition can
     * read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll offset of the description scroll view in the track info dialog.
     * onSaveInstanceState reads it from the live view, onCreate restores it, onPrepareDialog
     * scrolls back to it, and showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog (id 2). onPrepareDialog hides the heading, rule and
     * text of any section whose string is null or empty. showTrackInfo always blanks artist, album
     * and year, so along that path only title, stream statistics and description can appear.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the info dialog; non-null means a lookup is under
     * way. It is saved under "GettingTrackInfo", and a restored value sets restartDownloadTask in
     * onCreate, which lowers the playlist max age to 0.
     */
    AudioItem pendingItem;
    /**
     * Running loader for track details. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared by showTrackInfo once a result is shown.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * isNewHtml compares a uri with this string: a live item whose uri equals it skips the stream
     * statistics request and opens the dialog with empty info. It is saved and restored under the
     * key "LastBad7Html", which both sides must spell the same way.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    /**
     * True while the track info dialog is open; its OK button and cancel both clear it. It gates
     * the scroll capture in onSaveInstanceState and, when restored as true, makes onCreate request
     * the playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the
     * "material" theme is in use.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state so onCreate can put
     * the title back, and AudioServiceReceiver compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected; null before the first
     * connection and after onDestroy. Almost every playback path checks it and does nothing when
     * it is null.
     */
    private AudioService audioService;
    private Audio259668.AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service state; audioCacheService is assigned only by cacheServiceConnection. When it
     * is null, the context menu download and delete actions fall back to starting
     * AudioCacheService with an intent, and cancelling a download does nothing.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Activity-side playlist. onServiceConnected replaces it with the service's own instance when
     * both are the same playlist, and PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts replace it
     * with the manager's loaded playlist, so any reference kept to an older instance goes stale.
     */
    private Playlist playlist;
    private CacheSession cacheSession;

    private Audio259668.SetRingtoneReceiver setRingtoneReceiver;
    private Audio259668.PlaylistManagerReceiver playlistManagerReceiver;

    private Audio259668.CacheStatusTask cacheStatusTask;

    /**
     * Inflated once in onCreateDialog for dialog 2 and reused afterwards: onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * -1 marks it unset; onCreate stores AppNames.getAppNameId here, and both share actions pass
     * it to AppNames.getName to build fallback text.
     */
    int defaultColor = -1;

    /**
     * Views found lazily by id and cached. onStop nulls titleView and seekBar, and a null
     * titleView makes updateSeekBar set the title from the service's now-playing text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True when the track resources must be expanded by the playlist manager. It is saved across
     * recreation and decides whether onRestart reloads the playlist and whether onStop saves it to
     * file.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and then clears
     * it; onCreate always starts it at false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * Refresh menu item and spinner state. startProgressWhenReady records a spinner request made
     * before the menu existed so onCreateOptionsMenu can show it later; needRefreshAction decides
     * whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * A sound request waiting for permission: pendingRequestCode is 1, 2 or 3, and
     * pendingSoundType holds the playlist position of the chosen track, which becomes the first
     * argument of setAsSound. -1 in either means nothing is pending; the accept, deny and cancel
     * paths reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Reread from PodcastPreferences on each onStart so a changed preference takes effect.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text already on screen instead
     * of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Tints for the controls. applyToolbarTheme recomputes both from the theme or the toolbar
     * swatch, and the shuffle and repeat indicators switch between them to show on or off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop; bindRequested is
     * set as soon as bindService is called, so onStart does not bind twice before the connection
     * arrives and onStop still unbinds when it never connected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context menu entries and the share action; each is checked both when the
     * menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Current phase of the blinking elapsed-time label while paused; the progressAnimator runnable
     * flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler on the thread that constructs the activity; showTrackInfo and the loader error paths
     * post to it so dialog work runs there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection used by the binds in onStart and playTrackAt. On connect it stores the service,
     * refreshes the seek bar, makes a paused service blink the time, reconciles the two playlists,
     * honours a pending refresh and redraws the shuffle and repeat indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder carries a reference to the service; get() yields the instance that all
            // later calls use directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio259668.this.serviceBound = true;
            Audio259668.this.updateSeekBar();
            // A service that is already paused makes the elapsed time blink, the same as a Paused
            // broadcast does.
            if (Audio259668.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Audio259668.this.progressAnimator != null)
                    Audio259668.this.progressAnimator.start();
            }

            if (Audio259668.this.playlist != null && Audio259668.this.audioService != null) {
                Playlist servicePlaylist = Audio259668.this.audioService.getPlaylist();
                // An empty service takes this activity's playlist, starting from index 0 with
                // autoplay off, so connecting never starts sound on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio259668.this.audioService.setPlaylist(Audio259668.this.playlist);
                    Audio259668.this.audioService.startIndex = 0;
                    Audio259668.this.audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so both share current index and state, and the adapter is
                    // switched to it as well.
                    if (Audio259668.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio259668.this.playlist = servicePlaylist;
                        Audio259668.this.audioService.startIndex = 0;
                        Audio259668.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio259668.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh requested before the connection existed is carried out now by playing
                // the first track.
                if (Audio259668.this.refreshPending) {
                    Audio259668.this.playTrackAt(0);
                    Audio259668.this.refreshPending = false;
                }
            }

            // Indicators are redrawn from the stored modes once a connection exists.
            Audio259668.this.updateShuffleIndicator(Audio259668.this.getShuffleMode());
            Audio259668.this.updateRepeatIndicator(Audio259668.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its old reference until onDestroy.
            Audio259668.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect the service loads its cache index from
     * "Audio259668_cache.dat", and on disconnect the cache session, which belongs to the
     * connection, is dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio259668.this.cacheServiceBound = true;
            Audio259668.this.audioCacheService.loadCache("Audio259668_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio259668.this.cacheServiceBound = false;
            Audio259668.this.cacheSession = null;
        }
    };
    /**
     * Blinks the elapsed-time label while playback is paused. Each tick alternates VISIBLE and
     * INVISIBLE; every place that stops it also sets the label VISIBLE so it never stays hidden.
     */
    private Blinker progressAnimator = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio259668.this.currentTimeView != null) {
                if (Audio259668.this.blinkVisible) {
                    Audio259668.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio259668.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio259668.this.blinkVisible = !Audio259668.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays and moves the seek bar and elapsed time. It
     * reposts itself only while isPlaying() is true, so pausing or stopping ends the loop until
     * updateSeekBar starts it again. A position of -1 shows "0:00".
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio259668.this.audioService != null) {
                if (Audio259668.this.seekBar != null) {
                    int position = Audio259668.this.audioService.getPosition();
                    if (position != -1) {
                        Audio259668.this.seekBar.setProgress(position);
                        Audio259668.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio259668.this.seekBar.setProgress(position);
                        Audio259668.this.setCurrentTimeText("0:00");
                    }

                    if (Audio259668.this.audioService.isPlaying()) {
                        Audio259668.this.seekBar.postDelayed(Audio259668.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Example: title "Song", folder "Show", number "3", episode title "Pilot" gives "Song (Show,
     * 3, Pilot)". Without the folder it gives "Song (3, Pilot)". A remote item adds a space and
     * its uri. With no title only the uri is used, and a non-empty result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        String seasonTitle;
        String episodeTitle;
        if (item != null) {
            seasonTitle = item.title;
            if (seasonTitle != null && seasonTitle.length() > 0) {
                // The item's artist, album and year fields supply the folder, episode number and
                // episode title parts of the text.
                String parentFolder = item.artist;
                String epNumber = item.album;
                episodeTitle = item.year;
                boolean isParent = parentFolder != null && parentFolder.length() > 0;
                boolean isEpNum = epNumber != null && epNumber.length() > 0;
                boolean isEpTitle = episodeTitle != null && episodeTitle.length() > 0;
                if (isParent || isEpNum || isEpTitle) {
                    seasonTitle = seasonTitle + " (";
                    if (isParent) {
                        seasonTitle = seasonTitle + parentFolder;
                        if (isEpNum) {
                            seasonTitle = seasonTitle + ", " + epNumber;
                        }

                        if (isEpTitle) {
                            seasonTitle = seasonTitle + ", " + episodeTitle;
                        }
                    } else if (isEpNum) {
                        seasonTitle = seasonTitle + epNumber;
                        if (isEpTitle) {
                            seasonTitle = seasonTitle + ", " + episodeTitle;
                        }
                    } else if (isEpTitle) {
                        seasonTitle = seasonTitle + episodeTitle;
                    }

                    seasonTitle = seasonTitle + ")";
                }

                if (item.isUrlVisible()) {
                    if (seasonTitle.length() > 0) {
                        seasonTitle = seasonTitle + " ";
                    }

                    seasonTitle = seasonTitle + item.uri;
                }

                nowPlayingText = seasonTitle;
            } else {
                episodeTitle = item.uri;
                if (episodeTitle != null && episodeTitle.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        seasonTitle = nowPlayingText.length() > 0 ? this.getString(R.string.listening_to, nowPlayingText) : "";
        return seasonTitle;
    }
    /**
     * Makes sure storage can be written before setting a sound. The request is kept in the pending
     * fields; without permission a rationale dialog or the system prompt appears and
     * onRequestPermissionsResult finishes the job. With permission, request codes 1, 2 and 3
     * become sound types 1, 2 and 4. Example: requestCode 3 for position 5 calls setAsSound(5, 4),
     * which getSoundTypeName names the alarm sound.
     */
    private void setSoundWithPermission(int requestCode, int type) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = type;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code doubles as the permission
                                        // request code, so onRequestPermissionsResult can tell
                                        // ringtone, notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio259668.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio259668.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, abandons the pending
                                        // request.
                                        Audio259668.this.pendingRequestCode = -1;
                                        Audio259668.this.pendingSoundType = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio259668.this.pendingRequestCode = -1;
                                Audio259668.this.pendingSoundType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.setAsSound(type, 1);
                    break;
                case 2:
                    this.setAsSound(type, 2);
                    break;
                case 3:
                    this.setAsSound(type, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingSoundType = -1;
        }
    }
    /**
     * Asks the playlist manager to load the saved "Audio259668_playlist.json", with maxAge as the
     * allowed age in milliseconds. The manager answers with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.action.LOAD", null, this, Audio259668_PlaylistManager.class);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259668_playlist.json");
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }
    /**
     * Finishes a track info lookup: loader and pending item are cleared at once, and the dialog
     * work is posted to mainHandler. The posted runnable closes the progress dialog, builds the
     * texts and opens dialog 2, which onPrepareDialog then fills.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoLoader = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio259668.this.removeDialog(3);
                    // Statistics are used only for a real result, compared by reference with
                    // StreamInfo.empty(). Example: item title "Radio" and song title "Hit" give
                    // "Radio", two line separators, then "Hit"; an empty song title leaves just
                    // "Radio".
                    if (info != null && info != StreamInfo.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Audio259668.this.trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
                        } else {
                            Audio259668.this.trackInfoTitle = item.title;
                        }

                        // Online or offline status, then current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        Audio259668.this.trackInfoShoutcast = (info.online != 0 ? Audio259668.this.getString(R.string.metadata_status_online) : Audio259668.this.getString(R.string.metadata_status_offline)) + lineEnd + Audio259668.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd + Audio259668.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd + Audio259668.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd + Audio259668.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio259668.this.trackInfoTitle = item.title;
                        Audio259668.this.trackInfoShoutcast = "";
                    }

                    Audio259668.this.trackInfoArtist = "";
                    Audio259668.this.trackInfoAlbum = "";
                    Audio259668.this.trackInfoYear = "";
                    Audio259668.this.trackInfoDescription = item.description;
                    Audio259668.this.trackInfoScrollY = 0;
                    Audio259668.this.showingTrackInfo = true;
                    Audio259668.this.showDialog(2);
                    Audio259668.this.isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions from the adapter are ignored; any other position starts that track.
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = this.getString(R.string.Audio259668_activity_title);
        return title;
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
        // Parent activity class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the material theme is active.
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If writing is now allowed, the pending request is run again, which may still ask for
        // storage permission; otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingSoundType != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingSoundType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the controls and list, restores saved state and chooses how the playlist is obtained;
     * the service itself is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio259668_activity_title);
        // The control bar is a ViewStub replaced by music_controls; NO_ID leaves the inflated root
        // with the id given in its own layout file.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View result = controlsStub.inflate();
            if (result == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not cached yet, since updatePlayPauseButtons may have
        // found them first.
        if(this.playButton==null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the layout must contain it;
        // setHasFixedSize lets the RecyclerView skip relayout of itself when adapter contents
        // change.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only while still at the -1 sentinel.
        if (this.defaultColor == -1) {
            this.defaultColor = AppNames.getAppNameId(this);
        }
        boolean restartDownloadTask = false;
        // Restores dialog texts, lookup state and menu flags written by onSaveInstanceState; the
        // keys must match that method exactly.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was interrupted, which lowers the playlist max
            // age below.
            if (this.pendingItem != null) {
                restartDownloadTask = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.refreshPending = false;
        // When the manager is idle: an expandable playlist is loaded through the manager with a
        // max age of 86400000 ms (one day), or 0 when an info dialog or lookup is being restored;
        // a plain playlist is built at once from the four resource arrays with the stored shuffle
        // and repeat modes and shown.
        if (!Audio259668_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio259668_track_types, R.array.Audio259668_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = !this.showingTrackInfo && !restartDownloadTask ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio259668/playlist_740889_633959_259668";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.fromResources(this, R.array.Audio259668_track_files, R.array.Audio259668_track_titles, R.array.Audio259668_track_descriptions, R.array.Audio259668_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = this.getShuffleMode();
                tracksExpander.repeatMode = this.getRepeatMode();
                tracksExpander.activityClassName = this.getClass().getName();
                this.playlist = tracksExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no request is sent and the result arrives through
            // PlaylistManagerReceiver. The flags are computed only on a fresh launch because a
            // recreated activity restored them, and an expansion in progress shows the refresh
            // spinner.
            if (savedInstanceState == null) //On the first launch we initialize application launch flags, on the next we don't
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio259668_track_types, R.array.Audio259668_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio259668_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take colors from the theme; onToolbarSwatchReady calls it
        // again with a real color.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track details; OK and cancel both clear showingTrackInfo so the flag
            // matches the dialog.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface arg0, int arg1) {
                        Audio259668.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        Audio259668.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Dialog 3 is the indeterminate progress shown while a loader runs. Cancelling it
            // stops the loader, clears the pending item and removes the dialog; onPrepareDialog
            // starts a fresh loader each time the dialog is shown.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        if (Audio259668.this.trackInfoLoader != null) {
                            Audio259668.this.trackInfoLoader.cancel(true);
                            Audio259668.this.trackInfoLoader = null;
                            Audio259668.this.pendingItem = null;
                            Audio259668.this.removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its own icon, or removed when sharing
        // is off.
        if (this.shareOptionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when the playlist can be refreshed, and a spinner requested
        // before the menu existed is attached now that the item is known.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }

        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not matched here, and those that leave handled false, are passed on to the base
        // class.
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Jumping to the current track only shows a toast saying there is none.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Saves the scroll position and expands the playlist again from resources; the spinner
            // runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            case R.id.refresh:
                this.savePlaylistPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Stop is sent as a service start with the service's stop action rather than a direct
            // call.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            // Share text comes from the service's now-playing text when it has a track, plus the
            // uri when visible; else from the playlist's current item through buildNowPlayingText;
            // else the app name in listening_to. Example: now-playing "Song" with a visible uri
            // gives listening_to applied to "Song", a space, then the uri.
            case R.id.share:
                String audioList = "";
                String item_name;
                String description;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    item_name = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it is skipped.
                    if (item_name != null && item_name.length() > 0 && !item_name.equals(this.getString(R.string.no_track))) {
                        audioList = this.getString(R.string.listening_to, item_name);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlVisible()) {
                        description = audioItem.uri;
                        if (audioList.length() > 0) {
                            audioList = audioList + " ";
                        }

                        audioList = audioList + description;
                    }
                } else if (this.playlist != null) {
                    int trackPosition = this.playlist.getCurrentIndex();
                    // Index -1 means no current track, which leaves the fallback text.
                    if (trackPosition != -1) {
                        AudioItem audioItem = this.playlist.getCurrentItem();
                        audioList = this.buildNowPlayingText(audioItem);
                    }
                }

                if (audioList.length() == 0) {
                    audioList = this.getString(R.string.listening_to, AppNames.getName(this, this.defaultColor));
                }

                Intent intent_1 = new Intent("android.intent.action.SEND");
                intent_1.setType("text/plain");
                intent_1.putExtra("android.intent.extra.TEXT", audioList);
                this.startActivity(intent_1);
                handled = true;
        }

        handled = handled || super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first fully visible row and the current track are stored on every pause so they
        // survive a stop or process death.
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog, so the dialog always reflects the current fields rather than
        // those seen when it was created.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                TextView albumText;
                // Each section follows the same pattern: heading, rule and text are shown with the
                // value, or all three are hidden when the value is null or empty.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text has been laid out and
                        // the saved offset fits the content.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio259668.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the loader for pendingItem. Live streams ask StreamInfoTask for
            // listener statistics unless the uri equals lastBadHtml; other items use AssetInfoTask
            // on an asset descriptor or ArtworkTask on the uri. Each task gets a handler object
            // built from this activity and the item.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    boolean htmlIsNew = this.isNewHtml(item.uri);
                    if (htmlIsNew) {
                        this.pendingItem = item;
                        Audio259668ItemListener metadataLoaderHandler = new Audio259668ItemListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(metadataLoaderHandler);
                        this.trackInfoLoader = task;
                        task.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    Audio259668MetadataCallback handler = new Audio259668MetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(handler);
                        String path;
                        try {
                            this.trackInfoLoader = assetInfoTask;
                            path = item.uri;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder
                            // leaves the uri as it is.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor assetDescriptor = this.getAssets().openFd(path);
                            assetInfoTask.execute(assetDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoLoader = null;
                            this.pendingItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Audio259668ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        ArtworkTask artworkLoader = new ArtworkTask(handler);
                        this.trackInfoLoader = artworkLoader;
                        artworkLoader.execute(item.uri);
                    }
                }
            } else if (this.mainHandler != null) {
                this.mainHandler.post(new Audio259668ErrorTask(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored shuffle mode; any mode other than
        // SEQUENTIAL checks shuffle on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                MenuItem subItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat off is the default; the switch picks the entry for the stored mode.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                }

                MenuItem subItem = submenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes match those in setSoundWithPermission: 1, 2 and 3 become sound types 1, 2
        // and 4 for the track at pendingSoundType. A denial or an empty result does nothing, and
        // the pending fields are cleared on every path, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingSoundType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingSoundType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingSoundType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a manager-backed playlist is reloaded after a restart: an EXPANDED status starts a
        // new expansion, a SAVED one reloads the file with a one-day max age, and any other status
        // leaves the list as it is.
        if (this.playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio259668_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an active lookup is stored; onCreate treats its presence as a lookup to resume.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollView;
        // The scroll offset is read from the dialog only while it is open; otherwise nothing is
        // stored and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service once, registers the three receivers and refreshes the seek bar; onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // Binding is requested at most once until onStop resets the flags; BIND_AUTO_CREATE
        // creates the service if it is not running, and the intent carries player type 0.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            intent = new Intent("com.pelvario.chandranandini.serialindia.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so every registration is paired with one unregistration.
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts from AudioService, handled by AudioServiceReceiver.
            filter = new IntentFilter("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService.
            filter = new IntentFilter("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvario.chandranandini.serialindia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // Load, save, expand and error broadcasts from the playlist manager.
            filter = new IntentFilter("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio259668.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar in line with the service if it is already connected; otherwise
        // onServiceConnected does it.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to file unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio259668_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }

        // Unbinds whenever a bind was asked for, even if the connection never arrived, and resets
        // both flags so the next onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        // The blinking stops; it starts again when the service connects on the next start.
        if (this.progressAnimator != null && this.currentTimeView != null) {
            this.progressAnimator.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and any refresh spinner
        // is removed.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            // Play hands the activity's playlist to the service and sends the play action with the
            // playlist's current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    intent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist; otherwise
                // they move the local current index and redraw the list, so nothing plays until
                // the user presses play.
                if (this.isPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                }
            }
        }

    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means the swatch has no background color, so only the text color is applied.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(textColor);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context entries carry the playlist position in the item id and the action in the group
        // id, as set by onCreateItemContextMenu. Id -1 and unknown groups go to the base class;
        // every matched group returns true even when its checks let it do nothing.
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the ringtone, notification or alarm sound. Without the grant
                // to write system settings, that request comes first and onActivityResult resumes
                // it.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the chosen track's text, falling back to the app name when
                // buildNowPlayingText returns nothing.
                case 4:
                    if (this.contextShareEnabled) {
                        intent = null;
                        String nowPlaying;
                        if (this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(position);
                            if (item1 != null) {
                                nowPlaying = this.buildNowPlayingText(item1);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = this.getString(R.string.listening_to, AppNames.getName(this, this.defaultColor));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Opens the progress dialog, whose preparation starts the info lookup for this
                // item.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            item1.source.isLive();
                            this.pendingItem = item1;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live item, with and without autoplay;
                // without a bound cache service the request goes to AudioCacheService as an
                // intent.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null && item1.isCacheable() && !item1.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item1.uri, false, true);
                            } else {
                                intent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null && item1.isCacheable() && !item1.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item1.uri, false, false);
                            } else {
                                intent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; otherwise nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            this.audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    this.playTrackAt(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the service holds this playlist and the chosen
                // row is its current track; autoplay is turned off first.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playing = this.isPlaylistPlaying();
                        boolean isTarget = playing && this.playlist.isCurrentIndex(position);
                        if (isTarget) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                            this.startService(playIntent);
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playing = this.isPlaylistPlaying();
                        boolean isTarget = playing && this.playlist.isCurrentIndex(position);
                        if (isTarget) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                // Restart seeks the current track to 0; for any row, a bound cache service also
                // resets the stored progress for its uri to 0. The list is redrawn only when
                // something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playing = this.isPlaylistPlaying();
                        boolean isTarget = playing && this.playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (isTarget) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached audio for the item, directly or through an intent to
                // AudioCacheService.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteAudio(item1.uri);
                            } else {
                                intent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", item1.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    boolean result = super.onContextItemSelected(item);
                    return result;
            }
        } else {
            boolean menuResult = super.onContextItemSelected(item);
            return menuResult;
        }

        return handled;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Supplies audio_main to the base class; onCreate expects it to hold the recycler and the
     * music_controls stub.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * From Android M on, changing system sounds needs the write-settings grant; earlier versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50, and onActivityResult continues from there. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = type;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelvario.chandranandini.serialindia"));
                        Audio259668.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio259668.this.pendingRequestCode = -1;
                        Audio259668.this.pendingSoundType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio259668.this.pendingRequestCode = -1;
                Audio259668.this.pendingSoundType = -1;
            }
        });
    }

    /**
     * A device without a phone radio reports PHONE_TYPE_NONE; a null manager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * Takes a playlist position and a sound type of 1, 2 or 4. It needs mounted external storage,
     * a playlist, a valid position and a non-live item, and ringtones also need telephony. Each
     * failed check shows a toast; otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsSound(int position, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it, and to the service's playlist,
     * which is reshuffled only when its order differs from the local one. The mode is then stored
     * under PLAYLIST_MODE, which getShuffleMode reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSame = false;
                if (this.playlist != null) {
                    isSame = servicePlaylist.hasSameOrder(this.playlist);
                }

                if (!isSame) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        // commit stores the value before returning, so getShuffleMode sees it at once.
        SharedPreferences prefs = this.getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and stores it
     * under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }


    /**
     * Makes the given row current, looks the item up through the adapter and, when it exists and
     * the service is known, hands over the playlist and sends the play action for that index.
     * Nothing happens without an adapter item or a service instance.
     */
    private void playTrackAt(int trackPosition) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackPosition);
        }

        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", trackPosition);
                this.startService(intent);
                // Dropping titleView makes updateSeekBar set the title from the new track.
                this.titleView = null;
                // If the service is not bound yet, the same intent is used to bind; otherwise the
                // seek bar is refreshed right away.
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    this.updateSeekBar();
                }
            }
        }

    }

    /**
     * Starts a full expansion from the four resource arrays. The manager receives a playlist built
     * from an expander carrying the id and current modes, saves the result to file afterwards and
     * reports with PLAYLIST_EXPANDED; the refresh spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio259668_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.playlistId = "Audio259668/playlist_740889_633959_259668";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.activityClassName = this.getClass().getName();
        Audio259668_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259668_track_files);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259668_track_titles);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259668_track_descriptions);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259668_track_types);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259668_playlist.json");
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts, so the service finds it when it runs.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.action.SAVE", null, this, Audio259668_PlaylistManager.class);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259668_playlist.json");
        Audio259668_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise points it at the current playlist, then
     * scrolls to the row saved by savePlaylistPosition.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio259668));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so track 0 plays when the service is stopped, or when
                // it is paused on a different playlist. Example: paused on this same playlist,
                // nothing restarts.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrackAt(0);
                }

                this.refreshPending = false;
            }

        }
    }

    /**
     * The stored preference wins, defaulting to OFF; the playlist and service are consulted only
     * when no preferences object is available. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in the activity's private
     * preferences, plus the player state and current index of the playlist if there is one.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }

    }

    /**
     * True when the service holds the same playlist as the activity, whether or not sound is
     * playing; most controls use it to choose between talking to the service and changing only the
     * local list.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Puts the spinner on the refresh item when the menu exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Clears the spinner and any pending request for one.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * -1 takes the active color from the toolbar theme's primary color, keeping the previous value
     * when the theme attribute is missing; any other value is used directly. The inactive color is
     * derived from the active one through the theme; play, pause, prev, next, title and times get
     * the active tint, shuffle and repeat the inactive one until their indicators are redrawn.
     */
    private void applyToolbarTheme(int toolbarThemeColor) {
        if (toolbarThemeColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
            }
        } else {
            this.activeColor = toolbarThemeColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), this.activeColor);
        }

        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }

        ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }

    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing by back or an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playback runs on this activity's playlist; in every other case
        // play shows.
        boolean showPause = playing && this.isPlaylistPlaying();
        if(this.playButton==null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if(this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Shuffle on keeps the current icon with the active tint; sequential and any other mode reset
     * the icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the
     * active tint; OFF and any other mode use the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Looks the view up once and caches it; when the layout lacks it, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }
    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Looks the seek bar up again, since onStop nulls it. It is enabled only while the service
     * holds this playlist; with a track it takes the duration as max, sets position and total
     * time, and starts the one-second updater if playing. A position or duration of -1 shows
     * "0:00". Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int progress = this.audioService.getPosition();
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on each call. User drags seek the service only while it
                // holds this playlist, but the elapsed-time text follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio259668.this.audioService != null) {
                            if (Audio259668.this.isPlaylistPlaying()) {
                                Audio259668.this.audioService.seekTo(progress);
                            }

                            Audio259668.this.setCurrentTimeText(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The text is kept in statusText so it survives recreation and can be compared later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Null counts as not new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Brings the service's playlist in line with a freshly loaded or expanded playlist,
     * carrying over the current track and the player state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // A service playlist that differs from the activity's and is not the same playlist
                // as the new one is left in the service untouched.
                if (!servicePlaylist.sameAs(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if its item matches the
                    // service's current item; otherwise that item is searched in the new playlist,
                    // first as an item, then by uri. Example: service index 4 holds a different
                    // item and the playing one sits at 7 in the new list, so 7 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            index = newPlaylist.indexOf(currentAudioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's player state before it replaces the old one
                // in the service.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist. For every item known to the
     * cache, a record marked cached whose file is missing is marked not downloaded. With a service
     * it also queues auto-downloads, resets stale PLAYING or STREAMING states and sets the playing
     * item's state. onPostExecute redraws the list only if something changed.
     */
    final class CacheStatusTask extends android.os.AsyncTask {
        /**
         * The activity whose playlist and services are read; doInBackground dereferences it, so it
         * must be set before execute.
         */
        Audio259668 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean getEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem playing;
                int size;
                int i;
                AudioItem item;
                String uri;
                boolean isPlaying;
                CacheItem cacheItem;
                if (this.activity.audioService != null) {
                    // isPlaying here means the service holds this playlist; otherwise
                    // AudioItem.empty() stands in for the playing item so no row matches it.
                    isPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    if (isPlaying) {
                        playing = this.activity.audioService.getCurrentItem();
                    } else {
                        playing = AudioItem.empty();
                    }

                    size = this.activity.playlist.size();

                    // The loop stops early once the task is cancelled, as onStop does.
                    for (i = 0; i < size && !this.isCancelled(); ++i) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isPlaying1 = item.isSameAs(playing);
                            if (this.activity.audioCacheService.isKnown(uri)) {
                                cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    // With caching disabled, exists stays false, so every cached
                                    // record is marked not downloaded.
                                    if (getEnabled && this.activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        File cachedFile = new File(this.activity.audioCacheService.getFilePath(uri));
                                        exists = cachedFile.exists();
                                    }

                                    if (!exists) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded when auto-download is on; otherwise
                                // a row showing PLAYING or STREAMING that is no longer the playing
                                // item is reset to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isPlaying1)) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row being played gets STREAMING or PLAYING from the service, or
                            // PAUSED when the service is paused.
                            if (isPlaying && isPlaying1) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only missing cache files are checked.
                    size = this.activity.playlist.size();

                    for (i = 0; i < size && !this.isCancelled(); ++i) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (this.activity.audioCacheService.isKnown(uri)) {
                                cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (getEnabled && this.activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        File cachedFile = new File(this.activity.audioCacheService.getFilePath(uri));
                                        exists = cachedFile.exists();
                                    }

                                    if (!exists) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * result is the Boolean returned by doInBackground; a cancelled task never redraws.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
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

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playlist manager broadcasts into activity state. On PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED the manager's loaded playlist replaces the activity's, takes the stored
     * modes, is synced into the service and shown; PLAYLIST_NOT_LOADED starts an expansion, and an
     * ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean appPlaying = false;
            String action = intent.getAction();
            if ("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // appPlaying is computed before the playlist field changes: the service has no
                // playlist or holds the old one, so it should follow the new one.
                if (Audio259668.this.audioService != null && (Audio259668.this.audioService.getPlaylist() == null || Audio259668.this.audioService.getPlaylist().isSamePlaylist(Audio259668.this.playlist))) {
                    appPlaying = true;
                }

                Playlist.RepeatMode repeatMode = Audio259668.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio259668.this.getShuffleMode();
                Playlist loadedPlaylist = Audio259668_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio259668.this.playlist = loadedPlaylist;
                    Audio259668.this.playlist.repeatMode = repeatMode;
                    Audio259668.this.playlist.shuffleMode = shuffleMode;
                    Audio259668.this.syncServicePlaylist(Audio259668.this.playlist);

                    Audio259668.this.refreshPlaylistView();
                    Audio259668.this.updateShuffleIndicator(Audio259668.this.getShuffleMode());
                    Audio259668.this.updateRepeatIndicator(Audio259668.this.getRepeatMode());
                    // A loaded playlist is written back to file right away.
                    Audio259668.this.savePlaylistFile();
                    if (appPlaying) {
                        Audio259668.this.audioService.setPlaylist(Audio259668.this.playlist);
                        Audio259668.this.audioService.startIndex = 0;
                    }

                    // The seek bar is refreshed, and a paused service starts the blinking time.
                    Audio259668.this.updateSeekBar();
                    if (Audio259668.this.audioService != null && Audio259668.this.isPlaylistPlaying()) {
                        if (Audio259668.this.audioService.getState() == AudioService.PlayerState.Paused) {
                            if (Audio259668.this.progressAnimator != null) {
                                Audio259668.this.progressAnimator.start();
                            }
                        }
                    }
                }
            } else if ("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio259668.this.expandPlaylist();
            } else if ("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio259668.this.audioService != null && (Audio259668.this.audioService.getPlaylist() == null || Audio259668.this.audioService.getPlaylist().isSamePlaylist(Audio259668.this.playlist))) {
                    appPlaying = true;
                }

                Playlist.RepeatMode repeatMode = Audio259668.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio259668.this.getShuffleMode();
                Playlist loadedPlaylist = Audio259668_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio259668.this.playlist = loadedPlaylist;
                    Audio259668.this.playlist.repeatMode = repeatMode;
                    Audio259668.this.playlist.shuffleMode = shuffleMode;
                    Audio259668.this.syncServicePlaylist(Audio259668.this.playlist);

                    Audio259668.this.refreshPlaylistView();
                    Audio259668.this.updateShuffleIndicator(Audio259668.this.getShuffleMode());
                    Audio259668.this.updateRepeatIndicator(Audio259668.this.getRepeatMode());
                    if (appPlaying) {
                        Audio259668.this.audioService.setPlaylist(Audio259668.this.playlist);
                        Audio259668.this.audioService.startIndex = 0;
                    }
                }

                // Expansion has finished, so the spinner goes even when no playlist came back.
                Audio259668.this.hideRefreshAction();
            } else if ("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist has been saved
            } else if ("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio259668.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Mirrors playback broadcasts into the controls, but only while the service holds this
     * activity's playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio259668.this.isPlaylistPlaying()) {
                if ("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.STATE");
                    intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
                    // STATE carries a PlayerState name; valueOf throws for anything else.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                    switch (playerState) {
                        // Preparing shows the new title, the pause button and a steady 0:00.
                        case Preparing:
                            if (Audio259668.this.audioService != null) {
                                Audio259668.this.setTrackTitle(Audio259668.this.audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (Audio259668.this.progressAnimator != null && Audio259668.this.currentTimeView != null) {
                                Audio259668.this.progressAnimator.stop();
                                Audio259668.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio259668.this.seekBar != null) {
                                Audio259668.this.seekBar.setProgress(0);
                            }

                            Audio259668.this.setCurrentTimeText("0:00");
                            break;
                        // Playing refreshes the seek bar, which also starts the updater, and stops
                        // any blinking.
                        case Playing:
                            Audio259668.this.updateSeekBar();
                            Audio259668.this.updatePlayPauseButtons(true);
                            if (Audio259668.this.progressAnimator != null && Audio259668.this.currentTimeView != null) {
                                Audio259668.this.progressAnimator.stop();
                                Audio259668.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and makes the elapsed time blink.
                        case Paused:
                            Audio259668.this.updatePlayPauseButtons(false);
                            if (Audio259668.this.progressAnimator != null) {
                                Audio259668.this.progressAnimator.start();
                            }
                            break;
                        // Stopped resets the bar and time, shows play, stops blinking and blanks
                        // the title unless it already reads no_track.
                        case Stopped:
                            if (Audio259668.this.seekBar == null) {
                                Audio259668.this.seekBar = (SeekBar) Audio259668.this.findViewById(R.id.seekbar);
                            }

                            if (Audio259668.this.seekBar != null) {
                                Audio259668.this.seekBar.setProgress(0);
                            }

                            Audio259668.this.setCurrentTimeText("0:00");
                            Audio259668.this.updatePlayPauseButtons(false);
                            if (Audio259668.this.progressAnimator != null && Audio259668.this.currentTimeView != null) {
                                Audio259668.this.progressAnimator.stop();
                                Audio259668.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio259668.this.statusText != null && !Audio259668.this.statusText.equals(Audio259668.this.getString(R.string.no_track))) {
                                Audio259668.this.setTrackTitle("");
                            }
                    }

                    // Rows are redrawn after every state change so they reflect the new state.
                    RecyclerView.Adapter adapter = Audio259668.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio259668.this.seekBar != null) {
                        // SEEK_POSITION defaults to 0 when missing.
                        int progress = intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.SEEK_POSITION", 0);
                        Audio259668.this.seekBar.setProgress(progress);
                        Audio259668.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                } else if ("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; when the service is stopped and the title is not
                    // already no_track, the text is blanked instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio259668.this.getString(R.string.no_track);
                    } else if (Audio259668.this.audioService != null && Audio259668.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio259668.this.statusText != null && !Audio259668.this.statusText.equals(Audio259668.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    Audio259668.this.setTrackTitle(nowPlayingText);
                } else if (!"com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED".equals(action)) {
                    // An error message replaces the title; TRACK_CHANGED leaves everything as it
                    // is.
                    if ("com.pelvario.chandranandini.serialindia.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio259668.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }

        }
    }

}
