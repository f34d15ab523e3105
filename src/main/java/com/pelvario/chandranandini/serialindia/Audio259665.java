/*
 * Runs a playlist audio player screen. It builds or loads a playlist, shows it in a list, and
 * sends play, pause, stop, skip and seek requests to a bound audio service by starting it with
 * action intents. A playlist that isn't expandable is built straight from resource arrays. An
 * expandable one is loaded or expanded by a separate playlist manager service, whose broadcasts an
 * inner receiver handles. The service's own broadcasts drive the seek bar, time labels, title and
 * play/pause buttons, but only while the service holds this screen's playlist. Shuffle and repeat
 * modes live in shared preferences and are pushed to both playlists.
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

public class Audio259665 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance. It is read only in isParentReachable, to check whether the
     * material theme is active.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Set from the vibrant swatch color in onToolbarSwatchReady and painted as the background of
     * the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet looked up. onCreate resolves it once, and share text uses it to name the
     * app when a track yields no text of its own.
     */
    int appId = -1;
    /**
     * The pair holds the requested sound kind (1 ringtone, 2 notification, 3 alarm) and the
     * playlist index while a confirmation dialog, permission prompt or settings screen is open. -1
     * in a field means nothing is pending. Each path that finishes or abandons a request resets
     * both fields to -1, so a stale index can't be reused later.
     */
    private int pendingPermissionPrimary = -1;
    private int pendingPermissionSecondary = -1;
    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType cacheMode = PlayerType.STREAM;
    /**
     * A single Toast is reused, so quick successive messages replace the shown text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * themeColor is the dimmer inactive tint, used for the shuffle and repeat indicators when
     * their mode is off. toolbarThemeColor is the active tint for the transport buttons, labels
     * and indicators that are on. Both keep this literal until applyThemeColors computes them from
     * the theme or the palette.
     */
    private int themeColor = 0xDFFFFFFF;
    private int toolbarThemeColor = 0xDFFFFFFF;
    /**
     * audioServiceBinding is set when bindService is called, and audioServiceBound when the
     * connection callback arrives. onStop unbinds if either is set, so a bind that never connected
     * is still released, and onStart skips binding while either is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Feature switches, all on, that decide which long-press menu entries and which share action
     * are offered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the blinking current-time label while playback is paused. The blinker
     * runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the thread that builds the activity, the main thread, so runnables posted to it
     * touch views safely.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Inflated by onCreateDialog for dialog 2 and refilled by onPrepareDialog each time that
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * Texts shown in the track-info dialog. They live in fields and are saved in the instance
     * state, so the dialog can be rebuilt with the same content after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is non-null from the long-press until
     * showTrackInfo or a cancel clears it, and it is saved in the instance state.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * volatile, so a write on any thread is seen by later reads on the UI thread. hasNewHtml
     * compares a stream URI against it.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the playlist and the service are ready.
     * refreshTrackList and the service connection check it, and each clears it after use.
     */
    private boolean startProgressPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept from onCreateOptionsMenu so the refresh spinner can be swapped in and out.
     * startProgressWhenReady remembers a spinner request made before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. Only expandable playlists get one.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * This screen's playlist. When the service already holds a matching playlist, it may be
     * replaced by the service's instance.
     */
    private Playlist playlist;
    /**
     * Taken from the binder on connection. It is null before the first connection and after
     * onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSession audioCacheConnectionHolder;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Audio259665.CacheStateTask cacheStateTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, even when no title view existed. It is saved and restored,
     * and compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Builds the share text for an item. With title "Song", artist "Band" and year "1999" it gives
     * "Song (Band, 1999)"; with no artist, album or year it is just "Song". A remote item gets its
     * URI appended after a space. An empty title falls back to the URI alone, and a null item
     * gives an empty text. A non-empty result goes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        // Parts follow the fixed order artist, album, year, joined by ", ". For
                        // example, title "Song" with album "A" and year "2001" but no artist gives
                        // "Song (A, 2001)", and with only the artist "Band" gives "Song (Band)".
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }

                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                // The URI is appended only for items that allow it to be shown, so local files
                // don't leak paths into share text.
                if (item.isUrlVisible()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            } else {
                text = "";
            }
        } else {
            text = "";
        }

        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request, then works through the storage permission. If the permission is missing,
     * the method either shows an explanation dialog first (when the platform says a rationale is
     * due) or asks directly. If it is already granted, the sound is set at once. ringtoneType
     * doubles as the permission request code, so onRequestPermissionsResult knows which kind was
     * asked for.
     */
    private void requestRingtonePermission(int ringtoneType, final int itemIndex) {
        this.pendingPermissionPrimary = ringtoneType;
        this.pendingPermissionSecondary = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive (OK) button and -2 the negative. showConfirmDialog
                        // attaches this one listener to both buttons, so it tells them apart by
                        // this value. Any other value also drops the request.
                        switch(which) {
                            case -2:
                                Audio259665.this.pendingPermissionPrimary = -1;
                                Audio259665.this.pendingPermissionSecondary = -1;
                                break;
                            case -1:
                                // The stored kind is used as the request code. It equals
                                // ringtoneType at this point.
                                ActivityCompat.requestPermissions(Audio259665.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio259665.this.pendingPermissionPrimary);
                                break;
                            default:
                                Audio259665.this.pendingPermissionPrimary = -1;
                                Audio259665.this.pendingPermissionSecondary = -1;
                        }

                    }
                };
                // Back press or an outside touch cancels without a button, and the request is
                // dropped the same way as Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio259665.this.pendingPermissionPrimary = -1;
                        Audio259665.this.pendingPermissionSecondary = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Menu kinds 1, 2 and 3 become sound types 1, 2 and 4, the ringtone, notification and
            // alarm values of the platform's ringtone manager. An unknown kind does nothing.
            switch(ringtoneType) {
                case 1:
                    this.setAsSound(itemIndex, 1);
                    break;
                case 2:
                    this.setAsSound(itemIndex, 2);
                    break;
                case 3:
                    this.setAsSound(itemIndex, 4);
            }

            // No prompt is open on this path, so the pending request is cleared right away.
            this.pendingPermissionPrimary = -1;
            this.pendingPermissionSecondary = -1;
        }

    }

    /**
     * Starts the playlist manager's LOAD action for this screen's playlist file. The age limit
     * goes in an extra. onCreate passes one day or 0, and onRestart passes one day. The outcome is
     * handled by PlaylistManagerReceiver through the actions it registers for in onStart.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.action.LOAD", null, this, Audio259665_PlaylistManager.class);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259665_playlist.json");
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends a metadata fetch. The task and pending item are cleared first, so a later cancel or
     * state save sees no fetch in progress. The dialog work is posted to uiHandler, so it runs on
     * the handler's thread whatever thread calls this. It then removes progress dialog 3 and shows
     * info dialog 2, which onPrepareDialog fills from the fields set here.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio259665.this.removeDialog(3);
                    // Missing or empty stream info gives only the item title and an empty status,
                    // and an empty status hides that section of the dialog.
                    if (info != null && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A song title from the stream goes under the item title after a blank
                            // line. For example, "Radio X", two separators, then "Now Song".
                            Audio259665.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            Audio259665.this.trackInfoTitle = item.title;
                        }

                        // Builds one line each for online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        Audio259665.this.trackInfoShoutcast = (info.online != 0 ? Audio259665.this.getString(R.string.metadata_status_online) : Audio259665.this.getString(R.string.metadata_status_offline)) + separator + Audio259665.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator + Audio259665.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator + Audio259665.this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator + Audio259665.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio259665.this.trackInfoTitle = item.title;
                        Audio259665.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so those dialog sections
                    // stay hidden for this path.
                    Audio259665.this.trackInfoArtist = "";
                    Audio259665.this.trackInfoAlbum = "";
                    Audio259665.this.trackInfoYear = "";
                    Audio259665.this.trackInfoDescription = item.description;
                    // The scroll position is reset, so a newly shown info dialog opens at the top.
                    Audio259665.this.trackInfoScrollY = 0;
                    Audio259665.this.showingTrackInfo = true;
                    Audio259665.this.showDialog(2);
                    Audio259665.this.hasNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * SHUFFLE tints the icon with the active color. Any other mode resets the shuffle icon and
     * uses the inactive color, so the indicator reads as off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies the mode to the local playlist and then to the service's playlist, shuffling each
     * when switching to SHUFFLE. It redraws the indicator and saves the mode name under
     * PLAYLIST_MODE, where getShuffleMode reads it back. A non-empty message is shown as a toast,
     * while the menu paths pass null for a silent change.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when hasSameOrder reports a different
            // order from the local one, or when there is no local playlist. A playlist already in
            // the local shuffled order keeps it.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null?!servicePlaylist.hasSameOrder(this.playlist):true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, so the new mode is stored before the toast and
                // any later read.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OFF shows the plain repeat icon in the inactive color. ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS keeps the plain icon, both in the active color. Any other value looks
     * like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch(mode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Unlike shuffle, the service learns the mode through its own setRepeatMode call instead of an
     * edit to its playlist. The mode name is saved under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both OK and Cancel go to the same listener, which tells them apart by the button value.
     * cancelListener covers a dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. The caller's flag counts as playing only while the
     * service plays this screen's playlist, so playback from another screen shows the play button
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && this.isPlayingCurrentPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Gives false without asking the service when the cache service isn't connected or the URI is
     * null or empty. Otherwise it checks that a file exists at the path the service maps the URI
     * to.
     */
    private boolean cachedFileExists(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Gives true for any non-null value that differs from lastBadHtml. onPrepareDialog passes a
     * live item's URI to decide between fetching stream info and showing the dialog with empty
     * info.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not yet change system settings. After OK, it opens the system page for
     * this package's write-settings grant with request code 50. onActivityResult then picks the
     * request up again from the pending fields.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int itemIndex) {
        this.pendingPermissionPrimary = ringtoneType;
        this.pendingPermissionSecondary = itemIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio259665.this.pendingPermissionPrimary = -1;
                        Audio259665.this.pendingPermissionSecondary = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelvario.chandranandini.serialindia"));
                        Audio259665.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio259665.this.pendingPermissionPrimary = -1;
                        Audio259665.this.pendingPermissionSecondary = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio259665.this.pendingPermissionPrimary = -1;
                Audio259665.this.pendingPermissionSecondary = -1;
            }
        };
        this.showConfirmDialog(message, listener, cancelListener);
    }

    // Carries the service's current track and state over to the newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service already holds the screen's current playlist, the index is left
                // alone. Otherwise, a new playlist that isSamePlaylist doesn't match makes the
                // method return without handing anything to the service.
                if (!servicePlaylist.sameAs(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if the item there is the one the service
                    // reports as current. Otherwise the current item is looked up in the new
                    // playlist, first as an item, then by URI. For example, if expanding moved the
                    // playing entry from index 3 to 5, indexOf finds 5.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingIndex = newPlaylist.indexOf(currentItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // -1 or an index outside the new playlist leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }

                // The player state is copied, so the list shows the same playing or paused state
                // as the service.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 after every setPlaylist call in this class.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared toast's text is replaced and shown.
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
     * -1 means no palette color. The active color then comes from the primary color of the toolbar
     * theme attribute, or keeps its old value when no such theme exists. The inactive color is
     * derived from the active one through the same theme, or equals it without one. Play, pause,
     * previous, next and the title and time labels get the active color, and the shuffle and
     * repeat indicators get the inactive one.
     */
    private void applyThemeColors(int playlistColor) {
        int theme;
        if (playlistColor == -1) {
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.toolbarThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, theme));
            }
        } else {
            this.toolbarThemeColor = playlistColor;
        }

        this.themeColor = this.toolbarThemeColor;
        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.themeColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, theme), this.toolbarThemeColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarThemeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarThemeColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.toolbarThemeColor);
        }

    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index gives an
     * item, the item isn't a live stream, and a ringtone (type 1) also needs a phone radio. Only
     * then does SetRingtoneService get the item, the playlist folder and the type. Each failed
     * check shows a long toast instead. ringtoneType must be 1, 2 or 4, or getSoundTypeName throws
     * on the paths that name the type.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneRadio() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The view is found on first use and cached. A layout without it makes the call do nothing.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Makes trackIndex current in the playlist, gives the playlist to the service and starts its
     * play action with that index. The item is read from the adapter. If the adapter yields none,
     * or the service isn't connected, nothing plays, even though the playlist's index has already
     * moved.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next updateSeekBar fill the title from the
            // service's now-playing text.
            this.trackTitleView = null;
            // Without an active bind, binding with the same intent brings a connection callback
            // that updates the seek bar. Otherwise the seek bar is updated here.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Builds "audio_event" by lower-casing "Audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes sound types 1, 2 and 4, not the menu kinds 1 to 3, and throws IllegalArgumentException
     * for anything else, such as 3.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch(ringtoneType) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is updated even when no title view is found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Builds a playlist with this screen's id, automatic expand mode, the stored shuffle and
     * repeat modes and this activity's class name. It hands that playlist to the manager through
     * its static setter before sending EXPAND. The intent names the resource arrays for track
     * files, titles, descriptions and types, plus the playlist file with a save-after-expanding
     * flag. The refresh spinner runs until the receiver hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio259665_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio259665/playlist_740889_633959_259665";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio259665_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259665_track_files);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259665_track_titles);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259665_track_descriptions);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259665_track_types);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259665_playlist.json");
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist. It scrolls to the
     * row saved by savePlaybackPosition, or 0 when none was saved. With a start pending and both
     * playlist and service present, it may play track 0.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio259665));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.startProgressPending && this.playlist != null && this.audioService != null) {
                boolean currentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Reads as stopped, or paused while holding a different playlist. A service paused
                // on this same playlist is left paused.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !currentPlaylist) {
                    this.playTrack(0);
                }

                // The pending flag clears whether or not a track started, so the automatic start
                // happens at most once.
                this.startProgressPending = false;
            }
        }

    }

    /**
     * The stored preference wins, and a missing entry reads as OFF, so the playlist and service
     * fallbacks apply only if getSharedPreferences returns null. A stored string that names no
     * mode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            playlistMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getRepeatMode();
            } else {
                playlistMode = Playlist.RepeatMode.OFF;
            }
        }

        return playlistMode;
    }

    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Saves the first fully visible row in the activity's private preferences, using 0 when no row
     * is fully visible and the layout manager reports -1. With a playlist, it also saves the
     * player state name and current index. refreshTrackList reads listIndex back to restore the
     * scroll.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only with a connected service whose playlist isSamePlaylist matches this screen's.
     * Seek, button and broadcast handling all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (Android 6.0) writing system settings needs no runtime grant, so the check
     * always passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, meaning no telephony. A missing telephony service counts as
     * having a radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Swaps the refresh action for a progress layout. Before the menu exists there is no item, so
     * the request is remembered and onCreateOptionsMenu calls back here.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * A null action view brings back the plain refresh icon. The deferred flag is cleared in every
     * case, so a later menu build doesn't restart the spinner.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call. It is enabled only while the service plays this
     * screen's playlist. Then it is sized to the track duration, set to the position and labeled
     * with both times, and seekBarUpdater is scheduled while playing. In every other case it is
     * disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int seekPosition = this.audioService.getPosition();
                    // -1 from the service means the position is unknown, shown as 0:00. The same
                    // rule applies to the duration below.
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        this.setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    seekPosition = this.audioService.getDuration();
                    if (seekPosition != -1) {
                        this.setTotalTime(TimeFormat.format(seekPosition));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        // The updater re-posts itself only while playing, so polling stops by
                        // itself on pause or stop.
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Seeks only on user drags and only while this playlist is playing. The time label
                // follows the drag either way, so it can show a position that was never applied.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio259665.this.audioService != null) {
                            if (Audio259665.this.isPlayingCurrentPlaylist()) {
                                Audio259665.this.audioService.seekTo(progress);
                            }

                            Audio259665.this.setCurrentTime(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                this.seekBar.setOnSeekBarChangeListener(listener);
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Hands the current playlist to the manager through the same static setter that expandPlaylist
     * uses, then asks it to write the playlist file. onStop and the LOADED broadcast call this.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.action.SAVE", null, this, Audio259665_PlaylistManager.class);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259665_playlist.json");
        Audio259665_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A vibrant color of -1 leaves the controls background unchanged. The muted color, or -1, then
     * sets the tints, and -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(mutedColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio259665.themeHelper.hasTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio259665_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * grant is read from canWriteSettings, not from resultCode. If granted, the stored request
     * moves on to the storage-permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionPrimary != -1 && this.pendingPermissionSecondary != -1) {
                    this.requestRingtonePermission(this.pendingPermissionPrimary, this.pendingPermissionSecondary);
                }
            } else {
                this.pendingPermissionPrimary = -1;
                this.pendingPermissionSecondary = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop always go to the service. Previous and next
     * go to the service only while it plays this playlist; otherwise they move the local current
     * index and redraw the list. Shuffle toggles between its two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // The play button gives this screen's playlist to the service first, so it
                    // takes over whatever was playing. Play starts at the playlist's current
                    // index, or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio259665.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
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
            } else if (viewId == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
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
            } else if (viewId == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch(mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Negative positions are ignored. Any other position goes straight to playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            Audio259665.getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track position, which onContextItemSelected reads back. The ringtone
     * entry also needs a phone radio. An invalid position adds nothing, not even a header.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the sound and share entries, under a generic header and
                // without the info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Dispatches on the group id, with the item id as the playlist position. An item id of -1 or
     * an unknown group goes to the superclass. Each sound choice checks canWriteSettings first:
     * without that grant it goes through the settings screen, with it through the storage
     * permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            String infoText;
            AudioItem audioItem;
            switch(item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }

                    return handled;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }

                    return handled;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }

                    return handled;
                // Shares the long-pressed track's text, or a generic listening-to line with the
                // app name when the track yields empty text. A missing playlist or item shows a
                // toast and sends nothing.
                case 4:
                    if (this.shareEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem2 = this.playlist.getItem(position);
                            if (audioItem2 != null) {
                                infoText = this.buildNowPlayingText(audioItem2);
                                if (infoText.length() == 0) {
                                    infoText = this.getString(R.string.listening_to, AppNames.getName(this, this.appId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", infoText);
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

                    return handled;
                // Stores the item and shows progress dialog 3. onPrepareDialog for that id starts
                // the actual fetch.
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            this.pendingTrackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }

                    return handled;
                // Downloads a cacheable, non-live track through the bound cache service, or with a
                // DOWNLOAD intent when the service isn't bound. Here the last download argument
                // and the AUTOPLAY extra are true; group 12 passes false for both.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            Audio259665.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }

                    return handled;
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }

                    return handled;
                // Cancelling needs the bound cache service. Without it the choice does nothing.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    return handled;
                // Groups 14 and 15 both start the chosen track, the same as tapping the row.
                case 14:
                    this.playTrack(position);
                    Audio259665.getEventName();
                    this.getActivityTitleForAnalytics();
                    return handled;
                case 15:
                    this.playTrack(position);
                    Audio259665.getEventName();
                    this.getActivityTitleForAnalytics();
                    return handled;
                // Pauses only when the chosen position is the current track of the playlist the
                // service is playing. Other positions do nothing.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean current = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (current) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }

                    return handled;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean current = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (current) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }

                    return handled;
                // Rewinds. For the current track, the player seeks to 0 and its cached progress is
                // reset. For another track, only the cached progress is reset, which needs the
                // cache service. The list is redrawn when either happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean refreshTrackList = false;
                        boolean current = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (current) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                infoText = this.playlist.getUri(position);
                                this.audioCacheService.setProgress(infoText, 0);
                            }

                            refreshTrackList = true;
                        } else if (this.audioCacheService != null) {
                            infoText = this.playlist.getUri(position);
                            this.audioCacheService.setProgress(infoText, 0);
                            refreshTrackList = true;
                        }

                        if (refreshTrackList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return handled;
                // Deletes the track's cached audio through the bound service, or with a DELETE
                // intent when unbound.
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteAudio(audioItem.uri);
                            } else {
                                intent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }

                    return handled;
            }
        }

        handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Inflates the controls stub, wires the buttons to onClick, sets up the list, and restores
     * saved dialog and menu state before choosing how to obtain the playlist. An expandable
     * playlist is loaded through the playlist manager. Otherwise the playlist is built here from
     * resources. If the manager is already loading or expanding, nothing new is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio259665_activity_title);
        ViewStub ctlStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (ctlStub != null) {
            ctlStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own id. The music_controls
            // lookup in onToolbarSwatchReady then finds the inflated layout.
            ctlStub.setInflatedId(-1);
            View view = ctlStub.inflate();
            if (view == null) {
                ctlStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The recycler is used without a null check, so the layout must contain R.id.recycler.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appId == -1) {
            this.appId = AppNames.getAppNameId(this);
        }

        boolean gotInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was pending or the info dialog was open when state was saved.
            gotInfo = this.pendingTrackInfoItem != null ? true : this.showingTrackInfo;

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

        // Cleared on every creation, so a recreated screen never starts playback by itself.
        this.startProgressPending = false;
        if (!Audio259665_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio259665_track_types, R.array.Audio259665_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // With track info pending or shown, 0 is passed. Otherwise the limit is 86,400,000
                // ms, which is 24 × 60 × 60 × 1000, one day.
                this.loadPlaylist(!this.showingTrackInfo && !gotInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio259665/playlist_740889_633959_259665";
                expander = expander.fromResources(this, R.array.Audio259665_track_files, R.array.Audio259665_track_titles, R.array.Audio259665_track_descriptions, R.array.Audio259665_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the expandable and refresh flags are
                // computed here. After recreation they come from the saved state above.
                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio259665_track_types, R.array.Audio259665_track_files);
            }

            if (Audio259665_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Stream 3 is the platform's music stream, so the hardware volume keys adjust playback
        // volume on this screen.
        this.setVolumeControlStream(3);
        AdBanner.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady delivers palette
        // colors.
        this.applyThemeColors(-1);
    }

    /**
     * Id 2 is the track-info dialog and id 3 is the indeterminate progress shown during a metadata
     * fetch. The platform keeps a created dialog per id, so content is filled in onPrepareDialog,
     * not here. OK and cancel on dialog 2 only clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio259665.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio259665.this.showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, onClick).setOnCancelListener(onCancel).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog(3) builds a fresh one. With no task running, the cancel only
                // dismisses it.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio259665.this.trackInfoTask != null) {
                            Audio259665.this.trackInfoTask.cancel(true);
                            Audio259665.this.trackInfoTask = null;
                            Audio259665.this.pendingTrackInfoItem = null;
                            Audio259665.this.removeDialog(3);
                        }

                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * With sharing on, the share item is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) with the
     * share icon; otherwise it is removed. The refresh item stays only for expandable playlists.
     * Its reference is kept for the spinner, and a spinner requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata fetch and drops the service reference. Unbinding and receiver removal
     * happen in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Refresh saves the list position and expands the playlist again. The repeat entries act only
     * with a playlist. Share builds text from the service's now-playing text plus a visible URI,
     * otherwise from the playlist's current item, and finally from the app name. The shuffle
     * entries leave consumed false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemSelected = item.getItemId();
        boolean consumed = false;
        Intent intent;
        AudioItem selected;
        switch(itemSelected) {
            case R.id.refresh:
                this.savePlaybackPosition();
                this.expandPlaylist();
                Audio259665.getEventName();
                this.getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                String infoText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string counts as empty, so it isn't
                    // shared as if it were a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        infoText = this.getString(R.string.listening_to, trackTitle);
                    }

                    selected = this.audioService.getCurrentItem();
                    if (selected != null && selected.isUrlVisible()) {
                        if (infoText.length() > 0) {
                            infoText = infoText + " ";
                        }

                        infoText = infoText + selected.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    infoText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (infoText.length() == 0) {
                    infoText = this.getString(R.string.listening_to, AppNames.getName(this, this.appId));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", infoText);
                this.startActivity(intent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                consumed = true;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every pause, so the scroll row and player state are stored before the screen can be
     * killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, refills the view from the trackInfo fields each time it is shown and hides
     * each section whose text is null or empty. For dialog 3, starts the metadata fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream status and description use the same pattern:
                // heading, divider line and text share one visibility, and only the text gets
                // content.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out, restoring the offset saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio259665.this.trackInfoScrollY);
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

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // There are three fetch paths. A live stream fetches stream info when hasNewHtml
            // accepts its URI, and otherwise shows the dialog with empty info at once. An asset
            // reads metadata from the opened asset file. Any other track goes through ArtworkTask
            // with its URI. Each task is kept in trackInfoTask so a cancel can stop it.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        Audio259665ItemListener callback = new Audio259665ItemListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    Audio259665MetadataCallback callback = new Audio259665MetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;

                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // For example, folder "audio" and URI "a.mp3" give "audio/a.mp3". A
                            // null or empty folder uses the URI alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(this.getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Audio259665ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        ArtworkTask task = new ArtworkTask(callback);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (this.uiHandler != null) {
                // With no pending item, Audio259665ErrorTask is posted instead of a fetch.
                this.uiHandler.post(new Audio259665ErrorTask(this));
            }
        }

    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is prepared. Any repeat value other than the three known ones checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = this.getShuffleMode();
                int menuItemId;
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }

                MenuItem subItem = subMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int menuItemId;
                switch(repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }

                MenuItem subItem = subMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound kinds that requestRingtonePermission uses as codes, and
     * they map to sound types 1, 2 and 4. The index comes from pendingPermissionSecondary. A
     * denial or an empty result does nothing. The pending fields are cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionSecondary, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionSecondary, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionSecondary, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionPrimary = -1;
        this.pendingPermissionSecondary = -1;
    }

    /**
     * For expandable playlists, coming back to the screen refreshes the ad banner and reloads the
     * playlist. A stored EXPANDED status expands again, and SAVED loads the file with the one-day
     * limit. Other statuses leave the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio259665_PlaylistManager.getStoredStatus(this);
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

    /**
     * Marks that the activity is being kept across a configuration change. onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate restores, under the same keys. The pending item is written only
     * when present. The dialog scroll offset is written only while the info dialog is shown, so
     * otherwise onCreate reads its default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless a bind is active or in progress. It registers three
     * receivers: service playback events, ringtone results and playlist manager results. Each is
     * registered only when its field is null, and onStop unregisters it and nulls the field, so
     * registrations stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.cacheMode = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            // BIND_AUTO_CREATE creates the service if it isn't running. The START action and
            // player type travel in the bind intent.
            Intent intent = new Intent("com.pelvario.chandranandini.serialindia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvario.chandranandini.serialindia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvario.chandranandini.serialindia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Reflects whatever service reference is held now. The connection callback runs it again
        // once the service connects.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache-state task, unbinds, stops the blinking, unregisters the receivers and
     * drops cached views, so onStart can set everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio259665_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }

        // Unbinds whenever a bind was made, connected or not. Both flags are reset, so the next
        // onStart binds again.
        if (this.audioServiceBound || this.audioServiceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        // The blinking stops; it starts again when the service connects on the next start.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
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

        // Cached views are dropped so they are looked up again after the screen comes back.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs once a second while the service plays. It copies the service position into the seek bar
     * and current-time label, then posts itself again only if playback continues. Without a seek
     * bar it stops without re-posting.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio259665.this.audioService != null) {
                if (Audio259665.this.seekBar != null) {
                    int seekPosition = Audio259665.this.audioService.getPosition();
                    if (seekPosition != -1) {
                        Audio259665.this.seekBar.setProgress(seekPosition);
                        Audio259665.this.setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        Audio259665.this.seekBar.setProgress(seekPosition);
                        Audio259665.this.setCurrentTime("0:00");
                    }

                    if (Audio259665.this.audioService.isPlaying()) {
                        Audio259665.this.seekBar.postDelayed(Audio259665.this.seekBarUpdater, 1000L);
                    }
                }
            }

        }
    };
    /**
     * On connection, takes the service from the binder's reference, marks the bind done, refreshes
     * the seek bar and starts blinking if paused. It then reconciles playlists: a non-empty
     * service playlist matching this one is adopted by the screen, and a service with no or an
     * empty playlist is given this screen's. A pending start plays track 0, and both indicators
     * are redrawn from the stored modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio259665.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio259665.this.audioServiceBound = true;
            Audio259665.this.updateSeekBar();
            if (Audio259665.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Audio259665.this.blinker != null) {
                    Audio259665.this.blinker.start();
                }
            }

            if (Audio259665.this.playlist != null && Audio259665.this.audioService != null) {
                Playlist servicePlaylist = Audio259665.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio259665.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // The screen and its adapter switch to the instance the service returned,
                        // so both show the service's current index and state.
                        Audio259665.this.playlist = servicePlaylist;
                        Audio259665.this.audioService.startIndex = 0;
                        Audio259665.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio259665.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio259665.this.audioService.setPlaylist(Audio259665.this.playlist);
                    Audio259665.this.audioService.startIndex = 0;
                    Audio259665.this.audioService.setAutoPlay(false);
                }

                if (Audio259665.this.startProgressPending) {
                    Audio259665.this.playTrack(0);
                    Audio259665.this.startProgressPending = false;
                }
            }

            Audio259665.this.updateShuffleIndicator(Audio259665.this.getShuffleMode());
            Audio259665.this.updateRepeatIndicator(Audio259665.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared. audioService still holds the last instance until
            // onDestroy.
            Audio259665.this.audioServiceBound = false;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // After storing the service, its records for this screen are loaded from this screen's
            // cache file.
            Audio259665.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio259665.this.cacheServiceBound = true;
            Audio259665.this.audioCacheService.loadCache("Audio259665_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The connection holder is dropped together with the bound flag.
            Audio259665.this.cacheServiceBound = false;
            Audio259665.this.audioCacheConnectionHolder = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible. It is started when
     * playback pauses and stopped on prepare, play, stop and onStop, where the label is made
     * visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            boolean hidden = false;
            if (Audio259665.this.currentTimeView != null) {
                if (Audio259665.this.blinkOn) {
                    Audio259665.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio259665.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                // hidden is always false, so this line inverts blinkOn.
                Audio259665.this.blinkOn = !Audio259665.this.blinkOn ? true : hidden;
            }

        }
    });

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
     * Handles the playlist manager's results. LOADED and EXPANDED take the manager's current
     * playlist, apply the stored repeat and shuffle modes, sync it into the service, and rebuild
     * the list and indicators. LOADED also saves it back and refreshes the seek bar and blinking.
     * NOT_LOADED expands from resources instead, and an ERROR with ERROR_EXPANDING status stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus playlistStatus;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean startCurrentTrack;
            if ("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. The service gets the new playlist only
                // if it held none or one matching the old screen playlist, so playback from
                // another playlist is left running.
                startCurrentTrack = Audio259665.this.audioService != null && (Audio259665.this.audioService.getPlaylist() == null || Audio259665.this.audioService.getPlaylist().isSamePlaylist(Audio259665.this.playlist));
                repeatMode = Audio259665.this.getRepeatMode();
                shuffleMode = Audio259665.this.getShuffleMode();
                Playlist newPlaylist = Audio259665_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio259665.this.playlist = newPlaylist;
                    Audio259665.this.playlist.repeatMode = repeatMode;
                    Audio259665.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist first moves the service's current track and state into
                    // the new playlist, so the list shows the right row as playing.
                    Audio259665.this.syncServicePlaylist(Audio259665.this.playlist);
                    Audio259665.this.refreshTrackList();
                    Audio259665.this.updateShuffleIndicator(Audio259665.this.getShuffleMode());
                    Audio259665.this.updateRepeatIndicator(Audio259665.this.getRepeatMode());
                    Audio259665.this.savePlaylist();
                    if (startCurrentTrack) {
                        Audio259665.this.audioService.setPlaylist(Audio259665.this.playlist);
                        Audio259665.this.audioService.startIndex = 0;
                    }

                    Audio259665.this.updateSeekBar();
                    if (Audio259665.this.audioService != null && Audio259665.this.isPlayingCurrentPlaylist() && Audio259665.this.audioService.getState() == AudioService.PlayerState.Paused && Audio259665.this.blinker != null) {
                        Audio259665.this.blinker.start();
                    }
                }
            } else if ("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio259665.this.expandPlaylist();
            } else if ("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as LOADED, without the save back and without the seek-bar and
                // blink refresh.
                startCurrentTrack = Audio259665.this.audioService != null && (Audio259665.this.audioService.getPlaylist() == null || Audio259665.this.audioService.getPlaylist().isSamePlaylist(Audio259665.this.playlist));
                repeatMode = Audio259665.this.getRepeatMode();
                shuffleMode = Audio259665.this.getShuffleMode();
                Playlist newPlaylist = Audio259665_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio259665.this.playlist = newPlaylist;
                    Audio259665.this.playlist.repeatMode = repeatMode;
                    Audio259665.this.playlist.shuffleMode = shuffleMode;
                    Audio259665.this.syncServicePlaylist(Audio259665.this.playlist);
                    Audio259665.this.refreshTrackList();
                    Audio259665.this.updateShuffleIndicator(Audio259665.this.getShuffleMode());
                    Audio259665.this.updateRepeatIndicator(Audio259665.this.getRepeatMode());
                    if (startCurrentTrack) {
                        Audio259665.this.audioService.setPlaylist(Audio259665.this.playlist);
                        Audio259665.this.audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager supplied no playlist.
                Audio259665.this.hideRefreshProgress();
            } else if (!"com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A status string that names no PlaylistStatus makes valueOf throw
                    // IllegalArgumentException.
                    playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio259665.this.hideRefreshProgress();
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

    /**
     * Reacts to the audio service's broadcasts only while the service plays this screen's
     * playlist. STATE_CHANGED updates the title, buttons, seek bar and blinking for the new player
     * state and redraws the list. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED
     * sets the title, and ERROR shows the error message as the title. TRACK_CHANGED matches no
     * branch and changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio259665.this.isPlayingCurrentPlaylist()) {
                String message;
                int seekPosition;
                if ("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.STATE");
                    intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra makes valueOf throw NullPointerException, and an
                    // unknown name throws IllegalArgumentException.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
                    switch(state) {
                        // Preparing shows the pause button, fills the title from the service,
                        // stops the blinking with the label visible, and resets the position to
                        // 0:00.
                        case Preparing:
                            if (Audio259665.this.audioService != null) {
                                Audio259665.this.setTrackTitle(Audio259665.this.audioService.getNowPlayingText());
                            }

                            Audio259665.this.updatePlayPauseButtons(true);
                            if (Audio259665.this.blinker != null && Audio259665.this.currentTimeView != null) {
                                Audio259665.this.blinker.stop();
                                Audio259665.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio259665.this.seekBar != null) {
                                Audio259665.this.seekBar.setProgress(0);
                            }

                            Audio259665.this.setCurrentTime("0:00");
                            break;
                        // Paused shows the play button and starts blinking the current-time label.
                        case Paused:
                            Audio259665.this.updatePlayPauseButtons(false);
                            if (Audio259665.this.blinker != null) {
                                Audio259665.this.blinker.start();
                            }
                            break;
                        case Playing:
                            Audio259665.this.updateSeekBar();
                            Audio259665.this.updatePlayPauseButtons(true);
                            if (Audio259665.this.blinker != null && Audio259665.this.currentTimeView != null) {
                                Audio259665.this.blinker.stop();
                                Audio259665.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again before being reset.
                            if (Audio259665.this.seekBar == null) {
                                Audio259665.this.seekBar = (SeekBar)Audio259665.this.findViewById(R.id.seekbar);
                            }

                            if (Audio259665.this.seekBar != null) {
                                Audio259665.this.seekBar.setProgress(0);
                            }

                            Audio259665.this.setCurrentTime("0:00");
                            Audio259665.this.updatePlayPauseButtons(false);
                            if (Audio259665.this.blinker != null && Audio259665.this.currentTimeView != null) {
                                Audio259665.this.blinker.stop();
                                Audio259665.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked unless it already reads no_track, so a stopped
                            // player shows no stale track name.
                            if (Audio259665.this.statusText != null && !Audio259665.this.statusText.equals(Audio259665.this.getString(R.string.no_track))) {
                                Audio259665.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Audio259665.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio259665.this.seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0, which puts the bar at the
                        // start.
                        seekPosition = intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.SEEK_POSITION", 0);
                        Audio259665.this.seekBar.setProgress(seekPosition);
                        Audio259665.this.setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    message = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. A non-empty text that arrives while stopped is
                    // blanked unless the title already reads no_track, matching the Stopped
                    // handling above.
                    if (message == null || message.length() == 0) {
                        message = Audio259665.this.getString(R.string.no_track);
                    } else if (Audio259665.this.audioService != null && Audio259665.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio259665.this.statusText != null && !Audio259665.this.statusText.equals(Audio259665.this.getString(R.string.no_track))) {
                        message = "";
                    }

                    Audio259665.this.setTrackTitle(message);
                } else if (!"com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.pelvario.chandranandini.serialindia.broadcast.ERROR".equals(action)) {
                        message = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.ERROR_MESSAGE");
                        if (message != null) {
                            Audio259665.this.setTrackTitle(message);
                        }
                    }
                }

            }
        }
    }

    /**
     * Runs in the background to match the cache service's records against the files on disk and
     * against the player. Cached entries whose file is gone, or whose caching is off, are marked
     * not downloaded. Queued entries download when auto-download is on. Stale PLAYING or STREAMING
     * states on other tracks become STOPPED, and the current track gets STREAMING, PLAYING or
     * PAUSED. The loops stop early once cancelled.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read. It must be set before execute, since
         * doInBackground dereferences it at once.
         */
        Audio259665 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;
            if (this.audio.playlist != null && this.audio.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.audio.audioService != null) {
                    boolean onCurrentPlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                    // On another playlist, tracks are compared with AudioItem.empty(), and the
                    // onCurrentPlaylist checks below keep any match from counting.
                    AudioItem currentTrack = onCurrentPlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.audio.playlist.size();
                    updated = false;

                    for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (this.audio.audioCacheService.isKnown(trackUrl)) {
                                CacheItem cacheItem = this.audio.audioCacheService.getItem(trackUrl);
                                // A cached entry whose file is gone is marked as not cached.
                                if (cacheItem.cached && !(cachingEnabled && this.audio.cachedFileExists(trackUrl))) {
                                    this.audio.audioCacheService.setDownloaded(trackUrl, false);
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto-download starts queued tracks that are cacheable and not
                                // live, without autoplay.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        this.audio.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!onCurrentPlaylist || !isCurrentTrack)) {
                                    this.audio.audioCacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, depending on whether the service streams, or PAUSED when
                            // paused. Any other player state leaves the entry unchanged.
                            if (onCurrentPlaylist && isCurrentTrack) {
                                if (this.audio.audioService.isPlaying()) {
                                    if (this.audio.audioService.isStreaming()) {
                                        this.audio.audioCacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        this.audio.audioCacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (this.audio.audioService.isPaused()) {
                                    this.audio.audioCacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the missing-file check runs, since no track can
                    // count as current.
                    int playlistSize = this.audio.playlist.size();
                    updated = false;

                    for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            if (this.audio.audioCacheService.isKnown(trackUrl) && this.audio.audioCacheService.getItem(trackUrl).cached && !(cachingEnabled && this.audio.cachedFileExists(trackUrl))) {
                                this.audio.audioCacheService.setDownloaded(trackUrl, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                updated = false;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!this.isCancelled() && updated && this.audio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
