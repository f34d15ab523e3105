/*
 * Shows one fixed playlist of audio tracks in a list with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives a separate AudioService that does the playing. onStart
 * binds to the service and registers three broadcast receivers, and onStop undoes both. While
 * bound, the activity and the service pass the same Playlist back and forth, and service
 * broadcasts update the seek bar, buttons and title. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved by Audio259676_PlaylistManager, whose results
 * arrive as broadcasts and replace the playlist field. Row context menus can set a track as
 * ringtone, notification or alarm sound after a write-settings and storage permission flow, share
 * a track, or fetch its details into a progress dialog (id 3) and then an info dialog (id 2).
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
 * The activity is its own click listener for every control button, and PlaylistAdapter gets it
 * three times in refreshList: as context, as row click listener and as row context menu builder. A
 * row tap therefore lands in onItemClick. A long press lands in onCreateItemContextMenu, and the
 * chosen entry comes back through onContextItemSelected.
 */
public class Audio259676 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one helper is shared by every instance of this activity. It is read only by
     * isParentReachable, which asks it whether the "material" theme is present.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private static boolean autoplayEnabled = true;
    /**
     * Holds a background cache check while one runs. onStop cancels it with interrupt and drops
     * the reference, so a stopped activity has no cache work left running.
     */
    private CacheCheckTask cacheTask;
    private TextView currentTimeView;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in every onPause, so
     * it is true only between a retain request and the next pause.
     */
    private boolean retainingInstance;
    /**
     * The content view of the info dialog (id 2). onCreateDialog inflates a new one each time that
     * dialog is created. onPrepareDialog fills it, and onSaveInstanceState reads its scroll
     * offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the info dialog. showTrackInfo fills them,
     * onSaveInstanceState writes them out, and onCreate reads them back, so dialog 2 can be filled
     * again after the activity is recreated. A null or empty value hides that field's heading,
     * line and text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while details for this row are being fetched. onPrepareDialog(3) reads it to start
     * the fetch, and showTrackInfo or a cancel clears it. It is saved as "GettingTrackInfo" so a
     * fetch in progress counts as pending when the activity is recreated.
     */
    AudioItem pendingTrackItem;
    /**
     * The background task that is fetching track details. It is cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and set to null when showTrackInfo delivers a
     * result.
     */
    TrackInfoLoader trackInfoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel clears it.
     * onPrepareDialog fills the info view only while this is set, and onCreate passes a zero age
     * to loadPlaylist when it is restored as true.
     */
    boolean showingTrackInfo;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * and restored across recreation, and the Stopped and now-playing handlers compare it with the
     * no_track string before they clear the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null. Because of this pairing no receiver is
     * registered twice or left registered after a stop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The playlist this screen shows and edits. When the service already holds the same list,
     * onServiceConnected replaces this reference with the service's own object, so both then share
     * the current index and player state.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect.
     * serviceBindRequested is set just before bindService, so onStart and playTrack do not bind
     * twice. onStop unbinds only when a bind was requested.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Reference obtained through cacheServiceConnection. The cache actions in
     * onContextItemSelected call it directly when it is set, and otherwise send an equivalent
     * intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSession cacheWatcher;
    /**
     * pendingRequestCode is the context menu group, 1 to 3, of a ringtone request that is waiting
     * for a permission. pendingRequestType holds the playlist row index of that request, not a
     * ringtone type. Both are -1 when nothing is pending, and every dialog, result or cancel path
     * resets them to -1.
     */
    private int pendingRequestCode;
    private int pendingRequestType;
    /**
     * Starts as STREAM and is reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType cachePolicy;
    /**
     * Stays -1 until onCreate fills it once from AppNames. The share actions pass it to
     * AppNames.getName to get a fallback text when a track has nothing to show.
     */
    int themeIndex;
    /**
     * One Toast is reused by showToast, so quick repeated mode changes replace the text on screen
     * instead of queueing a new toast for each tap.
     */
    private Toast toast;
    /**
     * When true, the first moment that has both a playlist and a bound service (onServiceConnected
     * or refreshList) starts playback at track 0 and then clears the flag. onCreate resets it to
     * false.
     */
    private boolean refreshPending;
    /**
     * primaryColor tints the active controls and secondaryColor tints inactive indicators.
     * applyToolbarTheme overwrites both. toolbarColor is the swatch background last applied to the
     * controls bar.
     */
    private int primaryColor;
    private int secondaryColor;
    private int toolbarColor;
    /**
     * Remembers that the refresh spinner was requested while no refresh menu item existed yet.
     * onCreateOptionsMenu shows the spinner when it sees this flag. The flag is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * playlistExpandable records whether the resource playlist can be expanded by the playlist
     * manager; it decides whether onCreate loads a saved playlist and whether onStop and onRestart
     * save or reload one.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Feature switches read when the context menu and options menu are built. All start true in
     * the constructor. Ringtone entries also need hasTelephony to pass.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Volatile because it can be read from a thread other than the one that writes it. isNewHtml
     * refuses a live stream URI that equals this value, so onPrepareDialog shows empty stream info
     * for it at once instead of starting a metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * Visibility phase of the elapsed-time label during blinking. Each blinker tick shows or hides
     * the label and then flips this flag.
     */
    private boolean blinkOn;
    // Blinks the elapsed time while playback is paused
    private Blinker blinker;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. showTrackInfo
     * and the fetch error paths use it to do their dialog work on that thread.
     */
    private final Handler handler;
    /**
     * Set in onCreate from the default display's rotation; -1 means no rotation was read.
     */
    private int displayRotation;
    /**
     * Self-posting progress loop: each run copies the service position into the seek bar and the
     * time label, then posts itself again after 1000 ms only while the service reports playing, so
     * the loop stops by itself on pause or stop.
     */
    private Runnable progressUpdater;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    public Audio259676() {
        // The updater needs both the service and a seek bar, so it does nothing before binding or
        // after onStop clears the seek bar reference.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio259676.this.audioService != null) {
                    if (Audio259676.this.seekBar != null) {
                        int position = Audio259676.this.audioService.getPosition();
                        // A position of -1 means the service has no position, and the label then
                        // shows "0:00" instead of a formatted time.
                        if (position != -1) {
                            Audio259676.this.seekBar.setProgress(position);
                            Audio259676.this.setCurrentTime(TimeFormat.format(position));
                        } else {
                            Audio259676.this.seekBar.setProgress(position);
                            Audio259676.this.setCurrentTime("0:00");
                        }
                        // This repost is what keeps the loop alive. syncSeekBar starts it again
                        // when playback resumes.
                        if (Audio259676.this.audioService.isPlaying()) {
                            Audio259676.this.seekBar.postDelayed(Audio259676.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
        this.themeIndex = -1;
        this.primaryColor = 0xDFFFFFFF;
        this.secondaryColor = 0xDFFFFFFF;
        this.blinkOn = false;
        // The runnable given to Blinker only toggles the time label's visibility, so the label is
        // visible on every other tick. It does nothing until currentTimeView has been looked up.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio259676.this.currentTimeView != null) {
                    if (Audio259676.this.blinkOn) {
                        Audio259676.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio259676.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio259676.this.blinkOn = !Audio259676.this.blinkOn;
                }
            }
        });
        this.handler = new Handler();
        this.displayRotation = -1;
        // Runs when the AudioService bind completes. It stores the service, syncs the seek bar,
        // restarts blinking if the service is paused, then reconciles which Playlist object the
        // activity and the service hold.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder and the service is read from its
                // serviceReference; the cast fails for any other binder type.
                Audio259676.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio259676.this.serviceBound = true;
                Audio259676.this.syncSeekBar();
                if (Audio259676.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    Audio259676.this.startBlinking();
                }
                // If the service holds a non-empty list that isSamePlaylist accepts, the activity
                // switches to the service's object so the index and state the service moved on
                // stay visible. If the service holds an empty list or none, it gets ours. If it
                // holds some other non-empty list, nothing is handed over, and
                // isPlayingThisPlaylist stays false.
                if (Audio259676.this.playlist != null && Audio259676.this.audioService != null) {
                    Playlist servicePlaylist = Audio259676.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio259676.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio259676.this.playlist = servicePlaylist;
                            Audio259676.this.audioService.startIndex = 0;
                            Audio259676.this.audioService.setAutoPlay(false);
                            // The adapter is pointed at the adopted object too, so the rows show
                            // the service's current track.
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio259676.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio259676.this.audioService.setPlaylist(Audio259676.this.playlist);
                        Audio259676.this.audioService.startIndex = 0;
                        Audio259676.this.audioService.setAutoPlay(false);
                    }
                    // A play that was requested before the service existed runs now, from track 0,
                    // and only once.
                    if (Audio259676.this.refreshPending) {
                        Audio259676.this.playTrack(0);
                        Audio259676.this.refreshPending = false;
                    }
                }
                // The indicators are refreshed last because getShuffleMode and getRepeatMode can
                // fall back to the service's modes, which only now are available.
                Audio259676.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio259676.this.serviceBound = false;
            }
        };
        // On connection it stores the cache service and loads "Audio259676_cache.dat" into it. On
        // disconnection it drops cacheWatcher together with the bound flag.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio259676.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio259676.this.cacheBound = true;
                Audio259676.this.cacheService.loadCache("Audio259676_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio259676.this.cacheBound = false;
                Audio259676.this.cacheWatcher = null;
            }
        };
        this.serviceBound = false;
        this.serviceBindRequested = false;
        // Defaults: streaming player type until onStart reads the preference, no pending
        // permission request, no toast yet, and every context menu feature enabled.
        this.cachePolicy = PlayerType.STREAM;
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
        this.toast = null;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.showShareAction = true;
    }

    /**
     * Returns "audio_event": "Audio".toLowerCase() gives "audio", and "_event" is appended to it.
     */
    private static String sendPlaybackEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the ringtone type numbers 1, 2 and 4 to their display names for error toasts. Any other
     * number throws IllegalArgumentException. Menu group 3 reaches this method as type 4 because
     * the callers translate it first.
     */
    private String typeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The label is looked up on first use and cached. It stays uncached while the layout lacks it,
     * so a later call tries again, and the text is only dropped while no view exists.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Cached lookup like setCurrentTime, for the total duration label.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Builds the share and status text for one item. A title with details becomes "title
     * (details)": for an empty artist, album "Live" and year "1999" it gives "Song (Live, 1999)".
     * A visible URL is appended after a space. With no title the URI alone is used, and with
     * neither the result is empty.
     */
    private String trackDisplayText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (audioItem.isUrlVisible()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            } else {
                text = "";
            }
        } else {
            text = "";
        }
        // An empty result stays empty rather than being formatted, so callers can test for length
        // 0 and put their own fallback in its place, as the share action does.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * statusText is updated before the view lookup, so the title survives into saved state even
     * when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * False when the service is not bound or there is no playlist. Otherwise it delegates to
     * isSamePlaylist against whatever list the service holds, which can be null. Most UI updates
     * from the service are gated on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager service to expand the playlist again from the four resource arrays
     * and save it to "Audio259676_playlist.json". It shows the refresh spinner, which stays up
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Uses the application context, so the intent holds no reference to this activity.
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio259676_PlaylistManager.class);
        // The Playlist itself goes through the manager's static setCurrentPlaylist rather than the
        // intent; the receiver later takes the result back with getCurrentPlaylist. The current
        // shuffle and repeat preferences are copied into it.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio259676/playlist_740889_633959_259676";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio259676_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259676_track_files);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259676_track_titles);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259676_track_descriptions);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259676_track_types);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259676_playlist.json");
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The playlist goes through the manager's static holder first, then a SAVE request names the
     * file. The PLAYLIST_SAVED reply changes nothing in PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.action.SAVE", null, this, Audio259676_PlaylistManager.class);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259676_playlist.json");
        Audio259676_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds of a saved playlist that will be accepted.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The reply is PLAYLIST_LOADED, which replaces the playlist, or PLAYLIST_NOT_LOADED, which
        // starts an expansion.
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.action.LOAD", null, this, Audio259676_PlaylistManager.class);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259676_playlist.json");
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install time, so no runtime
     * check is made and the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request as pending, then asks the user. OK opens the system screen for changing
     * system settings for this package, with request code 50, and onActivityResult continues from
     * there. Cancel, the back key or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog gives the same listener to both buttons, so which tells them
                // apart: -1 is the positive (OK) button and -2 the negative one.
                switch (which) {
                    case -2:
                        Audio259676.this.pendingRequestCode = -1;
                        Audio259676.this.pendingRequestType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelvario.chandranandini.serialindia"));
                        Audio259676.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio259676.this.pendingRequestCode = -1;
                        Audio259676.this.pendingRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio259676.this.pendingRequestCode = -1;
                Audio259676.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * Only request code 50 is handled here. If the settings permission is now granted and a
     * request is still pending, the flow goes on to the storage permission step with the saved
     * group and row. If it is still refused, the request is dropped. super runs for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRequestType == -1)) {
                    requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Context menu groups 1, 2 and 3 serve as request codes and map to ringtone types 1, 2 and 4.
     * index is the playlist index of the chosen row. The request stays pending until a permission
     * answer or a dialog clears it.
     */
    private void requestStoragePermissionAndSet(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = index;
        // Without the storage permission the ringtone is not set now. The request stays pending,
        // and onRequestPermissionsResult finishes it under the same request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, our own confirm dialog comes first,
            // and only OK goes on to the system permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Audio259676.this.pendingRequestCode = -1;
                                Audio259676.this.pendingRequestType = -1;
                                return;
                            case -1:
                                // The pending code doubles as the permission request code, so
                                // onRequestPermissionsResult can map 1, 2 and 3 back to the
                                // ringtone types.
                                ActivityCompat.requestPermissions(Audio259676.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio259676.this.pendingRequestCode);
                                return;
                            default:
                                Audio259676.this.pendingRequestCode = -1;
                                Audio259676.this.pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio259676.this.pendingRequestCode = -1;
                        Audio259676.this.pendingRequestType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The permission is already granted, so the sound is set at once. Group 3 maps to type 4,
        // and any other code falls through without action before the pending state is cleared.
        switch (requestCode) {
            case 1:
                setAsRingtone(index, 1);
                break;
            case 2:
                setAsRingtone(index, 2);
                break;
            case 3:
                setAsRingtone(index, 4);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * The same click listener is used for OK and Cancel, and the separate cancel listener covers
     * the back key or a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Sets the playlist's current index before handing the playlist to the service, so the service
     * starts from the chosen row. Nothing plays if the adapter has no item at index or the service is
     * not bound yet. The index is still changed in that case.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter, so a row the adapter does not have yet plays
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // The play action carries the chosen index in TRACK_INDEX, and the service is started
            // as well as bound, so playback does not depend on this activity staying bound.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes syncSeekBar look it up again and load the new
            // now-playing text, because syncSeekBar only sets the title when this reference is
            // null.
            this.trackTitleView = null;
            // Not bound yet: the same play intent is used to bind, and onServiceConnected runs
            // syncSeekBar when the service arrives.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncSeekBar();
        }
    }

    /**
     * The seek bar reference is looked up again on every call because onStop clears it. The bar is
     * disabled while the service is missing or holds another playlist, so a drag cannot seek
     * someone else's track.
     */
    private void syncSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            // With a track, the bar's range is the duration and its progress the position. A
            // position or duration of -1 shows "0:00". The progress loop starts only when the
            // service reports playing.
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title comes from the service only when no view is cached; playTrack and
                // onStop clear the reference to force this.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener only reacts to user drags. It seeks only while the service plays this
            // playlist, but it moves the time label either way, so the label follows the thumb.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio259676.this.audioService != null) {
                        if (Audio259676.this.isPlayingThisPlaylist()) {
                            Audio259676.this.audioService.seekTo(progress);
                        }
                        Audio259676.this.setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Exactly one of play and pause ends up visible, as chosen by updateControls.
            updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * Pause is shown only while the service is playing this playlist, and play is shown otherwise.
     * So a service playing another list still shows play here. Both button views are looked up
     * once and cached.
     */
    private void updateControls(boolean playing) {
        boolean showPause;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * SHUFFLE tints the icon with the active color. SEQUENTIAL and any other mode put back the
     * plain shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the active color, and ONE_TRACK switches to the repeat-one
     * icon. OFF and any other mode show the plain repeat icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Both indicators are redrawn from the effective modes, which getShuffleMode and getRepeatMode
     * resolve from preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The stored name under "REPEAT_MODE" wins, defaulting to OFF. An unknown stored name makes
     * valueOf throw. The fallback to the playlist, then the service, then OFF is reached only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences sharedPreferences = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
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
     * Pushes the mode to the service and the playlist, redraws the indicator and stores the mode
     * under "REPEAT_MODE" with a synchronous commit, so getRepeatMode reads it back at once. A
     * null or empty message means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * Same lookup as getRepeatMode, using the "PLAYLIST_MODE" key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences sharedPreferences = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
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
     * Turning shuffle on reshuffles our playlist. The service's list is reshuffled only when
     * hasSameOrder reports a different order from ours, or when we have no playlist. Turning it
     * off only changes the mode field and does not reorder either list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored. The first call creates the toast with empty text, and
     * later calls only replace its text and show it again.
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
     * A phone type of 0 means the device has no phone radio. A missing TelephonyManager is treated
     * as having telephony. Ringtone entries and setAsRingtone type 1 depend on this check.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * False without a bound cache service or for a null or empty URL. Otherwise it checks whether
     * the file exists at the path the cache service gives for that URL.
     */
    private boolean isCachedOnDisk(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * With a refresh item, its action view becomes the progress layout. Without one,
     * progressActive records the request so onCreateOptionsMenu can apply it once the menu exists.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressActive = false;
        } else {
            this.progressActive = true;
        }
    }

    /**
     * Clears the progress view and the deferred request together, so a menu built later does not
     * show the spinner again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressActive = false;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * The label is forced visible after stopping, so a blink cannot leave it hidden. Nothing
     * happens while the label has not been looked up yet.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and sets the label to "0:00"; used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track. When the service holds a different list that isSamePlaylist does not match,
     * it returns without handing anything over. A null service playlist means the new list is
     * handed over directly.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.sameAs(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if it still points at the item
                    // the service is playing. Otherwise the item is searched for in the new list
                    // by identity and then by URI. Example: the service's index is 4 and matches,
                    // so the new list gets 4; if it does not match and the item sits at 7 in the
                    // new list, the new list gets 7.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A value that isValidIndex rejects, such as -1 when the item was not found,
                    // leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's player state is copied into the new list even when no index had to
                // be matched.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * private preferences; refreshList scrolls back to it. The playlist's player state and current
     * index are stored with it when a playlist exists.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Play hands our playlist to the service and starts at our current index, or at 0 without a
     * playlist. Pause and stop only forward the action. Previous and next go to the service when
     * it plays this playlist, otherwise they move our own cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // These buttons need a bound service, so taps before the connection completes do
                // nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    sendPlaybackEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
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
                // The shuffle button toggles between the two modes, and the toast text names the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles through the modes: OFF goes to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, and ALL_TRACKS back to OFF.
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Builds the screen, restores saved dialog and status fields, and then picks the playlist
     * source. A manager already loading means its broadcast is awaited. Otherwise an expandable
     * playlist is loaded from the saved file, and a plain one is built from resources and shown at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean hasPendingTrackInfo;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio259676_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated controls keep the id from their
            // own layout instead of taking the stub's. If inflation returns null, the stub is
            // hidden.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The app name index is looked up only once per instance.
        if (this.themeIndex == -1) {
            this.themeIndex = AppNames.getAppNameId(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a details fetch was in progress or the info dialog was showing when state
            // was saved.
            hasPendingTrackInfo = this.pendingTrackItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // The spinner request and the two flags are taken from saved state, so a recreated
            // activity does not need to ask the manager again.
            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasPendingTrackInfo = false;
        }
        this.refreshPending = false;
        // A load or expansion already running, for example across a rotation, is not started
        // again; its broadcast will deliver the playlist. The expandability flags are computed
        // here only on a fresh start, because saved state already holds them.
        if (Audio259676_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio259676_track_types, R.array.Audio259676_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio259676_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio259676_track_types, R.array.Audio259676_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist up to 86,400,000 ms old, which is 24 hours, is accepted. When a
                // track info dialog or fetch is being restored, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !hasPendingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio259676/playlist_740889_633959_259676";
                // The list is built from the four resource arrays with the current mode
                // preferences, and refreshList shows it immediately because no manager broadcast
                // will follow.
                Playlist.PlaylistExpander withResources = playlistExpander.fromResources(this, R.array.Audio259676_track_files, R.array.Audio259676_track_titles, R.array.Audio259676_track_descriptions, R.array.Audio259676_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.activityClassName = getClass().getName();
                this.playlist = withResources.build();
                refreshList();
            }
        }
        setVolumeControlStream(3);
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // The controls start with the toolbar theme's colors; onToolbarSwatchReady applies
        // different colors later if a swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the adapter on first use and otherwise points the existing one at the current
     * playlist. It then scrolls to the row stored by savePlaybackPosition, which is 0 if none was
     * stored.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio259676));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending play starts track 0 when the service is stopped, or when it is paused on a
            // different list. It is cleared either way, and waits while the service or playlist is
            // still missing.
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            sendPlaybackEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position and its group id is the action: 6 shows info, 1
     * sets the ringtone (only with telephony), 2 the notification sound, 3 the alarm sound and 4
     * shares. onContextItemSelected decodes them. Invalid rows get no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row index given in onCreateItemContextMenu. Ids of -1 and unknown groups
     * go to super, and every group handled here reports true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent shareIntent;
        boolean handled;
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // The write-settings permission is checked first. Only once it is granted
                        // does the storage step run, which then sets the sound.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, itemId);
                        } else {
                            requestStoragePermissionAndSet(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, itemId);
                        } else {
                            requestStoragePermissionAndSet(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                // An empty display text is replaced by "listening to" plus the app
                                // name, so the shared text is never empty.
                                String trackDisplayText = trackDisplayText(item);
                                if (trackDisplayText.length() == 0) {
                                    trackDisplayText = getString(R.string.listening_to, AppNames.getName(this, this.themeIndex));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", trackDisplayText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The row is stored before showDialog(3), because onPrepareDialog(3)
                            // reads pendingTrackItem to start the fetch.
                            this.pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        // Only cacheable, non-live items are downloaded. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent with the same URI and
                        // AUTOPLAY true goes to AudioCacheService. Group 12 does the same with
                        // AUTOPLAY false.
                        if (item != null && item.isCacheable() && !item.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            sendPlaybackEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    sendPlaybackEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    sendPlaybackEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing, so they cannot stop an unrelated track.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // On the current track the service seeks to 0 and the stored progress is
                        // reset. On another row only the stored progress is reset, which needs the
                        // cache service. The rows are redrawn only when something changed.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                // Deleting uses the bound cache service when present, otherwise a
                                // DELETE intent for the row's URI.
                                this.cacheService.deleteAudio(item.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Codes 1, 2 and 3 map to ringtone types 1, 2 and 4, using the stored row index. A denial or
     * an empty result array, which a cancelled prompt gives, sets nothing. Other codes go to
     * super, and the pending state is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRequestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRequestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * index is a playlist index and type a ringtone type (1, 2 or 4). External storage must be mounted
     * and the row must exist. Live streams cannot be set as a sound. Ringtones (type 1) need
     * telephony, while notification and alarm sounds do not.
     */
    private void setAsRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            Playlist currentPlaylist = this.playlist;
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
                if (item != null) {
                    // Live streams are refused with a toast that names the sound type.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Without mounted external storage nothing is attempted, and the toast names the sound
            // type.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For dialog 2 it copies the trackInfo fields into the inflated view. For dialog 3 it starts
     * the background fetch for pendingTrackItem, whose result ends in showTrackInfo. The dialogs
     * are prepared on every show, so each showDialog(3) starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The view is filled only while showingTrackInfo is set and the dialog's view
                // exists.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title text instead of a
                        // blank line.
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(this.trackInfoTitle);
                        }
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field (artist, album, year, stream info, description) hides
                    // its heading, divider and text together when its value is null or empty, and
                    // shows all three otherwise.
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied through post, so it runs after
                            // the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio259676.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3: {
                final AudioItem audioItem = this.pendingTrackItem;
                if (audioItem != null) {
                    // Live streams get server metadata from StreamInfoTask unless isNewHtml
                    // rejects the URI. In that case empty stream info is shown at once without any
                    // network call.
                    if (audioItem.source.isLive()) {
                        if (isNewHtml(audioItem.uri)) {
                            this.pendingTrackItem = audioItem;
                            Audio259676ItemListener metadataLoader = new Audio259676ItemListener(this, audioItem);
                            StreamInfoTask metadataLoadTask = new StreamInfoTask(metadataLoader);
                            this.trackInfoTask = metadataLoadTask;
                            metadataLoadTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        this.pendingTrackItem = audioItem;
                        Audio259676MetadataCallback infoLoader = new Audio259676MetadataCallback(this, audioItem);
                        // Bundled assets are read through a file descriptor. Other URIs go to
                        // ArtworkTask. Both receive the same callback object, which holds this
                        // activity and the item.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoLoader);
                            this.trackInfoTask = assetInfoTask;
                            try {
                                String url = audioItem.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // A non-empty playlist folder is prefixed: folder "audio" and URI
                                // "a.mp3" open "audio/a.mp3", while a null or empty folder opens
                                // "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetInfoTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio259676ShowTrackInfoTask(this, audioItem));
                                }
                            }
                        } else {
                            ArtworkTask artworkTask = new ArtworkTask(infoLoader);
                            this.trackInfoTask = artworkTask;
                            artworkTask.execute(audioItem.uri);
                        }
                    }
                } else if (this.handler != null) {
                    // Without a pending item, for example after state was lost,
                    // Audio259676ErrorTask is posted instead of starting a fetch.
                    this.handler.post(new Audio259676ErrorTask(this));
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Returns false for a null URI and for the URI stored in lastBadHtml, and true for any other.
     */
    private boolean isNewHtml(String url) {
        if (url == null || url.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Takes the fetch result. The fetch fields are cleared on the calling thread straight away.
     * The dialog work is posted to the handler: the progress dialog is removed, the info fields
     * are filled, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio259676.this.removeDialog(3);
                    // StreamInfo.empty() is compared by reference. Null or that object keeps just
                    // the item title and an empty stream block.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Audio259676.this.trackInfoTitle = audioItem.title;
                        Audio259676.this.trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            // A song title is added after a blank line: "Radio" with song "Tune"
                            // becomes "Radio", an empty line, then "Tune".
                            Audio259676.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            Audio259676.this.trackInfoTitle = audioItem.title;
                        }
                        // The stream block has five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, joined
                        // by the platform line separator.
                        Audio259676.this.trackInfoShoutcast = (streamInfo.online != 0 ? Audio259676.this.getString(R.string.metadata_status_online) : Audio259676.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio259676.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + lineSeparator + Audio259676.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + lineSeparator + Audio259676.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + lineSeparator + Audio259676.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    }
                    // Artist, album and year are always set to empty here, so those rows are
                    // hidden for any details shown through this path.
                    Audio259676.this.trackInfoArtist = "";
                    Audio259676.this.trackInfoAlbum = "";
                    Audio259676.this.trackInfoYear = "";
                    Audio259676.this.trackInfoDescription = audioItem.description;
                    Audio259676.this.trackInfoScrollY = 0;
                    Audio259676.this.showingTrackInfo = true;
                    Audio259676.this.showDialog(2);
                    Audio259676.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // A new info view is inflated each time dialog 2 is created, and the field keeps
                // it so onPrepareDialog and onSaveInstanceState can reach it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio259676.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio259676.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Indeterminate progress dialog. Cancelling it stops the running fetch, clears the
                // pending item and removes the dialog, so the next showDialog(3) builds a new one;
                // without a running task the cancel changes none of this.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio259676.this.trackInfoTask != null) {
                            Audio259676.this.trackInfoTask.cancel(true);
                            Audio259676.this.trackInfoTask = null;
                            Audio259676.this.pendingTrackItem = null;
                            Audio259676.this.removeDialog(3);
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
     * Cancels any fetch so its result is not delivered to a destroyed activity, and drops the
     * service reference. The unbind itself already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is stored on every pause, so refreshList can scroll back to it the
        // next time the list is shown.
        savePlaybackPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is placed on the action bar with flag 2. When sharing is turned off it is
        // removed instead.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be expanded. A spinner requested
        // before the menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // No track can be jumped to from here; this entry always just shows the
            // no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is stored before expanding, so the refreshed list can scroll
                // back to the same rows.
                savePlaybackPosition();
                expandPlaylist();
                sendPlaybackEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries act only when a playlist exists, and report unhandled
                // otherwise.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // With a track loaded in the service, the text is "listening to" plus the
                // now-playing text, unless that text is the no_track placeholder, followed by the
                // item's URL when the item allows it. Without one, the playlist's current row is
                // used. Any empty result falls back to the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = trackDisplayText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNames.getName(this, this.themeIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries change the mode but report false, so
                // super.onOptionsItemSelected still runs for them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The checked entries in the shuffle and repeat submenus are set again every time the menu is
     * prepared, so they always match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedShuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off entry, which also covers any mode the switch does not list.
                int checkedRepeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkedRepeatId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        checkedRepeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedRepeatId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem checkedRepeatItem = repeatMenu.findItem(checkedRepeatId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed when the activity returns. An EXPANDED status
        // from the manager leads to a new expansion, SAVED reloads the file if it is at most 24
        // hours old, and any other status changes nothing.
        if (this.playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio259676_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog's view, because the field changes only
        // here and in showTrackInfo.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        this.cachePolicy = PodcastPreferences.getPlayerType(this);
        // Binding starts the service if needed, with the START action and player type 0. The
        // requested flag prevents a second bind when a start comes before the connection
        // completes.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.pelvario.chandranandini.serialindia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and error all
            // go to one receiver, which ignores them unless the service plays this playlist.
            IntentFilter audioFilter = new IntentFilter("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pelvario.chandranandini.serialindia.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pelvario.chandranandini.serialindia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // The service may still be unbound here, so this call can only disable the seek bar;
        // onServiceConnected syncs it again.
        syncSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving.
        if (this.playlistExpandable && !Audio259676_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            // The bound flag is cleared here because onServiceDisconnected does not run for an
            // unbind made by the client.
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // The blinking stops; it starts again when the service connects on the next start.
        stopBlinking();
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again and reloads the title
        // from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch color of -1 means none, and the controls background is left unchanged. textColor goes on
     * to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * A text color of -1 means the primary color comes from the toolbar theme, and it stays
     * unchanged when the theme has none. The inactive color is derived from the primary through
     * the same theme. Buttons and time labels get the primary color, while the shuffle and repeat
     * indicators get the inactive one until updateModeIndicators redraws them.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            this.primaryColor = textColor;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * The parent screen counts as reachable only when the shared theme helper reports the
     * "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio259676_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelvario.chandranandini.serialindia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Gets the playlist manager's replies. Loaded and expanded lists replace the playlist, get the
     * stored modes, are matched to the service and redrawn. NOT_LOADED starts an expansion, SAVED
     * changes nothing, and an ERROR reply whose status is ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean adoptPlaylist = true;
                // Read as: no service, or the service holds a list that is not our old one. The
                // decision is made before the playlist field is replaced, so the service gets the
                // new list outright only when it was on our list or on none.
                if (Audio259676.this.audioService == null || Audio259676.this.audioService.getPlaylist() != null && !Audio259676.this.audioService.getPlaylist().isSamePlaylist(Audio259676.this.playlist)) {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio259676.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio259676.this.getShuffleMode();
                Playlist loaded = Audio259676_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio259676.this.playlist = loaded;
                    // The stored preferences override whatever modes the saved file contained.
                    Audio259676.this.playlist.repeatMode = repeatMode;
                    Audio259676.this.playlist.shuffleMode = shuffleMode;
                    Audio259676.this.syncWithServicePlaylist(Audio259676.this.playlist);
                    Audio259676.this.refreshList();
                    Audio259676.this.updateModeIndicators();
                    // The loaded list, now carrying the preference modes, is written back through
                    // savePlaylist.
                    Audio259676.this.savePlaylist();
                    if (adoptPlaylist) {
                        Audio259676.this.audioService.setPlaylist(Audio259676.this.playlist);
                        Audio259676.this.audioService.startIndex = 0;
                    }
                    Audio259676.this.syncSeekBar();
                    // Blinking resumes when the service is paused on this playlist, since the new
                    // list may be what makes isPlayingThisPlaylist true.
                    if (Audio259676.this.audioService != null && Audio259676.this.isPlayingThisPlaylist() && Audio259676.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio259676.this.startBlinking();
                    }
                }
            } else if ("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio259676.this.expandPlaylist();
            } else if ("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean adoptPlaylist = true;
                if (Audio259676.this.audioService == null || Audio259676.this.audioService.getPlaylist() != null && !Audio259676.this.audioService.getPlaylist().isSamePlaylist(Audio259676.this.playlist)) {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio259676.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio259676.this.getShuffleMode();
                Playlist expanded = Audio259676_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio259676.this.playlist = expanded;
                    Audio259676.this.playlist.repeatMode = repeatMode;
                    Audio259676.this.playlist.shuffleMode = shuffleMode;
                    Audio259676.this.syncWithServicePlaylist(Audio259676.this.playlist);
                    Audio259676.this.refreshList();
                    Audio259676.this.updateModeIndicators();
                    if (adoptPlaylist) {
                        Audio259676.this.audioService.setPlaylist(Audio259676.this.playlist);
                        Audio259676.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager has no expanded playlist to give
                // back.
                Audio259676.this.hideRefreshAction();
            } else if (!"com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio259676.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored, so a service playing another list
            // leaves this screen untouched.
            if (Audio259676.this.isPlayingThisPlaylist()) {
                if ("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.STATE");
                    intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra or an unknown state name makes valueOf throw.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // Preparing shows the new title and the pause button and zeroes the
                        // position. Stopped zeroes it, shows play and clears the title unless it
                        // already reads no_track. Playing restarts the progress loop through
                        // syncSeekBar. Paused shows play and starts blinking.
                        case Preparing:
                            if (Audio259676.this.audioService != null) {
                                Audio259676.this.setTrackTitle(Audio259676.this.audioService.getNowPlayingText());
                            }
                            Audio259676.this.updateControls(true);
                            Audio259676.this.stopBlinking();
                            if (Audio259676.this.seekBar != null) {
                                Audio259676.this.seekBar.setProgress(0);
                            }
                            Audio259676.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio259676.this.resetSeekBar();
                            Audio259676.this.updateControls(false);
                            Audio259676.this.stopBlinking();
                            if (Audio259676.this.statusText != null && !Audio259676.this.statusText.equals(Audio259676.this.getString(R.string.no_track))) {
                                Audio259676.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio259676.this.syncSeekBar();
                            Audio259676.this.updateControls(true);
                            Audio259676.this.stopBlinking();
                            break;
                        case Paused:
                            Audio259676.this.updateControls(false);
                            Audio259676.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so they show the new player state.
                    RecyclerView.Adapter adapter = Audio259676.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio259676.this.seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.SEEK_POSITION", 0);
                        Audio259676.this.seekBar.setProgress(position);
                        Audio259676.this.setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Any text that comes while the
                    // service is stopped is blanked, unless the title already reads no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio259676.this.audioService != null && Audio259676.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio259676.this.statusText != null && !Audio259676.this.statusText.equals(Audio259676.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio259676.this.getString(R.string.no_track);
                    }
                    Audio259676.this.setTrackTitle(nowPlayingText);
                } else if (!"com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED".equals(action)
                        && "com.pelvario.chandranandini.serialindia.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio259676.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Doing the check in the background keeps the file checks off the main thread. activity must
     * be assigned before execute, because doInBackground reads it without a null check.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio259676 activity;

        CacheCheckTask() {
        }

        // Brings the cache states of the playlist's tracks in line with the player and the cache settings
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Both cache settings are read once per run, so a change during a run only counts
                // on the next run.
                boolean keepCachedTracks = CacheSettings.isCachingEnabled();
                boolean autoCacheQueued = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, and the isCurrent results are only acted on when
                    // playingThisPlaylist is true.
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each item, so a cancel from onStop
                    // ends it after the current item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.isKnown(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A track marked as downloaded loses that mark unless caching is
                                // on and its file exists. With caching off, every mark is cleared.
                                if (cacheItem.cached && !(keepCachedTracks && this.activity.isCachedOnDisk(url))) {
                                    this.activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued cacheable non-live tracks are
                                // downloaded. Otherwise tracks left marked as playing or streaming
                                // that are not the service's current track are reset to STOPPED.
                                if (autoCacheQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service. A stopped service leaves its state unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the downloaded marks are checked, with the same
                    // disk test as above.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.isKnown(url) && this.activity.cacheService.getItem(url).cached && !(keepCachedTracks && this.activity.isCachedOnDisk(url))) {
                                this.activity.cacheService.setDownloaded(url, false);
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
            // The rows are redrawn only when the task was not cancelled, some state changed and
            // the list view still exists.
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
