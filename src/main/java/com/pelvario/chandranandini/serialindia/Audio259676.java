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

public class Audio259676 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private static boolean autoplayEnabled = true;
    private CacheCheckTask cacheTask;
    private TextView currentTimeView;
    private boolean retainingInstance;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoLoader trackInfoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    boolean showingTrackInfo;
    private String statusText;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSession cacheWatcher;
    /**
     * -1 in pendingRequestCode and pendingRequestType means no permission request is in progress.
     * Code holds the context-menu group and type holds the row index.
     */
    private int pendingRequestCode;
    private int pendingRequestType;
    private PlayerType cachePolicy;
    /**
     * -1 means not resolved yet. onCreate fills it in, and it picks the app name used in share
     * text.
     */
    int themeIndex;
    private Toast toast;
    private boolean refreshPending;
    private int primaryColor;
    private int secondaryColor;
    private int toolbarColor;
    private boolean progressActive;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * The URL that dialog 3 skips fetching metadata for. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    private boolean blinkOn;
    // Blinks the elapsed time while playback is paused
    private Blinker blinker;
    private final Handler handler;
    private int displayRotation;
    private Runnable progressUpdater;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    public Audio259676() {
        // The progress poll reschedules itself every 1000 ms only while the service reports
        // playing. After a pause or stop it ends by itself, and syncSeekBar starts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio259676.this.audioService != null) {
                    if (Audio259676.this.seekBar != null) {
                        int position = Audio259676.this.audioService.getPosition();
                        // A position of -1 means the service has no position. The label then shows
                        // "0:00" in place of a formatted time.
                        if (position != -1) {
                            Audio259676.this.seekBar.setProgress(position);
                            Audio259676.this.setCurrentTime(TimeFormat.format(position));
                        } else {
                            Audio259676.this.seekBar.setProgress(position);
                            Audio259676.this.setCurrentTime("0:00");
                        }
                        if (Audio259676.this.audioService.isPlaying()) {
                            Audio259676.this.seekBar.postDelayed(Audio259676.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
        this.themeIndex = -1;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.blinkOn = false;
        // Each tick flips the elapsed-time view between VISIBLE (0) and INVISIBLE (4). INVISIBLE
        // keeps its layout space, so the controls row does not shift while blinking.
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
        // Created with the activity, so posted dialog work runs on the thread that owns its views.
        this.handler = new Handler();
        this.displayRotation = -1;
        this.audioServiceConnection = new ServiceConnection() {
            // Runs on every bind. It takes the AudioService from the binder, marks it bound, and
            // brings the seek bar, blink state and playlist in line with what the service is
            // already doing.
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio259676.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                Audio259676.this.serviceBound = true;
                Audio259676.this.syncSeekBar();
                if (Audio259676.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    Audio259676.this.startBlinking();
                }
                if (Audio259676.this.playlist != null && Audio259676.this.audioService != null) {
                    Playlist playlist = Audio259676.this.audioService.getPlaylist();
                    // When the service already holds a non-empty playlist that is the same
                    // playlist as ours, the activity takes the service's copy. This keeps its
                    // current index and state. A different non-empty service playlist is left
                    // alone.
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio259676.this.playlist.isSamePlaylist(playlist)) {
                            Audio259676.this.playlist = playlist;
                            Audio259676.this.audioService.startIndex = 0;
                            Audio259676.this.audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio259676.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        // The service has no playlist or an empty one, so it is given the
                        // activity's playlist.
                        Audio259676.this.audioService.setPlaylist(Audio259676.this.playlist);
                        Audio259676.this.audioService.startIndex = 0;
                        Audio259676.this.audioService.setAutoPlay(false);
                    }
                    // A pending refresh starts track 0 once, then the flag is cleared so a later
                    // rebind does not restart playback.
                    if (Audio259676.this.refreshPending) {
                        Audio259676.this.playTrack(0);
                        Audio259676.this.refreshPending = false;
                    }
                }
                Audio259676.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio259676.this.serviceBound = false;
            }
        };
        // On connect the cache service opens this activity's own cache file. A disconnect drops
        // the cache session with the binding.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio259676.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                Audio259676.this.cacheBound = true;
                Audio259676.this.cacheService.loadCache("Audio259676_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio259676.this.cacheBound = false;
                Audio259676.this.cacheWatcher = null;
            }
        };
        this.serviceBound = false;
        this.serviceBindRequested = false;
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

    private static String sendPlaybackEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names. Any other value throws
     * IllegalArgumentException.
     */
    private String typeName(int i) {
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    /**
     * The view is looked up on first use and kept. Calls made before the layout has it do nothing.
     */
    private void setCurrentTime(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    private void setTotalTime(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    /**
     * Builds the "listening to" text for one item. Example: title "T", artist "A", album "B", year
     * "Y" gives "T (A, B, Y)". With no artist it gives "T (B, Y)", and with only a year it gives
     * "T (Y)".
     */
    private String trackDisplayText(AudioItem audioItem) {
        String str;
        if (audioItem != null) {
            str = audioItem.title;
            if (str != null && str.length() > 0) {
                String str2 = audioItem.artist;
                String str3 = audioItem.album;
                String str4 = audioItem.year;
                boolean z = str2 != null && str2.length() > 0;
                boolean z2 = str3 != null && str3.length() > 0;
                boolean z3 = str4 != null && str4.length() > 0;
                if (z || z2 || z3) {
                    String str5 = str + " (";
                    if (z) {
                        str5 = str5 + str2;
                        if (z2) {
                            str5 = str5 + ", " + str3;
                        }
                        if (z3) {
                            str5 = str5 + ", " + str4;
                        }
                    } else if (z2) {
                        str5 = str5 + str3;
                        if (z3) {
                            str5 = str5 + ", " + str4;
                        }
                    } else if (z3) {
                        str5 = str5 + str4;
                    }
                    str = str5 + ")";
                }
                // Shareable items get their URL appended after a space, as in "T (A) url".
                if (audioItem.isUrlVisible()) {
                    if (str.length() > 0) {
                        str = str + " ";
                    }
                    str = str + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                str = audioItem.uri;
            } else {
                str = "";
            }
        } else {
            str = "";
        }
        return str.length() > 0 ? getString(R.string.listening_to, str) : "";
    }

    /**
     * statusText keeps the text even when the view is missing, so onSaveInstanceState can store
     * it.
     */
    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * True only when the service holds the same playlist as this activity. Every control and
     * broadcast that acts on playback checks this.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The expander goes to the playlist manager through its static setter before the service is
     * started, while the resource arrays go by id in the intent. The result is saved after
     * expanding, and the refresh indicator runs until PLAYLIST_EXPANDED or an error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio259676_PlaylistManager.class);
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
     * The playlist to save goes through the static setter, and only the file name goes in the
     * intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.action.SAVE", null, this, Audio259676_PlaylistManager.class);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259676_playlist.json");
        Audio259676_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * j is the maximum age in milliseconds of a saved playlist that will be accepted.
     */
    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.action.LOAD", null, this, Audio259676_PlaylistManager.class);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259676_playlist.json");
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * Before API 23 WRITE_SETTINGS is an install-time permission, so no runtime check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * On API 23+ WRITE_SETTINGS cannot be granted by a runtime prompt. The user is sent to the
     * system settings screen, and the choice is remembered in pendingRequestCode/Type until
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(int i, int i2) {
        this.pendingRequestCode = i;
        this.pendingRequestType = i2;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Every way out
                // other than the positive button clears the pending request, and so does
                // cancelling the dialog.
                switch (i) {
                    case -2:
                        Audio259676.this.pendingRequestCode = -1;
                        Audio259676.this.pendingRequestType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelvario.chandranandini.serialindia"));
                        // Request code 50 is what onActivityResult checks for this settings round
                        // trip.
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
            public final void onCancel(DialogInterface dialogInterface) {
                Audio259676.this.pendingRequestCode = -1;
                Audio259676.this.pendingRequestType = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        // The settings screen returns no useful result code, so the permission is checked again
        // directly. On success the pending request continues to the storage permission step. On
        // failure it is dropped.
        if (i == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRequestType == -1)) {
                    requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    /**
     * Context menu groups 1, 2 and 3 serve as request codes and map to ringtone types 1, 2 and 4.
     * i2 is the playlist index of the chosen row. The request stays pending until a permission
     * answer or a dialog clears it.
     */
    private void requestStoragePermissionAndSet(int i, int i2) {
        this.pendingRequestCode = i;
        this.pendingRequestType = i2;
        // A non-zero result means WRITE_EXTERNAL_STORAGE is not granted yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case -2:
                                Audio259676.this.pendingRequestCode = -1;
                                Audio259676.this.pendingRequestType = -1;
                                return;
                            case -1:
                                // The stored request code goes through the permission request, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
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
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio259676.this.pendingRequestCode = -1;
                        Audio259676.this.pendingRequestType = -1;
                    }
                });
                return;
            }
            // The request code is the group (1 to 3). onRequestPermissionsResult switches on it
            // and reads the row index from pendingRequestType.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            return;
        }
        // The permission is already granted, so the sound is set at once and nothing stays
        // pending.
        switch (i) {
            case 1:
                setAsRingtone(i2, 1);
                break;
            case 2:
                setAsRingtone(i2, 2);
                break;
            case 3:
                setAsRingtone(i2, 4);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Sets the playlist's current index before handing the playlist to the service, so the service
     * starts from the chosen row. Nothing plays if the adapter has no item at i or the service is
     * not bound yet. The index is still changed in that case.
     */
    private void playTrack(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes the next syncSeekBar look it up again and load
            // the new track's title. syncSeekBar sets the title only when this field is null.
            this.trackTitleView = null;
            // When not bound, flag 1 (BIND_AUTO_CREATE) binds now, and onServiceConnected syncs
            // the seek bar. When bound, it is synced here.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncSeekBar();
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop drops the reference. It is
     * enabled only while the service is playing this activity's playlist.
     */
    private void syncSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            // Max and progress come from the service in the same units the service uses for
            // seekTo. A value of -1 for position or duration shows "0:00".
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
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
                // The 1 s progress poll restarts only while the service is playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                    // Only user drags seek, and only when this playlist is the one playing. The
                    // time label follows the drag in both cases.
                    if (z && Audio259676.this.audioService != null) {
                        if (Audio259676.this.isPlayingThisPlaylist()) {
                            Audio259676.this.audioService.seekTo(i);
                        }
                        Audio259676.this.setCurrentTime(TimeFormat.format(i));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * Only one of play and pause is shown. Pause (with play GONE, 8) is shown only when playing
     * and the service's playlist is this one. Otherwise play is shown.
     */
    private void updateControls(boolean z) {
        boolean z2;
        if (z && isPlayingThisPlaylist()) {
            z2 = true;
        } else {
            z2 = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (z2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (z2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                // SHUFFLE keeps the current drawable and only changes the tint to the primary
                // color.
                case SHUFFLE:
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                // ONE_TRACK switches to the repeat-one icon. The other modes use the plain repeat
                // icon.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Enum.valueOf never returns null, so the fallback chain below runs only when no preferences
     * object is returned. A stored name that is not a RepeatMode constant throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode valueOf;
        SharedPreferences sharedPreferences = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            valueOf = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            valueOf = null;
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                valueOf = this.audioService.getRepeatMode();
            } else {
                valueOf = Playlist.RepeatMode.OFF;
            }
        }
        return valueOf;
    }

    /**
     * The service, the local playlist, the indicator and the stored preference are all updated.
     * The next getRepeatMode reads the stored value, so the key must match the one read there. A
     * null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * The shuffle mode is stored under the key "PLAYLIST_MODE", which setShuffleMode writes and
     * onPrepareOptionsMenu reads back through here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode valueOf;
        SharedPreferences sharedPreferences = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            valueOf = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            valueOf = null;
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                valueOf = this.audioService.getShuffleMode();
            } else {
                valueOf = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return valueOf;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist2 = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
            // The service's copy is reshuffled only when there is no local playlist or it holds
            // different tracks from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist2.hasSameOrder(this.playlist) : true)) {
                playlist2.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen and they do not queue. Null
     * or empty text shows nothing.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only a phone type of 0
     * (PHONE_TYPE_NONE) counts as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * False without a bound cache service or with a null or empty URL. Otherwise it checks whether
     * the cache file for the URL exists.
     */
    private boolean isCachedOnDisk(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * With no menu item yet, progressActive is set so onCreateOptionsMenu applies the request
     * later. That flag is also saved in the instance state.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressActive = false;
        } else {
            this.progressActive = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressActive = false;
    }

    /**
     * startBlinking is called when the service reports Paused and the blinker is stopped again on
     * Preparing, Stopped and Playing.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Visibility is restored only when the time view is known, and then the blinker is stopped as
     * well.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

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
     * This hands a newly loaded or expanded playlist to the service. It keeps the track the
     * service is really playing selected in the new list. Nothing happens when there is no service
     * or no new list.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.sameAs((Object) this.playlist)) {
                    // The service is playing an unrelated playlist, so it keeps that list and is
                    // not handed the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by URL. If it is not found or nothing is playing,
                    // the index is -1.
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
                    // An index of -1 or one past the new list's end leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list copies the service's player state, so row indicators show playing
                // or paused correctly.
                newPlaylist.playerState = this.audioService.getState();
            }
            // When the service had no playlist, this is reached directly and the new list is
            // handed over without any index carry-over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index. These go in this activity's own preferences file, which is
     * separate from the one holding the shuffle and repeat modes.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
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
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF.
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
     * Lookup of the recycler view is not null-checked, so the audio_main layout must contain
     * R.id.recycler.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean z;
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio259676_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout
            // file.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means unset. A value set earlier is kept.
        if (this.themeIndex == -1) {
            this.themeIndex = AppNames.getAppNameId(this);
        }
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Track info that was showing or still loading counts as an open dialog for the reload
            // decision below.
            z = this.pendingTrackItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            z = false;
        }
        this.refreshPending = false;
        // A load already running in the playlist manager (for example across a rotation) is not
        // started again. Expandability is only recomputed on a fresh start, because a restored
        // bundle already holds it.
        if (Audio259676_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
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
                // A saved playlist up to 86,400,000 ms (24 hours) old is accepted on a plain
                // start. With track info open or loading, 0 is passed as the maximum age.
                loadPlaylist(!this.showingTrackInfo && !z ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built straight from the resource arrays, with the
                // stored shuffle and repeat modes, and shown without a service round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio259676/playlist_740889_633959_259676";
                Playlist.PlaylistExpander withResources = playlistExpander.fromResources(this, R.array.Audio259676_track_files, R.array.Audio259676_track_titles, R.array.Audio259676_track_descriptions, R.array.Audio259676_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.activityClassName = getClass().getName();
                this.playlist = withResources.build();
                refreshList();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
        setVolumeControlStream(3);
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * The adapter is created once and later only given the new playlist. The list scrolls back to
     * the row that savePlaybackPosition stored.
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
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // A pending refresh starts track 0 only if the service is idle, or paused on a
                // different playlist. The flag is then cleared either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Negative positions (RecyclerView.NO_POSITION is -1) are ignored.
     */
    @Override
    public final void onItemClick(int i) {
        if (i >= 0) {
            playTrack(i);
            sendPlaybackEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Menu item ids are the playlist row index, and group ids select the action in
     * onContextItemSelected: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem itemAt = this.playlist.getItem(i);
            if (itemAt != null) {
                contextMenu.setHeaderTitle(itemAt.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, which setAsRingtone
            // checks again.
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        boolean z;
        int itemId = menuItem.getItemId();
        // The item id is the playlist index set in populateContextMenu. An id of -1 and any
        // unknown group go to the superclass.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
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
                            AudioItem itemAt = this.playlist.getItem(itemId);
                            if (itemAt != null) {
                                String trackDisplayText = trackDisplayText(itemAt);
                                // A text of length 0 falls back to the app name inside the
                                // listening_to format.
                                if (trackDisplayText.length() == 0) {
                                    trackDisplayText = getString(R.string.listening_to, AppNames.getName(this, this.themeIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", trackDisplayText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Track info is fetched through dialog 3, whose onPrepareDialog starts
                            // the request for pendingTrackItem.
                            audioItem.source.isLive();
                            this.pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem itemAt2 = this.playlist.getItem(itemId);
                        // Downloads are limited to cacheable items that are not live streams.
                        // Group 11 asks for autoplay after download and group 12 does not. The
                        // bound cache service is called directly, and otherwise the request goes
                        // by intent.
                        if (itemAt2 != null && itemAt2.isCacheable() && !itemAt2.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(itemAt2.uri, false, true);
                            } else {
                                Intent intent2 = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", itemAt2.uri);
                                intent2.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", true);
                                startService(intent2);
                            }
                            sendPlaybackEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem itemAt3 = this.playlist.getItem(itemId);
                        if (itemAt3 != null && itemAt3.isCacheable() && !itemAt3.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(itemAt3.uri, false, false);
                                break;
                            }
                            Intent intent3 = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", itemAt3.uri);
                            intent3.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", false);
                            startService(intent3);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem itemAt4 = this.playlist.getItem(itemId);
                        if (itemAt4 != null) {
                            this.cacheService.cancelDownload(itemAt4.uri);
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
                // Pause (16) and stop (17) act only on the row the service is currently playing
                // from this playlist.
                case 16:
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
                // On the playing row this rewinds to 0 and sets cache priority 0. On other rows it
                // only sets the priority, and that needs the cache service. The list is redrawn
                // only if something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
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
                // A cached file is deleted through the bound service if there is one, and
                // otherwise by intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem itemAt5 = this.playlist.getItem(itemId);
                        if (itemAt5 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteAudio(itemAt5.uri);
                                break;
                            }
                            Intent intent4 = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", itemAt5.uri);
                            startService(intent4);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            z = true;
        } else {
            z = super.onContextItemSelected(menuItem);
        }
        return z;
    }

    /**
     * A grant needs a non-empty result array whose first entry is 0 (PERMISSION_GRANTED). An
     * interrupted request arrives with an empty array and sets nothing. Pending fields are cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsRingtone(this.pendingRequestType, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsRingtone(this.pendingRequestType, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsRingtone(this.pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * i is a playlist index and i2 a ringtone type (1, 2 or 4). External storage must be mounted
     * and the row must exist. Live streams cannot be set as a sound. Ringtones (type 1) need
     * telephony, while notification and alarm sounds do not.
     */
    private void setAsRingtone(int i, int i2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            Playlist currentPlaylist = this.playlist;
            if (currentPlaylist != null) {
                AudioItem itemAt = currentPlaylist.isValidIndex(i) ? currentPlaylist.getItem(i) : null;
                if (itemAt != null) {
                    if (itemAt.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(i2)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || i2 != 1) {
                        // The item, the playlist folder and the type are handed to
                        // SetRingtoneService, which reports back through SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_ITEM", itemAt);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_TYPE", i2);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(i2)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dialog 2 fills the track info view. Each empty field hides its heading, line and text (GONE,
     * 8) so no blank section is left.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        switch (i) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(this.trackInfoTitle);
                        }
                    }
                    View findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
                    View findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (findViewById != null) {
                            findViewById.setVisibility(View.GONE);
                        }
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    } else {
                        if (findViewById != null) {
                            findViewById.setVisibility(View.VISIBLE);
                        }
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(this.trackInfoArtist);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    View findViewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                    View findViewById4 = this.trackInfoView.findViewById(R.id.album_line);
                    TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(View.GONE);
                        }
                        if (findViewById4 != null) {
                            findViewById4.setVisibility(View.GONE);
                        }
                        if (textView3 != null) {
                            textView3.setVisibility(View.GONE);
                        }
                    } else {
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(View.VISIBLE);
                        }
                        if (findViewById4 != null) {
                            findViewById4.setVisibility(View.VISIBLE);
                        }
                        if (textView3 != null) {
                            textView3.setText(this.trackInfoAlbum);
                            textView3.setVisibility(View.VISIBLE);
                        }
                    }
                    View findViewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                    View findViewById6 = this.trackInfoView.findViewById(R.id.year_line);
                    TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (findViewById5 != null) {
                            findViewById5.setVisibility(View.GONE);
                        }
                        if (findViewById6 != null) {
                            findViewById6.setVisibility(View.GONE);
                        }
                        if (textView4 != null) {
                            textView4.setVisibility(View.GONE);
                        }
                    } else {
                        if (findViewById5 != null) {
                            findViewById5.setVisibility(View.VISIBLE);
                        }
                        if (findViewById6 != null) {
                            findViewById6.setVisibility(View.VISIBLE);
                        }
                        if (textView4 != null) {
                            textView4.setText(this.trackInfoYear);
                            textView4.setVisibility(View.VISIBLE);
                        }
                    }
                    View findViewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View findViewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (findViewById7 != null) {
                            findViewById7.setVisibility(View.GONE);
                        }
                        if (findViewById8 != null) {
                            findViewById8.setVisibility(View.GONE);
                        }
                        if (textView5 != null) {
                            textView5.setVisibility(View.GONE);
                        }
                    } else {
                        if (findViewById7 != null) {
                            findViewById7.setVisibility(View.VISIBLE);
                        }
                        if (findViewById8 != null) {
                            findViewById8.setVisibility(View.VISIBLE);
                        }
                        if (textView5 != null) {
                            textView5.setText(this.trackInfoShoutcast);
                            textView5.setVisibility(View.VISIBLE);
                        }
                    }
                    View findViewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                    View findViewById10 = this.trackInfoView.findViewById(R.id.description_line);
                    TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (findViewById9 != null) {
                            findViewById9.setVisibility(View.GONE);
                        }
                        if (findViewById10 != null) {
                            findViewById10.setVisibility(View.GONE);
                        }
                        if (textView6 != null) {
                            textView6.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(View.VISIBLE);
                    }
                    if (findViewById10 != null) {
                        findViewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out. Before that the scroll view has no height to scroll
                            // within.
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
            // Dialog 3 is the progress dialog, and showing it starts the fetch. Every result ends
            // in showTrackInfo, which removes it.
            case 3: {
                final AudioItem audioItem = this.pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // A live stream's metadata is fetched only when its URL is not the one
                        // stored as lastBadHtml. Otherwise the dialog shows the item's own fields.
                        if (isNewHtml(audioItem.uri)) {
                            this.pendingTrackItem = audioItem;
                            Audio259676ItemListener metadataLoader = new Audio259676ItemListener(this, audioItem);
                            StreamInfoTask metadataLoadTask = new StreamInfoTask(metadataLoader);
                            this.trackInfoTask = metadataLoadTask;
                            metadataLoadTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        this.pendingTrackItem = audioItem;
                        Audio259676MetadataCallback infoLoader = new Audio259676MetadataCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoLoader);
                            this.trackInfoTask = assetInfoTask;
                            try {
                                String url = audioItem.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // An asset path is prefixed with the playlist folder when one is
                                // set. Example: folder "f" and url "a.mp3" give "f/a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // On failure the state is cleared and the removal is posted, so it
                                // runs after onPrepareDialog has returned.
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
                            artworkTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (this.handler != null) {
                    // With no item to fetch (for example after a restore without one), the
                    // progress dialog is dismissed as soon as it is prepared.
                    this.handler.post(new Audio259676ErrorTask(this));
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Returns false for a null URL and for the URL stored in lastBadHtml, which is also saved in
     * the instance state.
     */
    private boolean isNewHtml(String str) {
        if (str == null || str.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * The dialog change is posted through the handler, which was created with the activity and so
     * runs on its thread. It removes progress dialog 3 and shows info dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio259676.this.removeDialog(3);
                    // Without stream info, the title is the item's title and the stream section is
                    // blank, so it is hidden.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Audio259676.this.trackInfoTitle = audioItem.title;
                        Audio259676.this.trackInfoShoutcast = "";
                    } else {
                        String property = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            Audio259676.this.trackInfoTitle = audioItem.title + property + property + streamInfo.getSongTitle();
                        } else {
                            Audio259676.this.trackInfoTitle = audioItem.title;
                        }
                        // The stream section is one value per line: online or offline, current and
                        // unique listeners, peak, maximum, and bitrate.
                        Audio259676.this.trackInfoShoutcast = (streamInfo.online != 0 ? Audio259676.this.getString(R.string.metadata_status_online) : Audio259676.this.getString(R.string.metadata_status_offline)) + property + Audio259676.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + property + Audio259676.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + property + Audio259676.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + property + Audio259676.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    }
                    // Artist, album and year are always cleared, so dialog 2 hides those sections.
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
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
            case 2:
                // The inflated view is kept because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position. Closing or cancelling clears
                // showingTrackInfo so a restore does not reopen it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog. The next showDialog(3) then
                // builds a fresh one and prepares it again.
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
                dialog = super.onCreateDialog(i);
                break;
        }
        return dialog;
    }

    /**
     * The fetch is cancelled so its result does not try to show a dialog on a destroyed activity.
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
        savePlaybackPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * retainingInstance is set during a configuration change and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists. A progress request made before the
        // menu existed (progressActive) is applied now that the item is there.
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
        boolean z;
        switch (menuItem.getItemId()) {
            // This entry always shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                z = true;
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                sendPlaybackEvent();
                getActivityTitleForAnalytics();
                z = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            // The share text is the service's track title unless it is the no_track placeholder,
            // plus the URL for shareable items. Without a loaded track it comes from the
            // playlist's current item, and the app name is the last fallback.
            case R.id.share:
                String str = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str = trackDisplayText(this.playlist.getCurrentItem());
                }
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, AppNames.getName(this, this.themeIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                startActivity(intent);
                z = true;
                break;
            // The shuffle entries return false, so the superclass still gets them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                z = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                z = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                z = true;
                break;
            default:
                z = false;
                break;
        }
        return z || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem findItem2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        MenuItem findItem3 = menu.findItem(R.id.repeat_mode);
        if (findItem3 != null) {
            SubMenu subMenu2 = findItem3.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int i = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        i = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                }
                MenuItem findItem4 = subMenu2.findItem(i);
                if (findItem4 != null) {
                    findItem4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When returning to an expandable playlist, the playlist manager's stored status decides the
     * action. EXPANDED expands again and SAVED reloads a saved copy up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus readStatus = Audio259676_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * These keys must match the ones read in onCreate, including "LastBad7Html" and
     * "GettingTrackInfo".
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is showing.
        // Otherwise the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start, replacing the STREAM default.
        this.cachePolicy = PodcastPreferences.getPlayerType(this);
        // The bind happens once per start. serviceBindRequested blocks a second bind until onStop
        // releases the first. Flag 1 is BIND_AUTO_CREATE.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.pelvario.chandranandini.serialindia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered once per start and unregistered in onStop. The null checks stop
        // double registration.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelvario.chandranandini.serialindia.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.pelvario.chandranandini.serialindia.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        syncSeekBar();
    }

    /**
     * The playlist is saved unless the manager is already saving. The cache task is cancelled, and
     * the service and receivers are released. Cached views are dropped so onStart looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio259676_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            // serviceBindRequested is reset so the next onStart binds again.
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
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch color of -1 means none, and the controls background is left unchanged. i2 goes on
     * to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(i2);
    }

    /**
     * -1 means no explicit color, so primary comes from the toolbar theme when one resolves. The
     * secondary color is derived from primary, or equals primary without a theme. Secondary tints
     * the shuffle and repeat indicators, and primary tints the rest.
     */
    private void applyToolbarTheme(int i) {
        if (i == -1) {
            int resolveToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resolveToolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, resolveToolbarTheme));
            }
        } else {
            this.primaryColor = i;
        }
        this.secondaryColor = this.primaryColor;
        int resolveToolbarTheme2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resolveToolbarTheme2 != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, resolveToolbarTheme2), this.primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The adopt decision is taken before this.playlist is replaced, because it
                // compares the service's playlist with the old local one. The service adopts the
                // loaded list only if it exists and either has no playlist or is playing the old
                // local playlist. A service playing some other list keeps it.
                boolean adoptPlaylist = true;
                if (Audio259676.this.audioService == null || Audio259676.this.audioService.getPlaylist() != null && !Audio259676.this.audioService.getPlaylist().isSamePlaylist(Audio259676.this.playlist)) {
                    adoptPlaylist = false;
                }
                // The saved repeat and shuffle preferences win over whatever modes the loaded
                // playlist carried.
                Playlist.RepeatMode repeatMode = Audio259676.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio259676.this.getShuffleMode();
                Playlist loaded = Audio259676_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio259676.this.playlist = loaded;
                    Audio259676.this.playlist.repeatMode = repeatMode;
                    Audio259676.this.playlist.shuffleMode = shuffleMode;
                    // syncWithServicePlaylist carries the service's current track and player state
                    // into the new list before the list view and the service see it.
                    Audio259676.this.syncWithServicePlaylist(Audio259676.this.playlist);
                    Audio259676.this.refreshList();
                    Audio259676.this.updateModeIndicators();
                    // The freshly loaded playlist is written back through the playlist manager
                    // right away.
                    Audio259676.this.savePlaylist();
                    if (adoptPlaylist) {
                        Audio259676.this.audioService.setPlaylist(Audio259676.this.playlist);
                        Audio259676.this.audioService.startIndex = 0;
                    }
                    Audio259676.this.syncSeekBar();
                    // Playing this list but paused means the elapsed time must blink again,
                    // because the rebuilt views start visible.
                    if (Audio259676.this.audioService != null && Audio259676.this.isPlayingThisPlaylist() && Audio259676.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio259676.this.startBlinking();
                    }
                }
            } else if ("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt from the resource arrays.
                Audio259676.this.expandPlaylist();
            } else if ("com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As with PLAYLIST_LOADED, the adopt decision must be made before this.playlist is
                // reassigned. The test compares against the list being replaced.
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
                Audio259676.this.hideRefreshAction();
            } else if (!"com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant. Only ERROR_EXPANDING changes the UI, by ending the refresh
                    // indicator.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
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

    /**
     * Service broadcasts are ignored unless the service is playing this activity's playlist, so
     * another list's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio259676.this.isPlayingThisPlaylist()) {
                if ("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED".equals(action)) {
                    String stringExtra2 = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.STATE");
                    intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlayerState constant name.
                    switch (AudioService.PlayerState.valueOf(stringExtra2)) {
                        // Preparing a new track shows its title, shows the pause control, stops
                        // blinking and resets the time to 0:00.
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
                            // Stopping clears the title, except when it already shows the no_track
                            // placeholder.
                            if (Audio259676.this.statusText != null && !Audio259676.this.statusText.equals(Audio259676.this.getString(R.string.no_track))) {
                                Audio259676.this.setTrackTitle("");
                            }
                            break;
                        // Playing goes through syncSeekBar, which restarts the 1 s progress poll.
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
                    // Rows are redrawn after every state change so the playing-row indicator
                    // follows it.
                    RecyclerView.Adapter adapter = Audio259676.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio259676.this.seekBar != null) {
                        int intExtra2 = intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.SEEK_POSITION", 0);
                        Audio259676.this.seekBar.setProgress(intExtra2);
                        Audio259676.this.setCurrentTime(TimeFormat.format(intExtra2));
                    }
                } else if ("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra3 = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.NOW_PLAYING_TEXT");
                    if (stringExtra3 != null && stringExtra3.length() != 0) {
                        // An empty text shows the no_track placeholder. While stopped, other text
                        // is blanked unless the title is currently the placeholder.
                        if (Audio259676.this.audioService != null && Audio259676.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio259676.this.statusText != null && !Audio259676.this.statusText.equals(Audio259676.this.getString(R.string.no_track))) {
                            stringExtra3 = "";
                        }
                    } else {
                        stringExtra3 = Audio259676.this.getString(R.string.no_track);
                    }
                    Audio259676.this.setTrackTitle(stringExtra3);
                } else if (!"com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED".equals(action)
                        && "com.pelvario.chandranandini.serialindia.broadcast.ERROR".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        Audio259676.this.setTrackTitle(stringExtra);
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
     * The activity field must be set before execute, because doInBackground reads it without a
     * check. The result is a Boolean telling whether any cache state changed.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio259676 activity;

        CacheCheckTask() {
        }

        // Brings the cache states of the playlist's tracks in line with the player and the cache settings
        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean keepCachedTracks = CacheSettings.isCachingEnabled();
                boolean autoCacheQueued = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, no row is treated as current. Status
                    // updates and the stop check below both look at playingThisPlaylist first.
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled. A partial pass can still
                    // report changed.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemAt = this.activity.playlist.getItem(i);
                        if (itemAt != null) {
                            String url = itemAt.uri;
                            boolean isCurrent = itemAt.isSameAs(currentItem);
                            if (this.activity.cacheService.isKnown(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // Removable entries are unpinned unless tracks are kept and the
                                // file is already on disk.
                                if (cacheItem.cached && !(keepCachedTracks && this.activity.isCachedOnDisk(url))) {
                                    this.activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-caching on, queued entries start downloading, but only
                                // for cacheable items that are not live streams.
                                if (autoCacheQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (itemAt.isCacheable() && !itemAt.source.isLive()) {
                                        this.activity.cacheService.download(itemAt.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    // An entry marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    this.activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused.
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
                    // Without a service only the unpin rule applies. Play states are left as they
                    // are.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemAt = this.activity.playlist.getItem(i);
                        if (itemAt != null) {
                            String url = itemAt.uri;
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
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && bool.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
