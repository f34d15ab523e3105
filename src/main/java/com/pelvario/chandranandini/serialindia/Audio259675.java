/*
 * Shows an audio playlist in a list with a control bar, and drives a separately running playback
 * service from it. In onStart the activity binds to AudioService and registers its receivers.
 * Play, pause, stop, next and previous go to the service as service intents, and
 * AudioServiceReceiver mirrors the replies into the seek bar, time labels, title and buttons, but
 * only while the service holds this screen's playlist. The playlist is either built at once from
 * resource arrays or, when those arrays call for expansion, loaded or expanded by a playlist
 * manager service; that service answers with a broadcast and passes the list back through a static
 * slot. Shuffle and repeat modes live in shared preferences and are pushed into both the screen's
 * and the service's playlist. Each row's context menu leads to track details, sharing, or setting
 * the track as a ringtone, notification or alarm sound after a chain of permission checks.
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
 * Acts as its own listener in three roles: control-bar button clicks arrive in onClick, row taps
 * in onItemClick, and row long-press menus are built by onCreateItemContextMenu.
 * refreshPlaylistView passes this activity into the PlaylistAdapter constructor, so the adapter
 * reaches the row callbacks directly.
 */
public class Audio259675 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Last text handed to setTrackTitle, stored even while the title view is absent so
     * onSaveInstanceState can keep it. The Stopped and now-playing handlers compare it with the
     * no_track string to decide whether a stopped player's title is blanked.
     */
    private String statusText;
    /**
     * Background task currently fetching details for the track-info dialog. onPrepareDialog sets
     * it, showTrackInfo clears it when results arrive, and both cancelling the progress dialog and
     * onDestroy cancel it.
     */
    TrackInfoLoader infoLoadTask;
    /**
     * URI of a stream whose details are not fetched again: isNewBadHtml returns false for it, so
     * onPrepareDialog shows the dialog from empty stream info without starting a task. It survives
     * rotation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track-type and file resource arrays call for expansion by the manager service.
     * It picks loading over direct building in onCreate and gates the manager calls in onRestart
     * and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist-view refresh starts track 0 and clears
     * the flag; onCreate resets it to false on every creation.
     */
    private boolean refreshPending;
    /**
     * True from the moment the activity hands over state for a configuration change until the next
     * onPause.
     */
    private boolean retainedConfig;

    /**
     * Row list of the playlist; several methods call getAdapter on it without a null check, so
     * onCreate must find R.id.recycler in the layout.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaylistPosition to store the first fully visible row and by refreshPlaylistView
     * to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, kept only when needRefreshAction is set; while it is
     * null, expandRefreshAction can only record the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu existed, so onCreateOptionsMenu
     * can show it once the entry is there; it also survives rotation through instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it for expandable playlists
     * and restores it after rotation.
     */
    private boolean needRefreshAction;

    /**
     * The screen's playlist. After the service connects holding the same playlist, this field is
     * pointed at the service's own instance, so later changes here, such as shuffling, then change
     * what the service plays too.
     */
    private Playlist playlist;

    /**
     * Views cached lazily by the setters below. onStop sets the seek bar and title view to null so
     * they are looked up again, and a null title view also tells updateSeekBar to take the title
     * from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set from the binder in onServiceConnected. onServiceDisconnected only clears serviceBound,
     * and the reference itself is set to null only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Together these keep onStart and playTrack from binding twice: serviceStarting is raised
     * before bindService, serviceBound once the connection arrives, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Each receiver is created and registered in onStart when null and is unregistered and set to
     * null in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Running cache consistency check; onStop cancels it and drops the reference.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Background colour from the toolbar swatch, also painted onto the control bar.
     */
    private int toolbarColor;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Starts at -1 and is filled from AppNames.getAppNameId in onCreate; it is passed to
     * AppNames.getName to build the fallback share text.
     */
    int colorScheme = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row position waiting on a permission
     * step, with -1 in both meaning nothing pending. They carry the user's choice across the
     * write-settings screen and the system permission prompt, and are reset once the sound is set
     * or the user declines.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerTypePref = PlayerType.STREAM;

    /**
     * One toast object created on first use and reused by showToast, so repeated toggles update
     * the same toast rather than building new ones.
     */
    private Toast toast = null;
    /**
     * Default ARGB tints until applyThemeColors runs. themeColor paints buttons, labels and active
     * indicators; iconTintColor paints the shuffle and repeat indicators in their off state.
     */
    private int themeColor = 0xDFFFFFFF;
    private int iconTintColor = 0xDFFFFFFF;
    /**
     * Switches for the context-menu actions and the share menu entry. All start true, and the
     * ringtone entry also needs telephony.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;

    /**
     * Visibility the blinker applies to the elapsed-time label on its next tick; it is flipped
     * after every tick.
     */
    private boolean blinkOn = false;

    /**
     * Listens for the ringtone service's result actions while the activity is started.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Shared helper asked by isParentReachable whether a theme named material applies.
     */
    private static AndromoActivity.ThemeHelper libraryHelper = new AndromoActivity.ThemeHelper();

    /**
     * Posts dialog work from the track-info callbacks. It is created with the activity and so
     * bound to the looper of the thread that constructs it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;


    /**
     * Ignores negative positions; otherwise playTrack selects the tapped row in the playlist and
     * asks the service to play it.
     */
    @Override
    public void onItemClick(final int position) {
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, both read
     * back in onContextItemSelected; sharing row 5, for example, arrives as group 4 with id 5.
     * Nothing is added for an invalid position, and the track-info entry also needs a non-null
     * item.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneAction && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationAction) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmAction) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the playback service's broadcasts. Every action is ignored unless the service holds
     * the same playlist as this screen, so a different playlist playing in the service never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.STATE");
                    intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);

                    // A missing state extra makes valueOf throw a NullPointerException, and an
                    // unknown name throws an IllegalArgumentException.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // A track is being prepared: the title comes from the service, and the
                        // seek bar and label go back to zero before any progress arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Requests the pause button, though updatePlayPauseButtons shows it
                            // only while the service holds this playlist.
                            updatePlayPauseButtons(true);

                            // The blinker may have left the label hidden mid-blink, so it is
                            // stopped and the label forced visible.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;

                        case Playing:
                            // Reads the duration into the seek bar and starts the one-second
                            // progress polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Paused: the play button returns and the elapsed time starts
                            // blinking.
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            // onStop may have set the cached seek bar to null, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // After a stop the title is blanked, unless it already shows the
                            // no-track text, which then stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Rows are redrawn so each track's state follows the new player state;
                    // recyclerView is expected to be non-null here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra uses the same unit as the seek bar's maximum, which
                    // updateSeekBar took from the service's duration, so it is applied unchanged
                    // and formatted for the label.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // This local shadows the field, hence the qualified
                    // Audio259675.this.statusText below. A null or empty text becomes the no-track
                    // string. A real text is replaced by an empty one when the service is stopped
                    // and the current title isn't the no-track text, which keeps a stopped
                    // player's title blank.
                    String statusText = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.NOW_PLAYING_TEXT");
                    if (statusText == null || statusText.length() == 0) {
                        statusText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            Audio259675.this.statusText != null &&
                            !Audio259675.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                    setTrackTitle(statusText);
                } else if ("com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.pelvario.chandranandini.serialindia.broadcast.ERROR".equals(action)) {
                    // An error message takes over the title slot; a broadcast without a message
                    // leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelvario.chandranandini.serialindia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent to the playlist manager, and
     * swaps a newly delivered playlist into both the screen and the playback service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Decided before the playlist field is replaced: true when the service has no playlist
            // or holds this screen's current one, so it should move on to the new list.
            boolean needRestartPlayer = false;

            final String action = intent.getAction();

            if ("com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needRestartPlayer = true;
                }

                // Modes are read from preferences so the user's current choices override whatever
                // modes came with the delivered playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static slot rather than the intent;
                // a null slot leaves the screen unchanged.
                Playlist loadedPlaylist = Audio259675_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track and player state are carried into the new list
                    // before the adapter receives it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Sends the loaded list back to the manager's SAVE action under the same file
                    // name.
                    savePlaylist();

                    if (needRestartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the seek bar for the new list; if the service now holds it and is
                    // paused, the blinker restarts.
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy arrived, so the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, with two differences. Nothing is saved here, because
                // the expand request already passed SAVE_AFTER_EXPANDING to the manager. The
                // spinner is collapsed afterwards even if no playlist arrived.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needRestartPlayer = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio259675_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needRestartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                collapseRefreshAction();

            } else if ("com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a handler, which stops the refresh spinner. An unknown
                // status string makes valueOf throw an IllegalArgumentException.
                String statusStr = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binding callbacks for AudioService; the binder exposes the service through serviceReference.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            // Now that the service is known, the seek bar, buttons and title can reflect it, and a
            // paused service starts the blinker.
            updateSeekBar();

            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists without starting playback. An empty service receives
            // this screen's list. A service already on the same playlist keeps its own instance,
            // and the screen and adapter adopt it so both share one current index. A service
            // holding another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh that asked for playback while no service was connected starts track 0
                // now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn from the stored modes on every connection.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private CacheSession cacheItemRef;

    /**
     * Binding callbacks for the cache service; on connection the service loads this screen's cache
     * data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            cacheService.loadCache("Audio259675_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache session reference is dropped together with the bound flag.
            cacheBound = false;
            cacheItemRef = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick applies blinkOn and then flips it; starting from false, the first tick hides
        // the label and the second shows it again. How often ticks come is up to Blinker.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run copies the position to the seek bar
     * and label, then reposts itself only if the service still plays, so pausing or stopping ends
     * the loop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio259675_activity_title);
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent can be navigated to only when the theme helper reports a material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return libraryHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 means the swatch gave no colour; any other value also becomes the control
     * bar's background. The text colour, -1 included, goes to applyThemeColors, which treats -1 as
     * a request to take the colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Resolves two colours and tints the controls. With textColor -1, themeColor becomes the
     * toolbar theme's primary colour, or keeps its previous value when no toolbar_theme attribute
     * exists. iconTintColor is the theme's inactive shade of themeColor, or themeColor itself
     * without a toolbar theme. SRC_IN replaces each icon's colour but keeps its shape.
     */
    private void applyThemeColors(int textColor) {

        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            themeColor = textColor;
        }

        iconTintColor = themeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconTintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(themeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleOnView =  (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleOnView != null) {
            shuffleOnView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatOnView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatOnView != null) {
            repeatOnView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackDuration = (TextView) findViewById(R.id.time_total);
        if (trackDuration != null) {
            trackDuration.setTextColor(themeColor);
        }
    }

    /**
     * Order matters here: the controls are inflated and wired first, then the list, then the
     * playlist. The playlist step may already call refreshPlaylistView, which needs recyclerView
     * and layoutManager in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio259675_activity_title);

        // The controls come from a ViewStub. NO_ID as the inflated id keeps whatever id the
        // inflated layout declares, and a null inflate result hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every button routes to onClick, which dispatches by view id.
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

        // Tells the list that its own size doesn't depend on the adapter's contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorScheme == -1) {
            colorScheme = AppNames.getAppNameId(this);
        }

        boolean showTrackInfo = false;

        // Restores the track-info dialog state. The local showTrackInfo becomes true when a fetch
        // was pending at save time or the dialog was showing; later it selects a max age of 0
        // instead of one day for the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            showTrackInfo = (trackInfoItem != null ? true : showingTrackInfo);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown again before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager isn't busy, onCreate decides how to obtain the playlist. A plain list
        // is built synchronously from the resource arrays with the stored modes. An expandable one
        // shows the refresh entry and asks the manager for the saved copy, allowed to be up to 24
        // × 60 × 60 × 1000 = 86,400,000 ms (one day) old.
        if (!Audio259675_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio259675_track_types,
                    R.array.Audio259675_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio259675/playlist_740889_633959_259675";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio259675_track_files,
                        R.array.Audio259675_track_titles,
                        R.array.Audio259675_track_descriptions,
                        R.array.Audio259675_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            } else {
                needRefreshAction = true;

                loadPlaylist((!showingTrackInfo && !showTrackInfo ? 24 * 60 * 60 * 1000 : 0));
            }
        } else {
            // The manager is still loading or expanding, for example across a rotation. The
            // expandable flag is recomputed only on a fresh start, because a restore already
            // brought it back, and a running expansion shows the spinner. The result later comes
            // in through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio259675_track_types,
                        R.array.Audio259675_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio259675_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded when a display is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Tints the controls from the toolbar theme until a swatch colour arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to read the saved JSON file; the answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. Callers pass one day or 0 as the allowed age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.action.LOAD", null,
                this, Audio259675_PlaylistManager.class);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259675_playlist.json");
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaylistPosition, or row 0 if none was saved. With a refresh pending and
     * the service known, track 0 starts when the service is stopped, or paused on another
     * playlist; a playing service, or one paused on this list, is left alone. The pending flag is
     * cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio259675));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending &&
                    playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the idle tint, ONE_TRACK the repeat-one icon in the
     * active tint, and ALL_TRACKS the plain icon in the active tint. Any other value looks like
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores it under
     * REPEAT_MODE with commit, which writes synchronously. A null or empty message shows no toast;
     * the options menu passes null, the indicator button a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Preferences decide the mode, and OFF applies when nothing is stored. The playlist, then the
     * service, then OFF are consulted only when no preferences object comes back. A stored name
     * that matches no enum constant makes valueOf throw an IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * SHUFFLE only retints, keeping whichever drawable the indicator already shows; SEQUENTIAL and
     * any other value set the shuffle icon in the idle tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Turning shuffle on shuffles this screen's playlist, then the service's playlist only if its
     * order now differs. When both refer to one shared instance, the second check finds the same
     * order and no second shuffle happens. Turning shuffle off only sets the mode and reorders
     * nothing here. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Same lookup as getRepeatMode, keyed PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Share is pinned to the action bar with its icon, or removed. The refresh entry is kept only
     * when needRefreshAction is set, and a spinner requested before the menu existed is shown now.
     * The base class's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked submenu entries follow the stored modes,
     * including after a toggle from the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleMode;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleMode = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatMode;
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        repeatMode = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatMode = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatMode = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatMode = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request 50 is the write-settings screen opened by requestSettingsPermissionForType. If the
     * user granted the permission and an action is pending, the storage step follows; otherwise
     * the pending action is dropped. The base class is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionForType(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types that requestStoragePermissionForType passes as
     * request code. An empty result array, as when the prompt is interrupted, sets nothing. The
     * pending values are cleared afterwards whatever the outcome, also for codes handed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists check the manager when the screen comes back. An EXPANDED status
     * triggers a fresh expansion, and a SAVED status reloads the saved copy allowed up to
     * 86,400,000 ms (one day) old. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBanner.refresh();

            PlaylistStatus playlistStatus = Audio259675_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position, player state and current track are saved each time the screen
        // leaves the foreground.
        savePlaylistPosition();

        retainedConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being replaced for a configuration change; onPause resets
        // the mark.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the restores in onCreate and must be spelled identically there, LastBad7Html
     * included. The scroll offset is read from the live dialog only while it shows; otherwise the
     * last known value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerTypePref = PodcastPreferences.getPlayerType(this);

        // Binds once per start, with BIND_AUTO_CREATE creating the service if needed. The intent
        // carries player type 0, and the connection callback fills audioService.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.pelvario.chandranandini.serialindia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers registered here are removed in onStop, so broadcasts sent while the screen is
        // stopped are not seen. onServiceConnected and updateSeekBar bring the controls up to date
        // afterwards.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Without a connected service holding this playlist, the seek bar is disabled here;
        // onServiceConnected calls this again once the binding completes.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable &&
                !Audio259675_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // The check includes serviceStarting because that flag is set before bindService, so a
        // binding that hasn't connected yet is also released.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // The blinking stops; it starts again when the service connects on the next start.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these forces fresh lookups on the next start, and the null title view makes
        // updateSeekBar take the title from the service again.
        trackTitleView = null;
        seekBar = null;

        // Any refresh spinner is removed from the menu entry.
        collapseRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A pending detail fetch is cancelled so it doesn't deliver into a destroyed activity.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Reads the action from the group id and the row from the item id set in
     * onCreateItemContextMenu. Groups 1 to 3 start the set-as-sound chain, 4 shares, 6 opens track
     * info, 11 and 12 download with and without autoplay, 13 cancels a download, 14 and 15 play,
     * 16 pauses, 17 stops, 18 rewinds and 19 deletes cached audio. Other groups, or an item id of
     * -1, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        final int itemId = item.getItemId();

        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneAction) {
                        // Write-settings permission comes first. With it, the storage check runs
                        // at once; without it, a dialog leads to the system settings screen and
                        // onActivityResult resumes with the storage step. Before API 23
                        // canWriteSettings returns true, so only the storage step applies.
                        if (canWriteSettings()) {
                            requestStoragePermissionForType(1, itemId);
                        } else {
                            requestSettingsPermissionForType(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationAction) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForType(2, itemId);
                        } else {
                            requestSettingsPermissionForType(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmAction) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForType(3, itemId);
                        } else {
                            requestSettingsPermissionForType(3, itemId);
                        }
                    }
                    break;
                case 4:
                    Intent shareIntent = null;
                    if (showShareAction) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                // The share text names the row's track; an empty result, such as
                                // an item with neither title nor URI, falls back to the app's
                                // name.
                                String sharePrompt = buildListeningText(selectedItem);
                                if (sharePrompt.length() == 0) {
                                    sharePrompt = getString(R.string.listening_to, AppNames.getName(this, colorScheme));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sharePrompt);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // The selected item is parked in trackInfoItem; showing the progress
                            // dialog then makes onPrepareDialog start the fetch for it.
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        // Only cacheable, non-live tracks are downloaded. A bound cache service is
                        // called directly; otherwise a DOWNLOAD request with autoplay on starts
                        // the service.
                        if (selectedItem != null &&
                                selectedItem.isCacheable() &&
                                !selectedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        // Same as group 11, but autoplay is off in both the direct call and the
                        // intent.
                        if (selectedItem != null &&
                                selectedItem.isCacheable() &&
                                !selectedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; without one nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    Audio259675.this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    Audio259675.this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // Restarts a track from zero. The current track of the service's playlist is
                    // also seeked to 0, and the row's saved cache progress is reset whenever the
                    // cache service is bound. Rows are redrawn only when one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean needUpdate;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            needUpdate = true;
                        } else {
                            needUpdate = false;
                        }

                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the row's cached audio, either directly or by starting the cache
                    // service with the DELETE action.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // The listed groups count as handled even when a guard blocked their action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Dialog 2 shows track details in a view kept in trackInfoView, so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll; OK or cancel marks it closed. Dialog 3 is an
     * indeterminate progress dialog shown while the details load.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dlg = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the wait stops the fetch, forgets the item and removes the dialog, so
                // a later showDialog(3) builds and prepares it anew. If no task is set, the cancel
                // does nothing more.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it shows; those fields survive
     * rotation, so a restored dialog shows the same details. It stays untouched unless it is
     * marked as showing and its view exists.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

            // Each optional section appears as heading, rule and text only when its value is
            // non-empty, and is hidden entirely otherwise; only the title falls back to a fixed
            // text.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View rule = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (rule != null) {
                    rule.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (rule != null) {
                    rule.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            rule = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (rule != null) {
                    rule.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (rule != null) {
                    rule.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            rule = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (rule != null) {
                    rule.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (rule != null) {
                    rule.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            rule = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (rule != null) {
                    rule.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (rule != null) {
                    rule.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            rule = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (rule != null) {
                    rule.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a runnable posted to the scroll view,
                    // after the new text has been laid out.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (rule != null) {
                    rule.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 picks a loader for the parked item. Live streams get stream details, assets
            // are read through an asset file descriptor, and any other URI goes to the artwork
            // task.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A stream whose URI equals lastBadHtml skips the task and shows details built
                    // from StreamInfo.empty(), which keeps only title and description.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;

                        TrackInfoItemCallback listener = new TrackInfoItemCallback(this, item);
                        StreamInfoTask metadataTask = new StreamInfoTask(listener);
                        infoLoadTask = metadataTask;

                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoMetadataCallback listener = new TrackInfoMetadataCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoLoadTask = assetTask;

                        // Assets are looked up inside the playlist's folder when it has one;
                        // folder music and URI a.mp3 give music/a.mp3. If the file can't be
                        // opened, the task and item are dropped and ShowTrackInfoRunnable is
                        // posted instead.
                        try {
                            String filename = item.uri;
                            String assetFolderName = playlist != null ? playlist.folder : null;
                            if (assetFolderName != null &&
                                    !"".equals(assetFolderName)) {
                                filename = assetFolderName + "/" + filename;
                            }
                            assetTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoLoadTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        ArtworkTask artworkTask = new ArtworkTask(listener);
                        infoLoadTask = artworkTask;
                        artworkTask.execute(item.uri);
                    }
                }
            } else {
                // No parked item: an error runnable is posted.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Receives fetched details and clears the loader state, then on the handler's thread removes
     * the progress dialog, fills the dialog fields and shows dialog 2 scrolled to the top. With
     * real stream info, the title gets the song title after a blank line, and the status field
     * lists online state, current and unique listeners, peak, maximum and bitrate on separate
     * lines. Otherwise only title and description remain and the other fields become empty.
     */
    void showTrackInfo(AudioItem audioItem, StreamInfo trackInfo) {
        infoLoadTask = null;
        trackInfoItem = null;

        if (handler != null) {
            final AudioItem item = audioItem;
            final StreamInfo info = trackInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Anything other than the StreamInfo.empty() instance counts as real stream
                    // info.
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        String streamTitle = info.getSongTitle();
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + streamTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                                    (info.online != 0 ?
                                            getString(R.string.metadata_status_online) :
                                            getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);

                        trackInfoArtist = "";

                        trackInfoAlbum = "";

                        trackInfoYear = "";

                        trackInfoDescription = item.description;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    }

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null, any
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        final boolean isBadHtml = (uri != null &&
                !uri.equals(lastBadHtml));
        return isBadHtml;
    }

    /**
     * Handled entries return true. The shuffle entries leave handled false, so the base class also
     * processes them, and the repeat entries fall through to it when no playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service. It uses the service's now-playing text, unless
                // that is empty or the no-track string, plus the current item's URL when that is
                // marked visible. Without a service track it uses the playlist's current item, and
                // failing both it uses the app name.
                String sharePrompt = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        sharePrompt += getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isUrlVisible()) {
                        if (sharePrompt.length() > 0) {
                            sharePrompt += " ";
                        }
                        sharePrompt += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharePrompt += buildListeningText(playlist.getCurrentItem());
                }
                if (sharePrompt.length() == 0) {
                    sharePrompt = getString(R.string.listening_to, AppNames.getName(this, colorScheme));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharePrompt);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, then re-expands the playlist through
                // the manager.
                savePlaylistPosition();

                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the listening_to text for an item: the title, then a bracket with album, year and
     * artist in that order for those present, then the URI if it is marked visible. For example,
     * title Song, album Live, no year and artist Band give Song (Live, Band). Without a title the
     * URI stands alone, and an empty result returns an empty string so callers can use their own
     * fallback.
     */
    private String buildListeningText(AudioItem item) {
        String trackArtist = "";
        if (item != null) {
            trackArtist = item.title;
            if (trackArtist == null || trackArtist.length() <= 0) {

                if (item.uri != null &&
                        item.uri.length() > 0) {
                    trackArtist = item.uri;
                } else {
                    trackArtist = "";
                }
            } else {
                String trackAlbum = item.album;
                String trackYear = item.year;
                String trackComposer = item.artist;
                boolean hasAlbum = !(trackAlbum == null || trackAlbum.length() <= 0);
                boolean hasYear = !(trackYear == null || trackYear.length() <= 0);
                boolean hasComposer = !(trackComposer == null || trackComposer.length() <= 0);
                if (hasAlbum || hasYear || hasComposer) {
                    trackArtist += " (";
                    if (hasAlbum) {
                        trackArtist += trackAlbum;
                        if (hasYear) {
                            trackArtist += ", " + trackYear;
                        }
                        if (hasComposer) {
                            trackArtist += ", " + trackComposer;
                        }
                    } else if (hasYear) {
                        trackArtist += trackYear;
                        if (hasComposer) {
                            trackArtist += ", " + trackComposer;
                        }
                    } else if (hasComposer) {
                        trackArtist += trackComposer;
                    }
                    trackArtist += ")";
                }
                if (item.isUrlVisible()) {
                    if (trackArtist.length() > 0) {
                        trackArtist += " ";
                    }
                    trackArtist += item.uri;
                }
            }
        } else {
            trackArtist = "";
        }
        return trackArtist.length() > 0 ? getString(R.string.listening_to, trackArtist) : "";
    }

    /**
     * Play hands this playlist to the service and asks it to play the playlist's current index, or
     * index 0 when there is no playlist. Previous and next go through the service only while it
     * holds this playlist; otherwise they just move this playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            Audio259675.this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceTrigger.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms the
                // new mode in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // announcing each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the cached files and the player state.
    final class CacheCheckTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads it on the worker thread without a null
         * check.
         */
        Audio259675 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the playlist on a worker thread, stopping early once cancelled, and returns
         * whether any cache entry changed. For every entry the cache service knows, a cached mark
         * is cleared when caching is off or the file is gone. Nothing happens without both a
         * playlist and a cache service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean continuousCaching = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    AudioItem audioItem;
                    boolean sameList = activity.playlist.isSamePlaylist
                            (activity.audioService.getPlaylist());
                    // With another playlist in the service, AudioItem.empty() is compared instead,
                    // so no row counts as the current track.
                    if (sameList) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    for (int i = 0, count = activity.playlist.size();
                         i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = (item.isSameAs(audioItem));
                            CacheItem fileInfo = null;

                            if (activity.cacheService.isKnown(uri)) {
                                fileInfo = activity.cacheService.getItem(uri);
                                if (fileInfo.cached) {
                                    boolean keepFile = cachingEnabled && activity.cachedFileExists(uri);
                                    if (!keepFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        cacheUpdated = true;
                                    }
                                }
                                CacheItem.CacheState state = fileInfo.state;
                                // With auto-download on, queued cacheable non-live entries start
                                // downloading. Otherwise, entries still marked playing or
                                // streaming that aren't the service's current track go back to
                                // STOPPED.
                                if (continuousCaching &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!sameList || !sameItem)) {
                                    activity.cacheService.setState(uri,
                                            CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while the
                            // service plays, or PAUSED while it is paused; a stopped player leaves
                            // the entry's state as it is.
                            if (sameList && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri,
                                                CacheItem.CacheState.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        activity.cacheService.setState(uri,
                                                CacheItem.CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-file check runs.
                    for (int i = 0, count = activity.playlist.size();
                         i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            CacheItem fileInfo = null;

                            if (activity.cacheService.isKnown(uri)) {
                                fileInfo = activity.cacheService.getItem(uri);
                                if (fileInfo.cached) {
                                    boolean keepFile = cachingEnabled && activity.cachedFileExists(uri);
                                    if (!keepFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheUpdated);
        }

        /**
         * Rows are redrawn only when something changed and the task wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;
            if (!isCancelled()) {
                if (cacheUpdated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Needs a bound cache service and a non-empty URI, then checks whether the path the cache
     * service reports for that URI exists.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // Hands a newly loaded playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the playlist field to newPlaylist first, so sameAs compares the
        // service's list with the new one. When they differ and the service holds a different
        // playlist, this returns without changing the service. For the same playlist, the index is
        // the service's own when it still points at the service's current item, else the item's
        // position in the new list by item, then by URI; -1 leaves the cursor alone. Player state
        // is then copied and the list handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Selects the row in this playlist, then plays it only when the adapter has an item there and
     * the service is known; the service receives this playlist and a play request for that index.
     * The title view is dropped so updateSeekBar refreshes the title, and the play intent doubles
     * as the bind intent when no binding exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Audio259675.this, audioService.getClass());
            playIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", position);
            startService(playIntent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;

                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the label up on first use; without the view the text is dropped.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * statusText is stored before the view check, so the text survives rotation even when the view
     * doesn't exist yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Always re-finds the seek bar and enables it only while the service holds this playlist. With
     * a track loaded, the maximum becomes the duration, progress and both labels follow the
     * service, and polling starts if it plays; -1 for position or duration shows 0:00. The title
     * is taken from the service only while the title view is null, as after onStop or playTrack.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormat.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it holds this playlist, and the label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause when the caller reports playing and the
     * service holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the progress view on the refresh entry, or records the request for onCreateOptionsMenu
     * when the entry doesn't exist yet.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and forgets any recorded request.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts a newly built list, with this playlist's id and the stored modes, into the manager's
     * static slot. It then sends the EXPAND request with the resource array ids and file name,
     * asking the manager to save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and
     * the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio259675_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio259675/playlist_740889_633959_259675";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio259675_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259675_track_files);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259675_track_titles);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259675_track_descriptions);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259675_track_types);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259675_playlist.json");
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        expandRefreshAction();
    }

    /**
     * Returns the fixed key audio_event.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The playlist travels through the manager's static slot and the intent carries only the file
     * name, so the slot is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.action.SAVE",
                null, this, Audio259675_PlaylistManager.class);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME",
                "Audio259675_playlist.json");
        Audio259675_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state name and current index, in this activity's private preferences. Nothing is
     * stored without a layout manager.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws an IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Needs mounted external storage, a playlist, a valid row and a non-live track, and a ringtone
     * also needs telephony; each failed check shows its own toast. The ringtone service receives
     * the item, the playlist's folder and the type.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(Audio259675.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio259675.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_ITEM",
                                item);
                        setRingtoneIntent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio259675.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio259675.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio259675.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr =
                (TelephonyManager) Audio259675.this.getSystemService(TELEPHONY_SERVICE);
        boolean hasIt = (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasIt;
    }

    // The request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void requestStoragePermissionForType(final int type, final int position) {
        // The choice is recorded first so the rationale dialog and onRequestPermissionsResult can
        // find it. If storage access is already granted, the sound is set at once and the choice
        // cleared. Otherwise a rationale dialog asks first and its OK requests the permission with
        // the stored type as request code; without a rationale the system prompt appears directly.
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio259675.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * OK opens the system write-settings screen for this app with request code 50; the cancel
     * button or backing out drops the pending choice.
     */
    private void requestSettingsPermissionForType(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent manageIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        manageIntent.setData(Uri.parse("package:com.pelvario.chandranandini.serialindia"));
                        Audio259675.this.startActivityForResult(manageIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message,
                                DialogInterface.OnClickListener clickListener,
                                DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 there is no runtime check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Empty or null messages are ignored; the one toast object is reused with new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the service and this screen both have playlists that isSamePlaylist judges to
     * be the same.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean samePlaylist = (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return samePlaylist;
    }

    /**
     * Content view of dialog 2, created in onCreateDialog.
     */
    private View trackInfoView;

    /**
     * Values shown in dialog 2 and kept across rotation; showTrackInfo writes them and
     * onPrepareDialog reads them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; if it is non-null at save time, a fetch was pending
     * and the dialog is shown again after restore.
     */
    AudioItem trackInfoItem;
    /**
     * True while dialog 2 is open; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
}
