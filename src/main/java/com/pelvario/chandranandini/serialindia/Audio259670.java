/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through AudioService,
 * which the activity binds and also starts with intents. onCreate gets the playlist by one of
 * three routes: it builds it from resource arrays, asks Audio259670_PlaylistManager to load or
 * expand it, or waits while the manager is busy. The manager's broadcasts hand the finished
 * playlist back through PlaylistManagerReceiver. onStart binds the service and registers three
 * receivers, and onStop undoes both, so broadcast playback state is applied only between those
 * calls. The activity's playlist, the service's playlist and the stored shuffle and repeat
 * preferences are kept in step by several methods, and an item context menu adds ringtone, share,
 * track-info and cache actions behind runtime permission checks.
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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with a playlist position.
 */
public class Audio259670 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Context-menu group ids: the group picks the action and the menu item id carries the playlist
     * position. onContextItemSelected tests groups 1 to 4 by literal numbers, and
     * checkPermissionThenSetRingtone reuses them as permission request codes, so the first four
     * values must stay 1, 2, 3 and 4.
     */
    private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * Cache, playback, restart and delete actions use groups 11 to 19, which onContextItemSelected
     * dispatches by these constants.
     */
    private static final int CONTEXT_GROUP_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_CACHE_IN_BACKGROUND = 12;
    private static final int CONTEXT_GROUP_FORCE_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY_WAIT = 14;
    private static final int CONTEXT_GROUP_PLAY_IMMEDIATE = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESTART = 18;
    private static final int CONTEXT_GROUP_DELETE_CACHED = 19;

    /**
     * Created lazily and reused by showToast, so a quick second message replaces the text of the
     * first instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Background colour from the toolbar swatch, applied to the controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Colour for active controls and for shuffle or repeat when switched on; applyToolbarColors
     * replaces this default with a theme or swatch colour.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Dimmed colour for the shuffle and repeat icons when they are off; applyToolbarColors derives
     * it from accentColor through the toolbar theme.
     */
    private int iconTint = 0xDFFFFFFF;

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the "material"
     * theme is in use.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * -1 means the app name id has not been looked up yet; onCreate fills it once from AppNames,
     * and both share actions use it for their fallback text.
     */
    int appId = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Screen rotation captured in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It survives
     * recreation through the "StatusText" key and is compared with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;
    /**
     * These views are looked up lazily by their setters; trackTitleView is reset to null by
     * playTrackAt and onStop so that the next updateSeekBarState writes a fresh title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most actions check it
     * for null because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Set as soon as bindService is called so that onStart and playTrackAt do not bind twice while
     * a connection is pending; onStop clears it after unbinding.
     */
    private boolean serviceBindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Feature switches: the first four decide which context-menu entries onCreateItemContextMenu
     * adds and whether onContextItemSelected acts on them; shareActionEnabled decides whether the
     * toolbar share action is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The activity's playlist. After onServiceConnected or a playlist broadcast it may be the same
     * object the service plays, so changes to its index and modes made here can reach the service
     * directly.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * Cancelled and dropped in onStop, so a background sync does not outlive the visible activity.
     */
    private AudioCacheSyncTask cacheSyncTask;

    /**
     * Flashes the elapsed-time label while playback is paused. Each run applies the current
     * blinkVisible and then flips it, so starting from false the first run hides the label and the
     * next shows it again. Code that stops the blinker sets the label visible itself.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility that the next blink will apply; true means show.
     */
    private boolean blinkVisible = false;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's description, saved and restored so that a recreated dialog
     * reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track-info dialog; an empty or null value hides that section's heading,
     * divider and text in onPrepareDialog. All of them are saved in onSaveInstanceState and read
     * back in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onPrepareDialog starts a loader for it, showTrackInfo and
     * cancellation clear it, and it is parcelled so that a fetch in progress restarts after
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info loader; the progress dialog's cancel handler and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoLoader metadataTask;
    /**
     * Compared with a live stream's uri by hasNewMetadataHtml to decide whether to fetch stream
     * info; volatile so that a write on one thread is seen by reads on another.
     */
    volatile String lastMetadataHtml;
    /**
     * True when the track resources have to be expanded by Audio259670_PlaylistManager; it enables
     * the refresh action, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshTrackList starts track 0; onCreate resets
     * it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    /**
     * True while the track-info dialog is meant to be on screen; it is saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null when the menu is not built yet or refreshNeeded was false;
     * the spinner methods check it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so that onCreateOptionsMenu can
     * show the spinner once refreshMenuItem is found.
     */
    private boolean progressPending;
    /**
     * Whether the toolbar keeps its refresh action; it is set for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread, so
     * runnables posted from loader callbacks run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second. It copies the position into the seek bar and the elapsed
     * label, then reposts itself through the seek bar only while the service reports playing, so
     * the loop ends on its own after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs on each bind. It stores the service, syncs the seek bar, starts the blinker when the
     * service is paused, reconciles the two playlists, then redraws the shuffle and repeat icons
     * from the stored preferences.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() is called once and the result
            // is kept in audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBarState();
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist gets the activity's, at start index 0 with autoplay
                // off, so binding alone does not start sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // recyclerView must already be set; onCreate sets it before onStart binds.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }
        // Only the flag is reset; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connect the cache service loads its index from the file named for this activity; on
     * disconnect the flag and the cache session are dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Audio259670_cache.dat");
        }
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Maps a RingtoneManager type to its user-facing label for toasts. Any other value throws
     * IllegalArgumentException, so callers map the menu group codes to TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM before this is reached.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:      typeName = getString(R.string.ringtone);           break;
            case RingtoneManager.TYPE_NOTIFICATION:  typeName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM:         typeName = getString(R.string.alarm_sound);        break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Records the text in statusText first, so it is kept for saving even when the view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the label once and caches it; if the view is missing, the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Re-reads the seek bar on every call because onStop nulls it. The bar is enabled only when
     * the bound service plays this playlist. Its max then becomes the track duration, the position
     * and both time labels are filled, a one-second updater starts if playing, a drag listener is
     * installed and the play and pause buttons are matched to the service. Otherwise the bar is
     * disabled and its position left as it is.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is written only when the cached view was cleared, which
                    // playTrackAt and onStop do, so a title already set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar then goes to 0 and
                    // the label to "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Duration is read again for the label; -1 likewise shows "0:00".
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces any earlier one on each call. Only changes with fromUser
                // set act: they seek the service while it plays this playlist and update the
                // label, so setProgress calls from the updater never seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows exactly one of the two buttons: pause when playing and the service holds this
     * playlist, and play in every other case, including playback of another playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean replacePlayWithPause = false;
        if (isPlaying == true && isPlayingThisPlaylist()) {
            replacePlayWithPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (replacePlayWithPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (replacePlayWithPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first fully visible list row under "listIndex" for refreshTrackList to scroll
     * back to. It also stores the playlist's player state name and current index, all in this
     * activity's private preferences. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list; 0 is stored instead.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored by the time the caller
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the share text. Credits among composer, conductor and orchestra are appended in that
     * order in parentheses, and the uri follows when the item allows sharing it. Example: title
     * "Song", composer "A" and orchestra "C" give "Song (A, C)". With no title the uri is used.
     * A non-empty result goes through the listening_to format.
     */
    private String buildTrackTitle(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String composer = item.artist;
                String conductor = item.album;
                String orchestra = item.year;
                // The composer, conductor and orchestra credits are taken from the item's artist,
                // album and year fields.
                boolean hasComposer = (composer != null && composer.length() > 0);
                boolean hasConductor = (conductor != null && conductor.length() > 0);
                boolean hasOrchestra = (orchestra != null && orchestra.length() > 0);
                // Breaking out of this labelled block skips the parenthesised credits when none of
                // the three is present, so a plain title stays unchanged.
                just_title: {
                    if (!hasComposer && !hasConductor && !hasOrchestra) {
                        break just_title;
                    }
                    itemTitle += " (";
                    if (hasComposer) {
                        itemTitle += composer;
                        if (hasConductor) {
                            itemTitle += ", " + conductor;
                        }
                        if (hasOrchestra) {
                            itemTitle += ", " + orchestra;
                        }
                    } else if (hasConductor) {
                        itemTitle += conductor;
                        if (hasOrchestra) {
                            itemTitle += ", " + orchestra;
                        }
                    } else if (hasOrchestra) {
                        itemTitle += orchestra;
                    }
                    itemTitle += ")";
                }
                // Example: title "Song" with no credits and a visible uri "u" gives "Song u"
                // before formatting.
                if (item.isUrlVisible()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    trackTitle = itemTitle + item.uri;
                } else {
                    trackTitle = itemTitle;
                }
            } else {
                // Without a title the uri alone is used, whatever isUrlVisible says; an empty uri
                // leaves the result empty.
                String itemLinkUrl = item.uri;
                if (itemLinkUrl != null && itemLinkUrl.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        // An empty result stays empty rather than being formatted, so callers can detect it and
        // substitute the app name.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * True only when both the service and the playlist exist and isSamePlaylist matches the
     * service's playlist; the play button, the seek bar and the broadcast handling all depend on
     * it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio259670.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Lower-cases the prefix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads "PLAYLIST_MODE" from the shared preferences file that setShuffleMode writes,
     * defaulting to SEQUENTIAL. The fallback to the playlist's or service's mode applies only when
     * no preferences object is returned. A stored string that names no ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle drawable with the inactive tint; SHUFFLE
     * keeps the current drawable and only recolours it with the accent. A null mode throws in the
     * switch.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same scheme as loadShuffleMode, using the key "REPEAT_MODE" and defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this filter, so the accent colour is
                    // what ends up on screen.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, then to the
     * service's playlist, then redraws the icon, stores the mode under "PLAYLIST_MODE" and shows
     * the optional toast. Switching to SEQUENTIAL only sets the field; any reordering is left to
     * Playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When both fields hold the same Playlist object, the first shuffle has
                    // already reordered it and hasSameOrder holds, so it is not shuffled a second
                    // time; a separate copy in the service is shuffled on its own.
                    if (!audioPlaylist.hasSameOrder(playlist)) {
                        audioPlaylist.shuffle();
                    }
                } else {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through its setter and the activity's playlist through the field;
     * the choice is stored under "REPEAT_MODE" so that loadRepeatMode and the menu reflect it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Marks the position current. Then, if the adapter yields an item and the service is bound, it
     * hands over the playlist and starts the play action with the position as TRACK_INDEX.
     * Starting the service as well as binding keeps it running after the activity unbinds. Without
     * a bound service nothing is started and only the index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, so position must be an adapter position, and
            // recyclerView must be set.
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", position);
            startService(i);
            // Cleared so that the next updateSeekBarState writes the title of the new track.
            trackTitleView = null;
            // A bind is requested if none is active, and onServiceConnected then refreshes the
            // seek bar; when already bound, the refresh happens here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, then the item
     * itself. Live streams cannot be used, and a ringtone needs telephony. When all checks pass,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type; each
     * failure shows a long toast instead.
     */
    private void setRingtoneOfType(int itemIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(Audio259670.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio259670.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio259670.this, SetRingtoneService.class);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio259670.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio259670.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio259670.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M the write-settings permission is granted at install, so true is returned;
     * from M on, Settings.System.canWrite reports whether the user has allowed it.
     */
    private boolean canWriteSettings() {
        boolean haveWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            haveWriteSettings = Settings.System.canWrite(this);
        }
        return haveWriteSettings;
    }

    /**
     * Hold a ringtone request across the permission dialog or the settings screen.
     * pendingRingtoneType holds the menu group code 1 to 3, and -1 in both means nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Takes the menu group code (1 ringtone, 2 notification, 3 alarm) and reuses it as the
     * permission request code, so onRequestPermissionsResult can tell which sound to set. When
     * storage permission is already granted, it maps the code to a RingtoneManager type, sets the
     * sound at once and clears the pending pair.
     */
    private void checkPermissionThenSetRingtone(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog comes first when the user has denied the permission before; OK
            // then asks the system, while the other button or cancelling clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonID) {
                        switch (buttonID) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio259670.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Codes other than 1 to 3 do nothing.
            switch (ringtoneType) {
                case 1: setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);     break;
                case 2: setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);        break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package with request code 50; onActivityResult picks the request up again from the
     * stored pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int buttonID) {
                switch (buttonID) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelvario.chandranandini.serialindia"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons and tells them apart by buttonID; the cancel
     * listener covers dismissal with Back.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A textColor of -1 means no swatch colour. The accent then comes from the toolbar theme's
     * primary colour, or keeps its current value when the theme attribute is absent. iconTint is
     * derived from the accent as its inactive shade. The accent goes to play, pause, prev, next
     * and the three text labels; iconTint goes to shuffle and repeat, which the icon updaters
     * later recolour by mode.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            accentColor = textColor;
        }
        iconTint = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconTint = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; when no manager is
     * returned, the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True for a non-null string that differs from lastMetadataHtml; the call has no side effects.
     */
    private boolean hasNewMetadataHtml(String html) {
        return (html != null && !html.equals(lastMetadataHtml));
    }

    /**
     * Receives the loaded info and posts the work to handler, so the dialogs are handled on the
     * main thread. It clears the running task and the pending item, removes the progress dialog,
     * fills the dialog fields and opens the track-info dialog, whose views onPrepareDialog then
     * sets.
     */
    void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // No stream info, or the shared empty instance, gives just the item title and
                    // an empty status, which hides that section.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A song title follows the item title after a blank line: "Station" and
                        // "Song" give "Station", two line separators, then "Song".
                        String separator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status lines, one per line: online or offline from the online flag, then
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = (
                                (streamInfo.online != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                                 getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
                                 getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
                                 getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
                                 getString(R.string.metadata_bitrate, streamInfo.bitrate));
                    }
                    // Artist, album and year are set empty here, so their sections stay hidden for
                    // info shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewMetadataHtml(item.uri);
                }
            });
        }
    }

    /**
     * With the menu built, the refresh item is replaced by a progress view; otherwise
     * progressPending records the request for onCreateOptionsMenu.
     */
    private void showRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any pending spinner request.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Builds the controls and the list, restores saved state, then gets a playlist. It asks
     * Audio259670_PlaylistManager to load or expand it, builds it directly from resource arrays,
     * or, when the manager is already busy, waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio259670_activity_title);
        // The stub is swapped for the music controls layout; with NO_ID the inflated root keeps
        // the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play, pause, prev, next, shuffle and repeat buttons all route to onClick; missing
        // buttons are skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used without a null check, so the layout must contain R.id.recycler;
        // later methods also rely on it being set.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up only once per instance.
        if (appId == -1) {
            appId = AppNames.getAppNameId(this);
        }
        boolean hasPendingTrackInfo = false;
        // These keys must match the ones written in onSaveInstanceState. A parcelled
        // pendingTrackItem means a track-info fetch was running, which also changes the reload age
        // limit below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasPendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown straight away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaylistRefresh = false;
        // Work starts only when the manager is idle. An expandable playlist is loaded from the
        // saved JSON file with a one-day age limit, or 0 when the track-info dialog is showing or
        // being prepared. A plain playlist is built right here and shown immediately.
        if (!Audio259670_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio259670_track_types, R.array.Audio259670_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist((showingTrackInfo == false && hasPendingTrackInfo == false)? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // Uses the same playlist id, stored modes and activity class name that
                // expandPlaylist uses for its base playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio259670/playlist_740889_633959_259670";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio259670_track_files, R.array.Audio259670_track_titles, R.array.Audio259670_track_descriptions, R.array.Audio259670_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.activityClassName = this.getClass().getName();
                playlist = trackExpander.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy, its later broadcast supplies the playlist. Expandability
            // is recomputed only on a fresh start, because a restored bundle already held it. The
            // spinner is shown while an expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio259670_track_types, R.array.Audio259670_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio259670_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the colours from the theme; onToolbarSwatchReady may apply swatch colours
        // later.
        applyToolbarColors(-1);
    }

    /**
     * Creates the adapter on first use, with the activity as context, click listener and
     * context-menu listener; otherwise it swaps the playlist into the existing adapter. It then
     * scrolls to the row saved by savePlaybackState.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio259670));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or paused on another
            // playlist; playback of this playlist is left alone. The flag is cleared once this
            // check runs.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() == true && !isPlayingThisPlaylist)) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Checks the submenu entries from the stored modes rather than from the playlist, so the menu
     * matches the icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            MenuItem menuItem = null;
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            MenuItem menuItem = null;
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:        menuItemId = R.id.repeat_mode_off;    break;
                    case ONE_TRACK:  menuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuItemId = R.id.repeat_mode_all;    break;
                    default:         menuItemId = R.id.repeat_mode_off;    break;
                }
                menuItem = repeatSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed. The refresh item is kept
     * only when refreshNeeded, and a spinner requested earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base activity's three-argument overload, passing the inflater and
        // false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Context-menu entries carry the playlist position as item id and the action as group id. An
     * item id of -1 goes to the base class; an unknown group returns the base class's result
     * directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int groupId = item.getGroupId();
        int menuItemId = (int)item.getItemId();
        if (menuItemId != -1) {
            int index = menuItemId;
            switch (groupId) {
                // Ringtone, notification and alarm share one flow. Without write-settings access
                // the system screen is requested first; otherwise storage permission is checked
                // and the sound is set.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Shares buildTrackTitle's text, or "listening to" with the app name when that
                // text is empty, as plain text in an ACTION_SEND intent.
                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackTitle = buildTrackTitle(audioItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to,
                                            AppNames.getName(Audio259670.this, appId));
                                }
                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                            } else {
                                Toast.makeText(Audio259670.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio259670.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // loader that fills the track-info dialog.
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.source.isLive();
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Both play groups start the chosen track the same way.
                case CONTEXT_GROUP_PLAY_WAIT:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_GROUP_PLAY_IMMEDIATE:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; other rows are ignored.
                case CONTEXT_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean affectedSelectedItem = false;
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(index)) {
                            affectedSelectedItem = true;
                        }
                        if (affectedSelectedItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio259670.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case CONTEXT_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean affectedSelectedItem = false;
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(index)) {
                            affectedSelectedItem = true;
                        }
                        if (affectedSelectedItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio259670.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // For the current track of the playing playlist, playback seeks to 0 and the
                // cached progress resets. For any other row only the cached progress resets, and
                // only while the cache service is bound. The list redraws when either happened.
                case CONTEXT_GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean affectedSelectedItem = false;
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(index)) {
                            affectedSelectedItem = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            affectedSelectedItem = true;
                        }
                        if (affectedSelectedItem) {
                            RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Needs a bound cache service; without one nothing happens.
                case CONTEXT_GROUP_FORCE_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.download(audioItem.uri, true, false);
                        }
                    }
                    break;
                // Live and non-cacheable items are skipped. A bound cache service downloads
                // directly; otherwise a DOWNLOAD intent starts the service with the uri and
                // autoplay off.
                case CONTEXT_GROUP_CACHE_IN_BACKGROUND:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Same as the background case but with autoplay on, so the track plays once
                // cached.
                case CONTEXT_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Deletes through the bound cache service, or through a DELETE intent when it is
                // not bound.
                case CONTEXT_GROUP_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * A negative index is ignored; otherwise the tapped row starts playing.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Entries are added only for a valid position, each with the position as item id so
     * onContextItemSelected can find the track. The header shows the title, and track info is
     * offered, only when the item exists; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and the player on a background
     * thread, and the activity field must be set before execute. A cached item whose file is
     * missing, or every cached item when caching is off, is marked not downloaded. Queued items
     * are downloaded when auto-download is on. PLAYING or STREAMING records of tracks that are not
     * current become STOPPED, and the current track takes the player's state. The Boolean result
     * tells onPostExecute whether to redraw.
     */
    final class AudioCacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio259670 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so changes made during the loop are not
                // seen.
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                boolean deleteEnabled = CacheSettings.isCachingEnabled();
                if (activity.audioService != null) {
                    boolean inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    boolean isCurrentTrack;
                    AudioItem currentItem;
                    if (inPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // An empty placeholder when another playlist plays, so isSameAs matches no
                        // item and no track counts as current.
                        currentItem = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    // isCancelled is checked for each item, so cancel(true) in onStop ends the
                    // loop early.
                    for (int i = 0; i < n && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String itemUri = item.uri;
                            isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isKnown(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached == true) {
                                    // A record counts as present only if caching is enabled, the
                                    // uri is non-empty and the file exists; with caching disabled,
                                    // every cached record is reset.
                                    boolean found = deleteEnabled && activity.audioCacheService != null && itemUri != null && itemUri.length() > 0 && new File(activity.audioCacheService.getFilePath(itemUri)).exists();
                                    if (!found) {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued record is downloaded in the background without
                                // autoplay; live and non-cacheable items stay queued.
                                if (downloadEnabled == true && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() == true && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (inPlaylist == false || isCurrentTrack == false) {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Applies whether or not the cache already knows the uri; a current
                            // track that is neither playing nor paused is left unchanged.
                            if (inPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service only the missing-file check runs, and player
                    // states are not touched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isKnown(itemUri)) {
                                CacheItem aci2 = activity.audioCacheService.getItem(itemUri);
                                if (aci2.cached == true) {
                                    boolean found = deleteEnabled && activity.audioCacheService != null && itemUri != null && itemUri.length() > 0 && new File(activity.audioCacheService.getFilePath(itemUri)).exists();
                                    if (!found) {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task's result type is Object.
            return new Boolean(changed);
        }
        /**
         * Runs on the main thread; the list redraws only when the task was not cancelled and a
         * record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if (isCancelled() == false && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Type and title strings handed to the base class for analytics; getActivityTitleForAnalytics
     * is also called after the playback actions.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio259670_activity_title);
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The parent counts as reachable only when the "material" theme is in use.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Content comes from the audio_main layout, which must contain R.id.recycler for onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView((int)R.layout.audio_main);
    }

    /**
     * Only expandable playlists are reloaded. After the ad refresh, an EXPANDED manager status
     * triggers a fresh expansion and SAVED a reload with a one-day age limit; other statuses leave
     * the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio259670_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Ids of the managed dialogs opened with showDialog; onCreateDialog builds them and
     * onPrepareDialog refreshes them on every show.
     */
    static final private int DIALOG_TRACK_INFO = 2;
    static final private int DIALOG_GETTING_TRACK_INFO = 3;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int buttonID) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running loader and removes the dialog so the next request
                // builds a new one; with no loader running, the cancel does nothing further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called before every show of a managed dialog. For track info it fills each section and hides
     * the empty ones; for the progress dialog it starts the loader that matches the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Filled only while showingTrackInfo is set, which showTrackInfo and restored
                // state provide.
                if (showingTrackInfo == true && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each section is a heading, a divider and a text; all three show together
                    // when the value is non-empty and hide together otherwise.
                    View artistHeadingView = (View)trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = (View)trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = (View)trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = (View)trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = (View)trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = (View)trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = (View)trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = (View)trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out, when
                            // the content height is known.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Copied into a local variable because showTrackInfo clears the field once results
                // arrive.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams fetch stream info only when the uri differs from
                    // lastMetadataHtml; otherwise the dialog opens at once with empty stream info.
                    if (trackItem.source.isLive() == true) {
                        if (hasNewMetadataHtml(trackItem.uri) == true) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask metadataLoadTask = new StreamInfoTask(new TrackItemListener(this, trackItem));
                            metadataTask = metadataLoadTask;
                            metadataLoadTask.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    } else {
                        // Bundled assets are read through a file descriptor from the asset
                        // manager; any other uri goes to ArtworkTask. Both report through the same
                        // listener.
                        pendingTrackItem = trackItem;
                        TrackInfoLoadedListener callback = new TrackInfoLoadedListener(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            metadataTask = assetInfoTask;
                            try {
                                String assetPath = trackItem.uri;
                                // A non-empty playlist folder prefixes the asset path: folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3".
                                String strippedFolder = playlist != null ? playlist.folder : null;
                                if (strippedFolder != null && !"".equals(strippedFolder)) {
                                    assetPath = strippedFolder + "/" + assetPath;
                                }
                                assetInfoTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackRunnable(this, trackItem));
                                }
                            }
                        } else {
                            ArtworkTask artworkLoadTask = new ArtworkTask(callback);
                            metadataTask = artworkLoadTask;
                            artworkLoadTask.execute(trackItem.uri);
                        }
                    }
                } else {
                    // With no pending item, TrackInfoErrorRunnable is posted.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Transport buttons act through the service's actions. Play and pause need a bound service.
     * Prev and next go to the service when it plays this playlist; otherwise they only move the
     * activity's own selection and redraw the list. Shuffle toggles the stored mode and repeat
     * cycles it.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over the activity's playlist and starts at its current index, or
                    // 0 without a playlist. Unlike playTrackAt, it leaves autoplay and the cached
                    // title view as they are.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    i.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", index);
                    i.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With another playlist playing, prev only changes this playlist's current index
                // and redraws the list; nothing is sent to the service.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio259670.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio259670.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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

    /**
     * Asks the manager service to read the saved playlist file, passing maxAgeMillis as the age
     * limit. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent("com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.action.LOAD", null, this, Audio259670_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259670_playlist.json");
        loadPlaylistIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * The playlist is placed in the manager's static slot before the save intent is started.
     */
    private void savePlaylistFile() {
        Intent savePlaylistIntent = new Intent("com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.action.SAVE", null, this, Audio259670_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259670_playlist.json");
        Audio259670_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Seeds the manager's slot with a base playlist carrying this activity's id and stored modes.
     * It then sends the resource array ids to expand and asks for the result to be saved to the
     * same file that loadPlaylist reads. The toolbar spinner runs until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio259670_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio259670/playlist_740889_633959_259670";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio259670_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259670_track_files);
        expandIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259670_track_titles);
        expandIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259670_track_descriptions);
        expandIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259670_track_types);
        expandIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259670_playlist.json");
        expandIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshMenuItem();
    }

    // Hands the new playlist to the service, keeping the service's current track selected when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds the activity's current playlist, no index repair
                // is needed. When it plays an unrelated playlist, the method returns early and the
                // service keeps it.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if its item is the one the
                    // service is playing. Otherwise the playing item is looked up in the new
                    // playlist, first by item and then by uri. Example: the service plays item X
                    // and the new playlist holds X at 6, so 6 becomes current.
                    if (servicePlaylistTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioService_currentItem = audioService.getCurrentItem();
                        if (audioService_currentItem != null) {
                            servicePlaylistTrackIndex = newPlaylist.indexOf(audioService_currentItem);
                            if (servicePlaylistTrackIndex == -1) {
                                servicePlaylistTrackIndex = newPlaylist.indexOfUri(audioService_currentItem.uri);
                            }
                        } else {
                            servicePlaylistTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(servicePlaylistTrackIndex) == true) {
                        newPlaylist.setCurrentIndex(servicePlaylistTrackIndex);
                    }
                }
                // The player state is copied so the new playlist reports the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * goto_current_track only shows a toast. Share prefers the service's now-playing text plus the
     * uri if visible, then the playlist's current item, then the app name. Refresh saves the
     * scroll position and expands again. The shuffle cases leave handled false, so the base class
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(Audio259670.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    // The placeholder shown when nothing plays is not shared as a title.
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isUrlVisible()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        trackTitle = buildTrackTitle(audioItem);
                    }
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            AppNames.getName(this, appId));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Keys mirror the ones read in onCreate. The dialog's scroll offset is read from its view and
     * written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Flags a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A background of -1 leaves the controls bar colour alone; textColor goes to
     * applyToolbarColors, where -1 means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Binds the audio service once per start with the START action and player type 0, then
     * registers the three receivers. Each receiver is created only when null, matching onStop,
     * which unregisters and nulls them. The final seek-bar update uses whatever service reference
     * is already held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioServiceIntent = new Intent("com.pelvario.chandranandini.serialindia.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBarState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds even a bind still pending, stops the blinker, unregisters
     * the receivers and drops cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable == true && !Audio259670_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBindRequested is included because bindService was called even if
        // onServiceConnected has not run yet, and that call needs a matching unbindService.
        if (serviceBound == true || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The blinking stops; it starts again when the service connects on the next start.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenuItem();
    }

    /**
     * Cancels a running info loader and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Request codes 1 to 3 are the menu group codes sent by checkPermissionThenSetRingtone; a
     * grant sets the matching sound for pendingItemIndex. The pending pair is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. If access is now granted and a request is
     * pending, it continues with the storage permission check; otherwise the request is dropped.
     * The base class is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    checkPermissionThenSetRingtone(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the activity's,
     * takes the stored modes, is reconciled with the service and shown. A load failure starts an
     * expansion, and an error with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced because it compares the service with the
                // old playlist: true when the service has no playlist or plays this one.
                boolean keepPlaylistSelection = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist managerPlaylist = Audio259670_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // A loaded playlist is written back at once; an expanded one is not, since
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylistFile();
                    // Only then is the service switched to the new playlist object.
                    if (keepPlaylistSelection) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarState();
                    // If the service is paused on this playlist, the time starts blinking, as on a
                    // fresh connection.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepPlaylistSelection = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist managerPlaylist = Audio259670_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (keepPlaylistSelection) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                hideRefreshMenuItem();
            } else if (!"com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this
     * playlist; broadcasts at other times are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                } else if ("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A real text that arrives while the service is
                    // stopped is blanked when a title other than no_track is already shown.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlayerState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.STATE");
                    intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlayerState name; null or unknown text makes
                    // valueOf throw.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                    switch (playerState) {
                        // Preparing shows the pause button, stops the blinker and resets the
                        // position to 0 for the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Playing does a full seek-bar refresh, which also restarts the one-second
                        // updater.
                        case Playing:
                            updateSeekBarState();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused swaps to the play button and starts the blinking time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped resets the position and the blinker; the title is blanked unless
                        // it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows reflect the new state.
                    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (!"com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED".equals(action)
                        && "com.pelvario.chandranandini.serialindia.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
