/*
 * Shows the tracks of one playlist in a list and controls their playback through a bound
 * AudioService. onCreate gets the playlist in one of two ways. It either builds it from resource
 * arrays or asks the Audio259669_PlaylistManager service to load or expand it, and the manager's
 * broadcasts then install the result and sync it into the player service. Buttons, row taps and
 * context menu entries mostly send action intents to the player service. The service's state,
 * position and now-playing broadcasts drive the play/pause buttons, the seek bar and the title.
 * Repeat and shuffle modes persist in a shared preferences file and are pushed into both the local
 * and the service playlist, while onStart binds and registers receivers and onStop releases them.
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
import android.graphics.drawable.Drawable;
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

import com.pelvario.chandranandini.serialindia.AudioService.PlayerState;
import com.pelvario.chandranandini.serialindia.CacheItem.CacheState;
import com.pelvario.chandranandini.serialindia.Playlist.AdvanceTrigger;
import com.pelvario.chandranandini.serialindia.Playlist.ExpandMode;
import com.pelvario.chandranandini.serialindia.Playlist.PlaylistExpander;
import com.pelvario.chandranandini.serialindia.Playlist.RepeatMode;
import com.pelvario.chandranandini.serialindia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio259669 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Permission request codes, also used as the pending request type
    private static final int REQUEST_SET_RINGTONE = 1;

    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;

    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * ringtone, notification or alarm request that was parked in pendingRingtoneType and
     * pendingItemIndex.
     */
    private static final int OPEN_SETTINGS_CODE = 50;

    // Context menu group ids
    private static final int GROUP_RINGTONE = 1;

    /**
     * Each group id is matched in onContextItemSelected. Every menu entry uses the list row
     * position as its item id, so a single entry carries both the action (group) and the track
     * (item id).
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;

    private static final int GROUP_ALARM_SOUND = 3;

    private static final int GROUP_SHARE = 4;

    private static final int GROUP_TRACK_INFO = 6;

    private static final int GROUP_CACHE = 11;

    private static final int GROUP_CACHE_ONLY = 12;

    private static final int GROUP_UNCACHE = 13;

    private static final int GROUP_PLAY = 14;

    private static final int GROUP_PLAY_CACHED = 15;

    private static final int GROUP_PAUSE = 16;

    private static final int GROUP_STOP = 17;

    private static final int GROUP_REWIND = 18;

    private static final int GROUP_REMOVE_FROM_CACHE = 19;

    private static boolean firstRun = true;

    /**
     * Shared by all instances. isParentReachable asks it whether the material theme is available.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Playlist shown by the list. It is replaced whenever the playlist manager reports a load or
     * an expansion. onServiceConnected swaps it for the service's own instance when both describe
     * the same playlist, so index and order stay shared.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private TextView titleView;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Last swatch background colour, painted onto the playback control bar.
     */
    private int toolbarColor;

    /**
     * Inflated body of the track info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads the scroll offset of its description.
     */
    private View trackInfoView;

    /**
     * Together with the fields below, this holds the text of the track info dialog. showTrackInfo
     * sets them, and they survive recreation through the saved instance state under matching keys.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical scroll offset of the info dialog's scroll view. It is saved only while the dialog
     * is showing and is restored with a posted scrollTo once the dialog is laid out.
     */
    int trackInfoScrollY;

    /**
     * True while the info dialog is open. OK and cancel clear it. A restored true makes onCreate
     * request the playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * Index from AppNames.getAppNameId, looked up once in onCreate, with -1 meaning not looked up
     * yet. The share actions use it to name the app in the fallback text when a track yields no
     * label.
     */
    int shareTypeIndex = -1;

    /**
     * Track whose info is being fetched. It is set before DIALOG_GET_TRACK_INFO is shown and
     * cleared when the info arrives, the asset cannot be opened, or the progress dialog is
     * cancelled. A non-null value is saved so a recreated activity knows a request was in flight.
     */
    AudioItem gettingTrackItem;

    /**
     * Running info loader, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * Compared with a live stream's URI in isNewHtml. A match skips the metadata fetch and shows
     * empty stream info straight away. The value is saved to and restored from the instance state.
     */
    volatile String lastBadHtml;

    /**
     * When true, onCreateOptionsMenu keeps the refresh item. It is set only when the playlist is
     * expandable and survives recreation.
     */
    private boolean needRefreshAction;

    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu then shows it. hideRefreshItem resets it.
     */
    private boolean progressPending;

    /**
     * Null before the menu is built and whenever refresh was removed. showRefreshItem and
     * hideRefreshItem check for null before touching it.
     */
    private MenuItem refreshItem;

    /**
     * Whether the resource arrays describe a playlist that the manager must expand. It decides
     * between loading through the manager and building locally in onCreate. It also decides
     * whether onStop saves and whether onRestart re-syncs.
     */
    private boolean playlistExpandable;

    private boolean configChanging;

    /**
     * Non-null only between onStart and onStop. The null check in onStart prevents a second
     * registration and the null assignment in onStop allows the next one.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Mirrors player service broadcasts into the control bar and the list rows, for this
     * activity's playlist only.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // isPlaylistPlaying is false without a bound service or playlist, or when the service
            // holds another playlist. Every broadcast is ignored in those cases, so the controls
            // never describe a track from a different list.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.STATE");
                intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlayerState constant. valueOf
                // throws on an unknown name and on a null extra.
                switch (PlayerState.valueOf(state)) {
                    // A new track is starting. Its title is shown, play is swapped for pause,
                    // blinking stops and the time resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        // Stopping the blinker can leave the time label hidden mid-blink, so the
                        // label is forced visible each time the blinker is stopped.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateSeekBar reloads the max, position and total time, and starts the
                        // one-second progress polling while the service reports playing.
                        updateSeekBar();

                        updatePlayControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayControls(false);
                        // While paused, the blinker flashes the current time label. The Playing,
                        // Preparing and Stopped cases stop it again.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so a Stopped broadcast arriving before
                        // updateSeekBar has run again looks the bar up here before resetting it to
                        // 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only if it shows something other than the no_track
                        // text. A title that already reads no_track is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // All rows are redrawn after any state change. recyclerView is set in onCreate, so
                // it is not null while the receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar max taken from getDuration.
                    // TimeFormat turns it into the label text.
                    int pos = intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. While the player is stopped, a real text
                // is replaced by an empty string if the title currently shows something other than
                // no_track. For example, stopped with title "Song A" and new text "Song B" leaves
                // the title empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.pelvario.chandranandini.serialindia.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title as it was.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, like the other receivers, so it only
     * exists while the activity is started.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelvario.chandranandini.serialindia.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Handles the playlist manager's outcomes. A loaded or expanded playlist replaces the current
     * one and is synced into the service. A missing saved playlist falls back to expansion, and an
     * expansion error removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced. The service follows the new playlist only
                // if it had none or was holding this same playlist, so playback started from
                // another screen is left alone.
                boolean syncService = (audioService != null && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(playlist)));

                // The modes come from preferences rather than the loaded file, so the user's last
                // choice overrides whatever the saved playlist carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through a static current playlist, not through
                // the broadcast intent. A null result leaves everything unchanged.
                Playlist p = Audio259669_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing runs before refreshList, so the new playlist's current index already
                    // matches the service's track when the rows are drawn.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written straight back through the manager.
                    // savePlaylist also republishes it as the manager's current playlist.
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // If the service is already paused on this playlist, the time label starts
                    // blinking, matching what a Paused broadcast would do.
                    if (audioService != null && isPlaylistPlaying()) {
                        PlayerState state = audioService.getState();
                        if (state == PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was available, so expansion from the resource arrays is
                // requested. Its result arrives later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same service rule as for a loaded playlist. No save is issued here because
                // expandPlaylist already asked the manager to save after expanding.
                boolean syncService = (audioService != null && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio259669_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist, so it never
                // stays on after an expansion finishes.
                hideRefreshItem();
            } else if ("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // STATUS holds a PlaylistStatus name, and valueOf throws on any other text. Only
                // ERROR_EXPANDING has a visible effect, which is removing the spinner.
                final String statusName = intent
                        .getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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

    private boolean pendingRefresh;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Most actions check it
     * for null and silently do nothing without it.
     */
    private AudioService audioService;

    /**
     * True once onServiceConnected has run. playTrack binds if it is still false, and onStop
     * unbinds when it or serviceStarted is set.
     */
    private boolean serviceBound;

    /**
     * Set when bindService has been called, possibly before the connection arrived. It keeps
     * onStart and playTrack from binding a second time, and onStop clears it.
     */
    private boolean serviceStarted;

    /**
     * Request code of the sound action waiting on a permission or the settings screen, or -1 when
     * nothing waits. It is read back in onActivityResult and in the confirm dialog.
     */
    private int pendingRingtoneType = -1;

    /**
     * Row position belonging to pendingRingtoneType, or -1. Both fields are always set and cleared
     * together.
     */
    private int pendingItemIndex = -1;

    /**
     * Completes a storage permission request. A grant performs the stored sound action on the
     * stored row, and a denial does nothing. An empty grantResults array counts as a denial. Both
     * pending fields are reset afterwards in every case, including request codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Looked up again by updateSeekBar every time and cleared in onStop. Every other use checks it
     * for null first.
     */
    private SeekBar seekBar;

    /**
     * A single Toast reused by showToast. Each message updates its text and shows it again.
     */
    private Toast toast = null;

    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with no_track
     * to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * Tint for transport buttons, time labels and an enabled mode indicator. applyColors replaces
     * it with the swatch text colour or the toolbar theme's primary colour.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyColors derives it
     * from accentColor through the toolbar theme, or sets it equal to accentColor when there is no
     * theme.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * This flag and the three below gate the context menu entries. Each is checked both when the
     * menu is built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Decides whether onCreateOptionsMenu pins the share item as an always-visible action or
     * removes it.
     */
    private boolean shareActionEnabled = true;

    /**
     * Phase of the pause blink. Each blinker tick shows the time label when true and hides it when
     * false, then flips the value.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity. The track info callbacks post dialog
     * work through it so that work runs there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    final class CacheRefreshTask extends AsyncTask {

        Audio259669 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean useExternal = CacheSettings.isCachingEnabled();
                boolean downloadAll = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean syncService = activity.playlist.isSamePlaylist(activity.audioService
                            .getPlaylist());
                    AudioItem currentItem = syncService ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUrl = item.uri;
                            boolean currentTrack = item
                                    .isSameAs(currentItem);
                            if (activity.cacheService.isKnown(fromUrl)) {
                                CacheItem toCache = activity.cacheService
                                        .getItem(fromUrl);
                                if (toCache.cached) {
                                    boolean hasExternal = (useExternal && activity.cachedFileExists(fromUrl));

                                    if (!hasExternal) {
                                        activity.cacheService.setDownloaded(fromUrl,
                                                false);
                                        updated = true;
                                    }
                                }

                                CacheState currentState = toCache.state;
                                if (downloadAll && currentState == CacheState.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.source.isLive()) {
                                        activity.cacheService.download(
                                                item.uri, false,
                                                false);
                                    }
                                } else if (currentState == CacheState.PLAYING
                                        || currentState == CacheState.STREAMING) {
                                    if (!syncService || !currentTrack) {
                                        activity.cacheService.setState(
                                                fromUrl, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            if (syncService && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(fromUrl,
                                                CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setState(fromUrl,
                                                CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(fromUrl,
                                            CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUrl = item.uri;
                            if (activity.cacheService.isKnown(fromUrl)) {
                                CacheItem item2 = activity.cacheService
                                        .getItem(fromUrl);
                                if (item2.cached) {
                                    boolean hasExternal = (useExternal && activity.cachedFileExists(fromUrl));

                                    if (!hasExternal) {
                                        activity.cacheService.setDownloaded(fromUrl,
                                                false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist == null) {
                } else if (activity.cacheService == null) {
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean updated = ((Boolean) result).booleanValue();
            if (isCancelled()) {
                return;
            }
            if (updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private boolean cacheBound;

    private AudioCacheService cacheService;

    private CacheSession cacheStatus;

    private CacheRefreshTask cacheTask;

    /**
     * Connection to the player service. On connect, it reconciles this activity's playlist with
     * the service's before the controls are drawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance is read from the binder's serviceReference. The cast assumes
            // the binder came from AudioService.
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            // The controls are filled from the service's current state right away instead of
            // waiting for its next broadcast.
            updateSeekBar();

            // Matches the Paused broadcast handling for a service that was already paused before
            // binding.
            if (audioService.getState() == PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // An idle service, with no playlist or an empty one, adopts this list and has
                // auto-play switched off, so binding alone never starts playback.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The mode icons are redrawn once the service is bound, using the stored modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.loadCache("Audio259669_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    // Toggles the current time display while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {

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

    /**
     * Builds the share and status line from a track's tags. For title T, album A, artist R and
     * year Y the inner label is "T (A, R, Y)". With no album it is "T (R, Y)", with only a year it
     * is "T (Y)", and with no tags it is just "T". A remote item has " " plus its URI appended. An
     * item without a title uses its URI and skips the tags. A null item gives an empty inner
     * label. A non-empty label is passed through the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";

        if (item == null) {
            ;
        } else if (item.title == null || item.title.length() <= 0) {
            // A title-less item shows only its URI, and the URL-visible suffix below is skipped,
            // so the URI never appears twice.
            if (item.uri != null && item.uri.length() > 0) {
                trackLabel = item.uri;
            } else {
                trackLabel = "";
            }
        } else {
            trackLabel = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
                trackLabel += " (";
                if (hasAlbum) {
                    trackLabel += album;
                    // Separators are written only between parts that are present. For example,
                    // artist "R" with year "1999" and no album gives "T (R, 1999)", never a
                    // leading or doubled comma.
                    if (hasArtist) {
                        trackLabel += ", " + artist;
                    }
                    if (hasYear) {
                        trackLabel += ", " + year;
                    }
                } else if (hasArtist) {
                    trackLabel += artist;
                    if (hasYear) {
                        trackLabel += ", " + year;
                    }
                } else if (hasYear) {
                    trackLabel += year;
                }
                trackLabel += ")";
            }
            if (item.isUrlVisible()) {
                if (trackLabel.length() > 0) {
                    trackLabel += " ";
                }
                trackLabel += item.uri;
            }
        }
        trackLabel = trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";

        return trackLabel;
    }

    /**
     * Polls the service while it plays, moving the seek bar and the current time label once a
     * second. It reschedules itself only while isPlaying is true, so a pause or stop ends the
     * loop, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService == null) {
            } else if (seekBar == null) {
            } else {
                int pos = audioService.getPosition();
                // A position of -1 means the service has none. The bar is given -1, which a
                // ProgressBar clamps to its minimum, and the label reads 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAgeMillis
     * limiting how old the saved copy may be. onCreate passes one day (86400000 ms), or 0 when a
     * track info dialog or request is being restored, and onRestart passes one day. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.action.LOAD", null,
                this, Audio259669_PlaylistManager.class);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME",
                "Audio259669_playlist.json");
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Routes the control bar buttons. Play, pause and stop become intents to the player service.
     * Previous and next go to the service only while it holds this playlist; otherwise they move
     * the local current index and redraw. Shuffle toggles and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service first, so playback comes from
                // this list even if the service held another. It starts at the list's current
                // index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Without a bound service on this playlist, previous and next only change which
                // row is current. Nothing is played until play is pressed.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so the next press turns shuffle off.
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Makes index the current row, then asks the service to play that track of this playlist.
     * Nothing is sent unless the adapter has an item at index and the service is bound. Auto-play
     * is switched off and the track is chosen explicitly through TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", index);
                startService(intent);
                // titleView is cleared so updateSeekBar finds it null and rewrites the title from
                // the service's now-playing text.
                titleView = null;
                // If the connection has not arrived yet, the play intent is also used to bind.
                // serviceStarted is set so onStart and later calls do not bind again. Otherwise
                // the seek bar is refreshed at once.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Negative positions are ignored; RecyclerView.NO_POSITION is -1.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row position as its item id,
     * which onContextItemSelected reads back. A missing playlist or an invalid position adds
     * nothing, so no menu entries appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            ;
        } else if (!playlist.isValidIndex(position)) {
            ;
        } else {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The track info entry needs a real item. A null item gets a generic header and
                // only the sound and share entries.
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony. The notification, alarm and share
            // entries depend only on their flags.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns "audio_event": the lowercased type name plus the suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio259669_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any value other than TYPE_ALARM,
     * TYPE_NOTIFICATION or TYPE_RINGTONE throws IllegalArgumentException, so callers must pass one
     * of those three.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Runs a sound request immediately if WRITE_EXTERNAL_STORAGE is granted, and otherwise asks
     * for it. The request code and row are stored first, so the permission callback or the confirm
     * dialog can finish the job later. The request code doubles as the permission request code,
     * which onRequestPermissionsResult maps back to a ringtone type.
     */
    private void requestStoragePermission(int requestCode, final int position) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = position;

        boolean askPermission = true;
        boolean doIt = true;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            doIt = false;
            // When the platform reports that no rationale should be shown, the permission is
            // requested directly. When it reports that one should, a confirm dialog explains the
            // request first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                askPermission = false;
            }
        }

        if (doIt) {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The action already ran and no callback will follow, so the pending request is
            // cleared here.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        } else if (askPermission) {
            DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dlg, int which) {
                    // The negative button shares this listener, so any button other than OK drops
                    // the pending request. OK requests the permission using the stored request
                    // code.
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio259669.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRingtoneType);
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dlg) {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
            };
            showConfirmDialog(getString(R.string.file_save_permission_request), handler,
                    cancelHandler);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
    }

    /**
     * Passes the item, the playlist folder and the ringtone type to SetRingtoneService, but only
     * after several checks. Storage must be mounted, a playlist and item must exist and the item
     * must not be a live stream. For TYPE_RINGTONE the device must also have telephony. Each
     * failed check shows its own toast and stops.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            // A position outside the playlist yields no item and the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else if (item.source.isLive()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG)
                        .show();
            } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            }
        }
    }

    /**
     * Dispatches context menu entries by group id, with the item id as the row position. An item
     * id of -1 goes straight to the superclass. Every group handled here reports true even when
     * its guards did nothing, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case GROUP_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Setting a system sound needs write-settings access first (only checked
                        // on API 23 and up) and storage access second. requestSettingsPermission
                        // reaches requestStoragePermission later through onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                }
                case GROUP_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case GROUP_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            requestSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                }
                // The item is parked in gettingTrackItem. showDialog then runs onPrepareDialog,
                // which starts the matching info loader.
                case GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem candidate = playlist.getItem(position);
                        if (candidate != null) {
                            candidate.source.isLive();
                            gettingTrackItem = candidate;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Items that are not cacheable and live streams are skipped. With the cache
                // service bound, the download is requested directly. Otherwise an intent starts
                // the cache service with AUTOPLAY true. GROUP_CACHE_ONLY below differs only in
                // passing false for both.
                case GROUP_CACHE: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (!item2.isCacheable()) {
                            } else if (item2.source.isLive()) {
                            } else {
                                if (cacheService != null) {
                                    cacheService.download(item2.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI",
                                            item2.uri);
                                    intent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case GROUP_CACHE_ONLY: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (!item2.isCacheable()) {
                            } else if (item2.source.isLive()) {
                            } else {
                                if (cacheService != null) {
                                    cacheService.download(item2.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI",
                                            item2.uri);
                                    intent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", false);
                                    startService(intent);
                                }

                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service. Without it, the entry does nothing.
                case GROUP_UNCACHE: {
                    if (playlist == null) {
                    } else if (cacheService == null) {
                    } else {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }
                // Play and play-cached both go through playTrack, so the bound service decides how
                // the track is sourced.
                case GROUP_PLAY: {
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case GROUP_PLAY_CACHED: {
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Deletion works with or without a bound cache service. Without one, a DELETE
                // intent carrying the URI starts the service.
                case GROUP_REMOVE_FROM_CACHE: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(item2.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.pelvario.chandranandini.serialindia.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }

                        }
                    }
                    break;
                }
                // Shares the chosen track's label as plain text. When buildTrackLabel returns an
                // empty string, as it does for a track with neither title nor URI, the text
                // becomes listening_to with the app's name.
                case GROUP_SHARE: {
                    String text;
                    Intent intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item3 = playlist.getItem(position);
                            if (item3 != null) {
                                text = buildTrackLabel(item3);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppNames.getName(this, shareTypeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track. Other rows are ignored.
                case GROUP_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean isActiveChild = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (isActiveChild && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isActiveChild = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (isActiveChild && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the playing row, the service seeks to 0 and, when bound, the cache's saved
                // progress is reset too. For any other row only the cached progress is reset,
                // which needs the cache service. Rows are redrawn when either happened.
                case GROUP_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean isActiveChild = false;
                        boolean doIt = false;

                        isActiveChild = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isActiveChild && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String fromUrl = playlist.getUri(position);
                                cacheService.setProgress(fromUrl, 0);
                            }

                            doIt = true;
                        } else if (cacheService != null) {
                            String fromUrl = playlist.getUri(position);
                            cacheService.setProgress(fromUrl, 0);
                            doIt = true;
                        }

                        if (doIt) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every matched group reaches this line, so it returns true whether or not its action
            // ran.
            handled = true;
        }
        return handled;
    }

    /**
     * Ignores null or empty text. The toast is created on first use and then reused for every
     * message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Back from the write-settings screen. If access is now granted and a request is pending, it
     * continues to the storage permission step. If not, the pending request is dropped. Other
     * request codes only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OPEN_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist. It
     * then scrolls to the row savePreferences stored under listIndex, or row 0 when none was
     * stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio259669);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                Playlist other = audioService.getPlaylist();
                boolean syncService = playlist.isSamePlaylist(other);
                boolean autoplay = (audioService.isStopped()
                        || (audioService.isPaused() && !syncService));
                if (autoplay) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences file, defaulting to OFF. valueOf
     * throws if the stored text is not a RepeatMode name. The playlist, service and OFF fallbacks
     * apply only when getSharedPreferences returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.pelvario.chandranandini.serialindia.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final String defaultName = RepeatMode.OFF.name();
            String name = preferences.getString("REPEAT_MODE", defaultName);
            repeatMode = RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE from the same preferences file, defaulting to SEQUENTIAL. The fallbacks
     * below apply only when no preferences object is returned, and valueOf throws on an unknown
     * stored name.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.pelvario.chandranandini.serialindia.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String defaultName = ShuffleMode.SEQUENTIAL.name();
            String name = preferences.getString("PLAYLIST_MODE", defaultName);
            shuffleMode = ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the local playlist, the service's playlist, the icon and preferences,
     * then toasts message if it is non-empty. Turning shuffle on reshuffles the local list. The
     * service's list is reshuffled only if its order then differs from the local one, so a shared
     * instance is shuffled once.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.hasSameOrder(playlist)) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getSharedPreferences(
                "com.pelvario.chandranandini.serialindia.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before any later read of
                // the preferences.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service, the local playlist and the icon, and stores it under
     * REPEAT_MODE. The options menu passes a null message to skip the toast, while the repeat
     * button passes a description of the new mode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getSharedPreferences(
                "com.pelvario.chandranandini.serialindia.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Puts a progress view on the refresh action. If the menu is not built yet, progressPending
     * remembers the request so onCreateOptionsMenu can show it.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Removes the progress view, if the menu has the refresh item, and always clears
     * progressPending, so a later menu rebuild does not show the spinner again.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Publishes a playlist built with the fixed id and the current modes as the manager's current
     * playlist, then starts an EXPAND request. The request names the four resource arrays and the
     * JSON file. SAVE_AFTER_EXPANDING asks the manager to save the result. The spinner stays until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio259669_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.playlistId = "Audio259669/playlist_740889_633959_259669";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio259669_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio259669_track_files);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio259669_track_titles);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio259669_track_descriptions);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio259669_track_types);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME",
                "Audio259669_playlist.json");
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write the
     * JSON file. The result arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.action.SAVE",
                null, this, Audio259669_PlaylistManager.class);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME",
                "Audio259669_playlist.json");
        Playlist p = playlist;
        Audio259669_PlaylistManager.setCurrentPlaylist(p);
        startService(intent);
    }

    /**
     * Stores the first fully visible row under listIndex, or 0 when
     * findFirstCompletelyVisibleItemPosition returns -1. With a playlist, it also stores the
     * player state name and the current index. Nothing is written without a layout manager.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        position = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", position);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * service gives for that URI.
     */
    private boolean cachedFileExists(String fromUri) {
        return cacheService != null && fromUri != null && fromUri.length() > 0
                && new File(cacheService.getFilePath(fromUri)).exists();
    }

    // Brings the service's playlist in line with a newly loaded one
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // When the service's playlist is not the same instance as the local one, the
                // service must hold the same playlist as newPlaylist for the sync to go on. A
                // service holding an unrelated playlist is left untouched and nothing is handed
                // over.
                if (!current.sameAs(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // If the service playlist's own index does not point at the track actually
                    // playing, that track is searched for in newPlaylist, first as an item and
                    // then by URI. For example, a track current at 4 that sits at 2 after
                    // expansion gives index 2.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A track not found (-1) leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the next savePreferences stores the service's real
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this activity, whether it is
     * playing, paused or stopped. False when either the service or the playlist is null.
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null) {
            return false;
        } else if (playlist == null) {
            return false;
        } else {
            boolean ret = playlist.isSamePlaylist(audioService.getPlaylist());
            return ret;
        }
    }

    /**
     * Wires the controls, restores dialog and refresh state from the bundle, and then obtains a
     * playlist. While the manager is already loading or expanding, it waits for that broadcast. An
     * expandable playlist is requested through a load. Otherwise the playlist is built from the
     * resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio259669_activity_title);

        ViewStub playbackControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (playbackControlsView != null) {
            // The control bar lives in a ViewStub inflated here. An inflated id of -1 (View.NO_ID)
            // keeps the layout root's own id.
            playbackControlsView.setLayoutResource(R.layout.music_controls);
            playbackControlsView.setInflatedId(-1);

            View inflated = playbackControlsView.inflate();
            if (inflated == null) {
                playbackControlsView.setVisibility(View.GONE);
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

        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager
                = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareTypeIndex == -1) {
            shareTypeIndex = AppNames.getAppNameId(this);
        }

        boolean checkRefreshPlaylist = false;

        // The bundle keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            String id = "LastBad7Html";
            lastBadHtml = savedInstanceState.getString(id);

            id = "GettingTrackInfo";
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(id);
            // A fetch that was in flight needs an up-to-date playlist, so a maximum age of 0 is
            // forced below.
            if (gettingTrackItem != null) {
                checkRefreshPlaylist = true;
            }

            id = "TrackInfoTitle";
            trackInfoTitle = savedInstanceState.getString(id);

            id = "TrackInfoAlbum";
            trackInfoAlbum = savedInstanceState.getString(id);

            id = "TrackInfoArtist";
            trackInfoArtist = savedInstanceState.getString(id);

            id = "TrackInfoYear";
            trackInfoYear = savedInstanceState.getString(id);

            id = "TrackInfoShoutcast";
            trackInfoShoutcast = savedInstanceState.getString(id);

            id = "TrackInfoDescription";
            trackInfoDescription = savedInstanceState.getString(id);

            id = "TrackInfoScrollY";
            trackInfoScrollY = savedInstanceState.getInt(id, 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown immediately, before the service reconnects and sends its
            // own text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            id = "StartProgressWhenActionReady";
            progressPending = savedInstanceState.getBoolean(id);

            id = "NeedRefreshAction";
            needRefreshAction = savedInstanceState.getBoolean(id);

            id = "PlaylistIsExpandable";
            playlistExpandable = savedInstanceState.getBoolean(id);
        }
        pendingRefresh = false;

        // A load or expansion already in flight is not started again. The receiver registered in
        // onStart will receive its result.
        if (Audio259669_PlaylistManager.isLoadingOrExpanding(this)) {
            // After recreation the expandable flags come from the bundle. On a fresh start while
            // the manager is busy they are computed here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio259669_track_types,
                        R.array.Audio259669_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpanding = Audio259669_PlaylistManager.isExpanding(this);
            // Only an expansion shows the spinner. A plain load does not.
            if (isExpanding) {
                showRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio259669_track_types,
                    R.array.Audio259669_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || checkRefreshPlaylist) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays and shown without the manager.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.playlistId = "Audio259669/playlist_740889_633959_259669";
                expander = expander.fromResources(this, R.array.Audio259669_track_files,
                        R.array.Audio259669_track_titles, R.array.Audio259669_track_descriptions,
                        R.array.Audio259669_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the colours come from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Cancels any info fetch and drops the fetched item and the service reference. Unbinding and
     * receiver removal already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * Shows share as an always-visible action or removes it. It keeps the refresh item only when
     * needRefreshAction is set, and replays a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            // refreshItem is nulled so later spinner calls become no-ops.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    /**
     * Repeat entries need a playlist before they count as handled. The shuffle entries are applied
     * but do not set handled, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuId = item.getItemId();

        switch (menuId) {
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Saves the scroll position, then re-expands the playlist. The expansion broadcast
            // later replaces the list and hides the spinner.
            case R.id.refresh:
                handled = true;
                savePreferences();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                handled = true;
                String text = "";
                // With a track in the service, the share text is its now-playing text, skipping
                // the no_track placeholder, plus the URI for a URL-visible item. Otherwise the
                // current playlist row is labelled. If the text is still empty, it becomes
                // listening_to with the app's name.
                boolean isServiceActive = (audioService != null && audioService
                        .hasTrack());
                if (isServiceActive) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null && playing.isUrlVisible()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playing.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getName(this, shareTypeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast; the list does not scroll.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes every time the menu
     * is shown, so the ticks follow changes made with the control bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = false;

        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int modeId;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                } else {
                    modeId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = modeMenu.findItem(modeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = modeMenu.findItem(modeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    /**
     * Picks accentColor from the swatch text colour, or from the toolbar theme's primary colour
     * when passed -1. inactiveColor is then derived from it through the toolbar theme. Without a
     * toolbar theme attribute (0), accentColor keeps its previous value and inactiveColor equals
     * it. Transport buttons and time labels take the accent, and the mode indicators take the
     * inactive colour until their update methods run.
     */
    private void applyColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            accentColor = swatchTextColor;
        }

        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
        }

        ImageView image;

        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Stores title in statusText even when the view is missing, so it can still be saved and
     * compared. The view is looked up on first use and cached until playTrack or onStop clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up on first use and cached. If it is not found, the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setTotalTime. The blinker and the state handlers change this view's
     * visibility.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Assumes telephony unless a TelephonyManager reports PHONE_TYPE_NONE. A missing manager still
     * counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
        } else if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * Ids of the managed dialogs used with showDialog. One shows the collected info; the other is
     * a progress dialog whose preparation starts the fetch.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;

    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Creates each managed dialog once, and onPrepareDialog fills its content on every show.
     * Closing the info dialog with OK or by cancelling clears showingTrackInfo, so a recreation no
     * longer treats it as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                int dialogId = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(dialogId, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                String msg = getString(R.string.getting_track_info);
                progressDlg.setMessage(msg);
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the loader, forgets the item and
                        // removes the dialog so the next request builds a fresh one. With no
                        // loader running, the cancel changes nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * SHUFFLE only switches the tint to accentColor. Every other mode resets the shuffle drawable
     * and the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image == null) {
        } else {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml. Null or a match gives false.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;

        if (html == null) {
        } else if (html.equals(lastBadHtml)) {
        } else {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with OPEN_SETTINGS_CODE, and onActivityResult continues from there.
     * The negative button or a dismissal clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, final int position) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = position;

        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelvario.chandranandini.serialindia"));
                        startActivityForResult(intent, OPEN_SETTINGS_CODE);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dlg) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), handler,
                cancelHandler);
    }

    /**
     * The same click listener serves OK and Cancel, so every listener passed here must check which
     * button was pressed.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Shows pause and hides play only when spinningIcon is true and the service holds this
     * playlist. Otherwise the reverse is shown. Buttons are looked up on first use.
     */
    private void updatePlayControls(boolean spinningIcon) {
        boolean usePause = (spinningIcon && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint. ONE_TRACK uses the repeat-one icon,
     * and ALL_TRACKS the plain icon; both end with the accent tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image == null) {
        } else {
            switch (repeatMode) {
                case OFF:
                default: {
                    Drawable drawable = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    image.setImageDrawable(drawable);
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    Drawable drawable = getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp);
                    image.setImageDrawable(drawable);
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    Drawable drawable = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    image.setImageDrawable(drawable);
                    image.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Looks the bar up afresh and enables it only while the service holds this playlist. With a
     * track loaded, it sets the max from the duration, the position and both time labels. It
     * starts the one-second poller while playing and installs a listener that seeks when the user
     * drags. It finishes by matching the play/pause buttons to isPlaying.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
        } else if (audioService == null) {
            seekBar.setEnabled(false);
        } else if (!isPlaylistPlaying()) {
            seekBar.setEnabled(false);
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // Max and progress share the service's duration units. For example, a duration of
                // 180000 with a position of 90000 puts the thumb halfway along the bar.
                int max = audioService.getDuration();
                seekBar.setMax(max);
                // The title is written only when titleView was cleared, as after playTrack or
                // onStop, so a newer broadcast title is not overwritten.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // A duration of -1 means none is known, and the total label then reads 0:00.
                int duration = audioService.getDuration();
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
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while this playlist is in the service. The
                    // current time label follows the thumb in either case.
                    if (fromUser && audioService != null) {
                        if (Audio259669.this.isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Saves the scroll row, player state and current track each time the activity leaves the
     * foreground, so refreshList can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        configChanging = false;
    }

    /**
     * For the info dialog, fills the title, or the no-title text, and shows artist, album, year,
     * stream status and description each with its heading and divider only when it has text. For
     * the progress dialog, starts the matching loader: stream metadata for live items, and the
     * asset or artwork loader for other items.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (!showingTrackInfo) {
            } else if (trackInfoView == null) {
            } else {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        text.setText(getString(R.string.track_has_no_title));
                    } else {
                        text.setText(trackInfoTitle);
                    }
                }

                // Each block below follows one pattern: heading, divider and text are all VISIBLE
                // when the field has text and all GONE when it is null or empty.
                View v;
                v = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasValue = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                if (hasValue) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                hasValue = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                if (hasValue) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                hasValue = (trackInfoYear != null && trackInfoYear.length() > 0);
                if (hasValue) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                hasValue = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                if (hasValue) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                hasValue = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                if (hasValue) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, restoring the offset
                            // saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem audioItem = gettingTrackItem;
            if (audioItem != null) {
                boolean isStream = audioItem.source.isLive();
                if (isStream) {
                    // A stream URI equal to lastBadHtml skips the network and shows empty stream
                    // info straight away.
                    if (isNewHtml(audioItem.uri)) {
                        gettingTrackItem = audioItem;
                        TrackInfoItemListener listener = new TrackInfoItemListener(this, audioItem);
                        StreamInfoTask metadataTask = new StreamInfoTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    gettingTrackItem = audioItem;
                    TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, audioItem);
                    // Asset tracks are opened from the app's assets, prefixed with the playlist
                    // folder when that is non-empty. For example, folder "audio" and uri "a.mp3"
                    // open "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            AssetFileDescriptor descriptor;

                            String fileName = audioItem.uri;
                            String baseFolder = playlist != null ? playlist.folder : null;
                            if (baseFolder != null && !"".equals(baseFolder)) {
                                fileName = baseFolder + "/" + fileName;
                            }

                            descriptor = getAssets().openFd(fileName);
                            assetTask.execute(descriptor);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoShowRunnable(this, audioItem));
                            }
                        }
                    } else {
                        ArtworkTask artworkTask = new ArtworkTask(listener);
                        trackInfoTask = artworkTask;
                        artworkTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With no item to fetch, a TrackInfoErrorToast is posted.
                if (handler != null) {
                    handler.post(new TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Called when a fetch finishes. It clears the fetch state at once, then on the handler's
     * thread removes the progress dialog, stores the dialog text in the trackInfo fields and shows
     * the info dialog. Album, artist and year are always set empty here, so only the title, stream
     * status and description appear.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String Album, Artist, Year, Description;
                    String DialogTitle;
                    String dialogShoutcast;
                    String lineSep = System.getProperty("line.separator");
                    // Without stream info the title is the item title. With stream info, a
                    // non-empty song title is added two line separators below it. The stream block
                    // then lists online status, current and unique listeners, peak, maximum and
                    // bitrate, one per line.
                    if (info == null || info == StreamInfo.empty()) {
                        DialogTitle = item.title;
                        dialogShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            DialogTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            DialogTitle = item.title;
                        }
                        // online is a number, and any non-zero value counts as online.
                        dialogShoutcast = getString(info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        dialogShoutcast += lineSep
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        dialogShoutcast += lineSep
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        dialogShoutcast += lineSep
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        dialogShoutcast += lineSep
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    Album = "";
                    Artist = "";
                    Year = "";
                    Description = item.description;
                    trackInfoTitle = DialogTitle;
                    trackInfoAlbum = Album;
                    trackInfoArtist = Artist;
                    trackInfoYear = Year;
                    trackInfoShoutcast = dialogShoutcast;
                    trackInfoDescription = Description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * For expandable playlists, coming back from the background refreshes the ad banner and
     * re-syncs with the manager. An EXPANDED status re-expands, a SAVED status reloads with the
     * one-day limit, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio259669_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending info item is saved only while a fetch
     * is running. The scroll offset is saved only while the info dialog is shown and inflated;
     * otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String name;

        if (gettingTrackItem != null) {
            name = "GettingTrackInfo";
            outState.putParcelable(name, gettingTrackItem);
        }

        name = "LastBad7Html";
        outState.putString(name, lastBadHtml);

        name = "ShowingTrackInfo";
        outState.putBoolean(name, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        name = "StartProgressWhenActionReady";
        outState.putBoolean(name, progressPending);

        name = "NeedRefreshAction";
        outState.putBoolean(name, needRefreshAction);

        name = "PlaylistIsExpandable";
        outState.putBoolean(name, playlistExpandable);

        name = "StatusText";
        outState.putString(name, statusText);
    }

    /**
     * Binds to the player service unless it is already bound or a bind is pending. It registers
     * the three receivers if they are not registered yet and refreshes the seek bar.
     * BIND_AUTO_CREATE creates the service if needed, and the connection callback finishes the
     * setup.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound) {
        } else if (serviceStarted) {
        } else {
            serviceStarted = true;
            Intent intent = new Intent("com.pelvario.chandranandini.serialindia.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvario.chandranandini.serialindia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving or expanding and will write the file itself.
        if (playlistExpandable && !Audio259669_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarted) {
            // Unbinding also runs when only serviceStarted is set, meaning a bind was requested
            // but has not connected yet. Both flags are cleared so onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // The blinking stops; it starts again when the service connects on the next start.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Receivers are removed and nulled, so broadcasts sent while the activity is stopped are
        // missed. onStart and the service connection read the current state instead.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped. setTrackTitle and updateSeekBar look
        // them up again, and updateSeekBar rewrites the title because titleView is null.
        titleView = null;
        seekBar = null;
        // The spinner is removed and progressPending reset, so an expansion still running is not
        // shown as in progress after the activity restarts.
        hideRefreshItem();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to a parent is reported only when the material theme is present.
        boolean isReachable = themeHelper.hasTheme(this, "material");

        return isReachable;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor) {
        // A background of -1 leaves the control bar's background unchanged. The text colour goes
        // to applyColors, where -1 means the colours are taken from the toolbar theme.
        if (swatchBackgroundColor != -1) {
            toolbarColor = swatchBackgroundColor;
            LinearLayout linear = (LinearLayout) findViewById(R.id.music_controls);
            if (linear != null) {
                linear.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
