/*
 * Shows a playlist in a RecyclerView and drives a bound AudioService by sending it action intents
 * for play, pause, stop, previous and next. Feedback comes back through direct calls on the bound
 * service, which update the seek bar, title and buttons and run a once-a-second progress loop, and
 * through broadcasts caught by inner receivers registered in onStart and removed in onStop.
 * Expandable playlists are loaded, expanded and saved by a playlist manager service, whose result
 * broadcasts replace the activity's playlist and pass it to the player. Shuffle and repeat modes
 * persist in shared preferences. Context menu entries set sounds after permission steps, share
 * text, manage cached downloads or open a track info dialog.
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

// Audio playlist activity.

public class Audio259674 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Request codes for the storage permission, one per sound type.
    private static final int SET_RINGTONE_CODE = 1;
    /**
     * Each code maps to one RingtoneManager type in requestAndSetTrack and
     * onRequestPermissionsResult: 1 is the ringtone, 2 the notification sound and 3 the alarm
     * sound. The same value is kept in pendingRequestCode while a permission step is open.
     */
    private static final int SET_NOTIFICATION_SOUND_CODE = 2;
    private static final int SET_ALARM_SOUND_CODE = 3;

    // Dialog IDs.
    private static final int PLAYING_INFO = 2;
    /**
     * Showing this dialog is what starts the metadata lookup, because onPrepareDialog launches a
     * task for pendingTrackInfoItem whenever it is prepared. showTrackInfo later removes it and
     * shows PLAYING_INFO in its place.
     */
    private static final int WAIT_GETTING_INFO = 3;

    /**
     * The file name handed to the cache service's loadCache as soon as the cache connection
     * reports it is bound.
     */
    private static final String DOWNLOAD_TARGET_FILE = "Audio259674_cache.dat";

    private static boolean firstLaunch = true;

    // Helps to decide whether the parent activity can be reached.
    private static AndromoActivity.ThemeHelper parentNavHelper = new AndromoActivity.ThemeHelper();

    // Toolbar background color.
    private int toolbarColor;

    // Text shown in the track title view.
    private String statusText;

    // AudioService binder.
    private AudioService audioService;

    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop, so a
     * non-null value means the receiver is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // True if the cache service is bound.
    private boolean cacheBound;

    /**
     * Set by cacheConnection on binding. The download, cancel, progress and delete menu actions
     * check it for null, and most of them fall back to starting AudioCacheService with an intent
     * instead.
     */
    private AudioCacheService audioCacheService;

    /**
     * Same lifecycle as audioServiceReceiver: it is non-null only between onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist manager status.
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop. While it runs, its background pass reads this activity's
     * playlist and both services.
     */
    private CacheCheckTask cacheCheckTask;

    // View for the track info dialog content, created on first use.
    private View trackInfoView;

    // Scroll Y for the track info dialog content, restored after rotation.
    int trackInfoScrollY;

    // Track info strings for each line, retained when orientation changes.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Item we're getting track info for, or null if not in progress.
    AudioItem pendingTrackInfoItem;

    // Task getting the track info.
    TrackInfoLoader trackInfoTask;

    // URL of a stream that previously had no info.
    volatile String lastBadHtml;

    /**
     * True when the track resources call for expansion by the playlist manager. It decides whether
     * onCreate loads the playlist through the manager or builds it directly, whether the refresh
     * action exists, and whether onStop and onRestart save or reload the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList with a bound service starts track 0 and
     * then clears the flag. onCreate resets it to false on every create.
     */
    private boolean playOnConnect;
    /**
     * Set true when a non-configuration instance is retained, and set back to false in each
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Set in onCreate from R.id.recycler and used without null checks in playTrack, onClick and
     * the receivers, so the layout must contain that view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Toolbar menu item to start animation.
    private MenuItem refreshMenuItem;

    // Set if progress must be shown once the Refresh action is ready.
    private boolean showRefreshProgress;

    // Set if we need the Refresh action.
    private boolean needRefreshAction;

    // True if the track info dialog is currently displayed.
    boolean showingTrackInfo;

    /**
     * The list the screen shows. After the service binds with an equal playlist, this field is
     * replaced by the service's own instance, so index and state changes are then shared by both.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Main page buttons.
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Theme resource ID, read on first create.
    int audioThemeResId = -1;

    // Pending permission operation.
    private int pendingRequestCode = -1;
    /**
     * With pendingRequestCode, -1 means no ringtone operation is waiting. Every outcome path
     * (declined, cancelled, granted, done) resets both values together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Reused for quick status messages.
    private Toast toast = null;

    // Colors as a single ARGB int.
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    // True if service is bound.
    private boolean serviceBound = false;

    // True if service bind was requested.
    private boolean serviceBindRequested = false;

    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    // For updating blinker.
    private boolean blinkOn = false;
    /**
     * Built when the activity is constructed on the main thread, so Runnables posted by
     * showTrackInfo and onPrepareDialog run on the UI thread even when the metadata tasks report
     * from elsewhere.
     */
    private final Handler handler = new Handler();

    /**
     * Holds the display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    // Executes asynchronously when service is bound (or unbound).
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service object, so the activity calls
            // AudioService methods directly rather than through intents for queries such as
            // position and state.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

            // Set before playTrack may run further down, so playTrack updates the seek bar instead
            // of binding a second time.
            serviceBound = true;

            // Update total and current time texts and seek bar.
            updateSeekBar();

            // A paused player shows a blinking time, so a binding that finds the player paused
            // starts the blinker at once.
            if (audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            // Only when onCreate already built a playlist. An expandable playlist that is still
            // loading is handed to the service later by PlaylistManagerReceiver.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding a different non-empty playlist keeps it, and the activity only
                // follows the service. The activity supplies its own list only when the service
                // has none or an empty one.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // For the same playlist the activity adopts the service's instance and shows
                    // it in the adapter, so the list reflects the service's current track.
                    // Auto-play is turned off in both branches.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Service has no playlist, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Consumed once, so a later rebind after onStop and onStart does not restart from
                // track 0.
                if (playOnConnect)
                {
                    playTrack(0);
                    playOnConnect = false;
                }
            }

            // Redraws the shuffle and repeat icons from the stored preferences now that the
            // service's modes can be consulted as a fallback.
            refreshIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes, and audioService keeps its last value. onStop reads this flag
            // with serviceBindRequested to decide whether to unbind.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Same binder pattern as the player connection: the service object itself is taken
            // from the binder.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();

            cacheBound = true;

            // Loading is triggered on every bind, so each new connection reloads the cache data
            // from DOWNLOAD_TARGET_FILE.
            audioCacheService.loadCache(Audio259674.DOWNLOAD_TARGET_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheLoader is dropped together with the flag, so nothing keeps a session from the
            // lost connection.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Toggles the current-time view's visibility each time it runs. Repeated runs by the Blinker,
     * started in the paused state, make the time flash.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The toggle follows the view change, so runs alternate: blinkOn false hides the
                // view and sets true, and the next run shows it again.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * A self-rescheduling loop: each run copies the service position to the seek bar and time
     * text, then posts itself again one second later only while the service is still playing. It
     * ends on its own after a pause or stop, or once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();

                    // getPosition returns -1 when there is no position. That value is still passed
                    // to setProgress, which SeekBar clamps to its minimum, and the text shows
                    // 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Check again in 1000 ms if still playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Gets the share text for a track.
     *
     * @param current The track to get the text for.
     * @return The text, such as "{title} ({artist}, {album}, {year})".
     */
    private String getNowPlayingText(AudioItem current)
    {
        // The text is assembled only from the item's own fields, not from the service, so it works
        // for tracks that are not playing (share from the context menu or a stopped player).
        String nowPlayingText;

        if (current != null)
        {
            String title = current.title;

            // Without a title the result is just the URI, or empty if there is none. Artist,
            // album, year and URL visibility are ignored in that case.
            if (title == null || title.length() <= 0)
            {
                // Untitled, so use the URL.
                title = "";
                String url = current.uri;

                if (url != null && url.length() > 0)
                {
                    title = current.uri;
                }

                nowPlayingText = title;
            }
            else
            {
                String artist = current.artist;
                String album = current.album;
                String year = current.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String text;

                // The parenthesis holds whichever of artist, album and year are present,
                // comma-separated and in that order. For example, title "T" with no artist, album
                // "B" and year "C" gives "T (B, C)", and title "T" with only artist "A" gives "T
                // (A)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = title + " (";

                    if (hasArtist)
                    {
                        text += artist;

                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }

                    text += ")";
                }
                else
                {
                    text = title;
                }

                // When the item allows its URL to be seen, the URI is appended after one space,
                // for example "T (A) " followed by the URI.
                if (current.isUrlVisible())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += current.uri;
                }

                nowPlayingText = text;
            }
        }
        else
        {
            nowPlayingText = "";
        }

        // A non-empty text is placed in the listening_to string resource. A null item gives an
        // empty string.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    private void requestAndSetTrack(int requestCode, int trackIndex)
    {
        // The request is stored before any dialog or system prompt, because the confirm listener
        // and onRequestPermissionsResult read these fields rather than the arguments.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // Without storage permission there are two routes. When the system says a rationale should
        // be shown, the app explains first and requests only after OK. Otherwise it requests
        // straight away. Either way the result comes back in onRequestPermissionsResult under the
        // same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals requestCode here, since nothing
                                // else changes it while the dialog is open.
                                ActivityCompat.requestPermissions(Audio259674.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The same listener serves the Cancel button, so declining drops
                                // the pending operation. A later onActivityResult or permission
                                // result then finds -1 and does nothing.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission already granted, so set the sound now.
            switch (requestCode)
            {
                case SET_RINGTONE_CODE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_SOUND_CODE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_SOUND_CODE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Invalidate.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the playlist manager service to read the saved JSON playlist, passing maxAgeMillis
        // as the age limit. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.action.LOAD",
                null,
                this,
                Audio259674_PlaylistManager.class);

        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259674_playlist.json");
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void applyTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
    {
        // Fills the fields that onPrepareDialog shows. StreamInfo.empty() is compared by
        // reference, so the no-info branch is taken for null or for the very object that empty()
        // returns, as in showTrackInfo's known-bad path.
        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            if (streamInfo.getSongTitle().length() > 0)
            {
                // The stream's current song title goes two line separators below the item title.
                // For example, item "T" and song "S" give "T", a blank line, then "S".
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }

            // One line each for online status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, so the shoutcast section shows five lines.
            trackInfoShoutcast = (streamInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // No artist, album and year metadata for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        // The lookup is over, so the task and pending item are cleared at once.
        // onSaveInstanceState then no longer saves the item for a resumed lookup, and cancelling
        // the wait dialog no longer cancels anything.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            // The dialog work is posted to the main-thread handler, because the metadata tasks
            // call this with their result and dialogs must be changed on the UI thread.
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(Audio259674.WAIT_GETTING_INFO);
                            applyTrackInfo(audioItem, streamInfo);
                            // A new result always opens at the top. Only a restore after rotation
                            // uses a saved scroll offset.
                            trackInfoScrollY = 0;
                            // Must be set before showDialog, because onPrepareDialog fills the
                            // info view only while this flag is true.
                            showingTrackInfo = true;
                            showDialog(Audio259674.PLAYING_INFO);
                            isNewBadHtml(audioItem.uri);
                        }
                    });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // The indicator may be missing from the layout, so every update is skipped when the view
        // is not found.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Shuffle keeps whatever drawable is shown and only switches the tint to the
                // accent color. The other modes also reset the drawable and use the inactive tint.
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The mode is applied to the activity's playlist first. Switching to SHUFFLE reorders that
        // list immediately.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's copy is shuffled only when hasSameOrder reports that it differs from
            // the activity's freshly shuffled list, or when there is no activity list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode name is stored under PLAYLIST_MODE in the shared "AudioActivity" preferences,
        // which getShuffleMode and the manager's playlist builder read back.
        SharedPreferences prefs = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so the next getShuffleMode call, for example in
                // onPrepareOptionsMenu, sees the new mode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            // OFF and unknown modes show the plain repeat icon in the inactive tint. ONE_TRACK
            // switches to the repeat-one icon, and both repeating modes use the accent tint.
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service is told first so that track advance follows the new mode at once. The
        // playlist copy, icon and stored REPEAT_MODE follow.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One click listener handles both buttons, so callers switch on which. The cancel listener
        // covers dismissing the dialog without pressing either button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only when the service is playing this screen's playlist. Playback of
        // another list shows Play here, and exactly one of the two buttons is visible after each
        // call.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        // The button references are looked up lazily and kept, so a layout without them just skips
        // the visibility change.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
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
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCached(String uri)
    {
        // Returns false for a null or empty URI, or while the cache service is unbound, before any
        // file is checked. Otherwise it tests whether a file exists at the path the cache service
        // gives for the URI.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private boolean isNewBadHtml(String url)
    {
        // A null URL is never new. Any other URL counts as new unless it equals lastBadHtml, so
        // while lastBadHtml is null every non-null URL is new.
        return url != null && !url.equals(lastBadHtml);
    }

    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        // Stored for onActivityResult, which resumes the operation after the user returns from the
        // system settings screen.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // OK opens the system page for this package where the write-settings
                        // permission is granted, and request code 50 brings the result back to
                        // onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelvario.chandranandini.serialindia"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void syncPlaylist(Playlist newPlaylist)
    {
        // Gives a freshly loaded or expanded playlist to the service, keeping the track the
        // service is on. Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkState();

                // When sameAs says the service's list differs from the activity's, the new list
                // takes over only if isSamePlaylist matches it. Otherwise the method returns
                // before setPlaylist and the service keeps its own list.
                if (!servicePlaylist.sameAs(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            // The playing item is searched for first as an item and then by URI,
                            // so a reloaded list with new item objects for the same URI still
                            // matches.
                            index = newPlaylist.indexOf(current);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // When no match is found (-1) or the index is out of range, the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service state is copied in the same-list case too, so saveListPosition can
                // later store the state of the list on screen.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist or the lists matched. startIndex is reset
            // as everywhere else a playlist is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // A single Toast is kept and its text replaced, so a quick series of mode changes
            // reuses one toast instead of creating one per message.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int color)
    {
        // -1 means no swatch color was supplied. The accent then comes from the toolbar theme's
        // primary color, or keeps its current value when no toolbar theme is set.
        if (color == -1)
        {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0)
            {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
            }
        }
        else
        {
            this.accentColor = color;
        }

        // The tint starts equal to the accent and is replaced by the theme's inactive shade of
        // that accent when a toolbar theme exists. Without a theme, shuffle and repeat look the
        // same as the active controls.
        this.tintColor = this.accentColor;

        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0)
        {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), this.accentColor);
        }

        // The accent goes to play, pause, previous, next, the title and both time texts. Only the
        // shuffle and repeat indicators get the tint.
        final ImageView playIcon = (ImageView)findViewById(R.id.play);

        if (playIcon != null)
        {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setTextColor(this.accentColor);
        }

        final TextView timeView = (TextView)findViewById(R.id.time_current);

        if (timeView != null)
        {
            timeView.setTextColor(this.accentColor);
        }

        final ImageView prevIcon = (ImageView)findViewById(R.id.prev);

        if (prevIcon != null)
        {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextIcon = (ImageView)findViewById(R.id.next);

        if (nextIcon != null)
        {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalView = (TextView)findViewById(R.id.time_total);

        if (totalView != null)
        {
            totalView.setTextColor(this.accentColor);
        }
    }

    private void setRingtoneFromTrack(int trackIndex, int ringtoneType)
    {
        // Checks are made in order: external storage mounted, playlist present, valid index, not a
        // live stream, and not a ringtone request on a device without telephony. Each failure
        // shows its own long toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    // A live stream cannot become a sound. The toast names the requested sound
                    // type through getSoundTypeName.
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The actual copy and registration are done by SetRingtoneService, which
                        // gets the item, the playlist folder and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        // The view is looked up lazily and kept, so a layout without a total-time view makes this
        // a no-op.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The index is moved even when playback cannot start below. The list highlight
            // therefore changes without a service.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // Playback is requested only when the adapter has an item at that index and the service
        // object is known. Otherwise only the playlist's current index was changed.
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The play action is delivered as a started-service command carrying the track index,
            // so it reaches the service whether or not this activity is bound.
            intent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar take the title from the service
            // again for the new track.
            trackTitleView = null;

            if (!serviceBound)
            {
                // If the service is not bound yet, the same play intent is used to bind. The
                // connection callback then refreshes the seek bar.
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int ringtoneType)
    {
        String name;

        // Callers pass only the three RingtoneManager types used in this class. Any other value
        // throws IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    private void setTrackTitleText(String text)
    {
        // The text is kept even when no view exists, because onSaveInstanceState stores it and the
        // Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare against it.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist()
    {
        // Asks the manager to rebuild the playlist from the track resource arrays. The result
        // comes back as PLAYLIST_EXPANDED, which replaces the playlist and stops the refresh
        // animation started here.
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio259674_PlaylistManager.class);

        // The description built here is registered as the manager's current playlist before the
        // EXPAND intent is sent, carrying the fixed playlist id, the stored shuffle and repeat
        // modes and this activity's class name.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio259674/playlist_740889_633959_259674";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio259674_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259674_track_files);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259674_track_titles);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259674_track_descriptions);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259674_track_types);
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259674_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void refreshList()
    {
        if (recyclerView != null)
        {
            // Setup a new adapter.
            if (recyclerView.getAdapter() == null)
            {
                // The first call creates the adapter with this activity as item-click and
                // context-menu listener. Later calls only swap the playlist into the existing
                // adapter.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio259674));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Reset the list position to the saved position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                // Scrolls to the first visible row saved by saveListPosition under listIndex, or
                // to 0 when nothing was saved.
                int lastFirstVisibleItem = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(lastFirstVisibleItem);
                }
            }

            if (playOnConnect && playlist != null && audioService != null)
            {
                // playOnConnect starts track 0 only when the service is stopped, or paused on a
                // different list. A service paused on this same list is left alone.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Start from the top if the service is idle, or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }

                // The flag is consumed even when no track was started.
                playOnConnect = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", MODE_PRIVATE);

        // With preferences present, the stored name always decides: the default "OFF" is used when
        // unset. valueOf never returns null and throws IllegalArgumentException for an unknown
        // name, so the playlist and service fallbacks run only if getSharedPreferences returned
        // null.
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.pelvario.chandranandini.serialindia.AudioActivity", MODE_PRIVATE);

        // Same rules as getRepeatMode, with the name under PLAYLIST_MODE and SEQUENTIAL as the
        // default.
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Remember track and list position for next time.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // The playlist's state and current index are stored with the scroll position
                    // under playerState and currentTrack.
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

    private boolean isPlayingThisPlaylist()
    {
        // True only when both the service and the playlist exist and isSamePlaylist matches them.
        // Button, seek bar and broadcast handling all depend on it.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) there is no separate write-settings grant, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            // The view is forced visible after stopping, so the time does not stay in its hidden
            // phase.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a reported phone type of
        // NONE hides the ringtone entry and blocks setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation()
    {
        // If the options menu is not built yet, the request is remembered in showRefreshProgress
        // and onCreateOptionsMenu starts the animation when it finds the refresh item.
        if (refreshMenuItem != null)
        {
            // Start now.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            showRefreshProgress = false;
        }
        else
        {
            // Need to start after action is ready.
            showRefreshProgress = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // The deferred flag is cleared even when no menu item exists, so a later menu build does
        // not restart the animation.
        showRefreshProgress = false;
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void updateSeekBar()
    {
        // Always looked up again, because onStop sets seekBar to null and the view may have been
        // replaced.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The bar is enabled only while the service plays this screen's playlist. For another
            // list or no service it is disabled, and the rest of the method is skipped.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The bar's range is the track duration from the service, and progress values
                    // are positions in the same units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the cached title view is
                    // empty, as after playTrack or onStop, so broadcast titles are not overwritten
                    // on every refresh.
                    if (trackTitleView == null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Check again in 1000 ms if still playing.
                    if (audioService.isPlaying())
                    {
                        // Starts the progressUpdater loop, which keeps rescheduling itself while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on every refresh. Dragging always updates the time
                // text, but the seek is sent only while the service still plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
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

    private void savePlaylist()
    {
        // The current playlist is registered with the manager before the SAVE intent, and the
        // manager writes it to the same JSON file that loadPlaylist reads.
        Intent intent = new Intent("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.action.SAVE",
                null,
                this,
                Audio259674_PlaylistManager.class);

        intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", "Audio259674_playlist.json");

        Audio259674_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void refreshIndicators()
    {
        // Both indicators are drawn from the stored modes via getShuffleMode and getRepeatMode.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored. Valid ones go to playTrack, which both selects and starts
        // the track.
        if (index >= 0)
        {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Nothing is added for an invalid index, so the menu stays empty. The menu group id tells
        // onContextItemSelected the action, and the item id carries the track index.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                // The info entry, group 6, is offered only when the item exists. A null item gets
                // the generic header and only the sound and share entries.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, which matches the check
            // setRingtoneFromTrack makes before starting the service.
            if (showRingtoneMenu && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio259674_activity_title);
    }

    /**
     * Gets this activity type for analytics purposes.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        String activityType = "Audio";
        return activityType;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent counts as reachable only when the shared helper reports the "material" theme
        // for this activity.
        return parentNavHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // See if we got the Write Settings permission.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // With write-settings now granted, the stored request re-enters
                // requestAndSetTrack, which may still ask for storage permission before setting
                // the sound.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestAndSetTrack(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // Invalidate.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play hands the activity's playlist to the service every time, so pressing Play
                // after browsing another list switches the service to this one.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Resumes at the playlist's current index, or at 0 when there is no playlist.
                    intent.putExtra("com.pelvario.chandranandini.serialindia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this list, previous and next are sent to it. Otherwise
                // only the local playlist's index moves and the list is redrawn, with no playback.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // The manual trigger is passed so the playlist can treat a user skip
                    // differently from an automatic advance.
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between the two modes from the stored value. The toast tells the
                // user the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                switch (getRepeatMode())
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids hold track indexes from onCreateItemContextMenu. -1 means the item is not one
        // of those track entries, so it goes straight to the superclass.
        int itemId = item.getItemId();
        boolean handled;

        if (itemId != -1)
        {
            // The group id picks the action. Groups 1 to 3 set sounds, 4 shares, 6 opens track
            // info, 11 to 13 and 19 manage cached files, 14 and 15 play, 16 pauses, 17 stops and
            // 18 restarts.
            switch (item.getGroupId())
            {
                case 1:
                    if (showRingtoneMenu)
                    {
                        // Write-settings permission is checked first. Without it the user is sent
                        // to the system screen, and onActivityResult resumes the same request
                        // afterwards.
                        if (canWriteSettings())
                        {
                            requestAndSetTrack(SET_RINGTONE_CODE, itemId);
                        }
                        else
                        {
                            requestWriteSettings(SET_RINGTONE_CODE, itemId);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestAndSetTrack(SET_NOTIFICATION_SOUND_CODE, itemId);
                        }
                        else
                        {
                            requestWriteSettings(SET_NOTIFICATION_SOUND_CODE, itemId);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestAndSetTrack(SET_ALARM_SOUND_CODE, itemId);
                        }
                        else
                        {
                            requestWriteSettings(SET_ALARM_SOUND_CODE, itemId);
                        }
                    }
                    break;

                case 4:
                    if (showShareMenu)
                    {
                        Intent shareIntent;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null)
                            {
                                // The share text is built from the selected item's own fields, not
                                // from what the service is playing.
                                String nowPlayingText = getNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0)
                                {
                                    // An item that yields no text (no title and no URI) is shared
                                    // as "listening to" the app name.
                                    nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, audioThemeResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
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
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            // Setting the pending item before showDialog matters: onPrepareDialog
                            // for WAIT_GETTING_INFO reads it to start the lookup.
                            audioItem.source.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(WAIT_GETTING_INFO);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        // Only cacheable items that are not live streams are downloaded. Live
                        // streams and non-cacheable items silently do nothing.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                // The third argument matches the AUTOPLAY extra of the intent
                                // fallback: true here and false in group 12.
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                // Without a bound cache service the request is sent as a DOWNLOAD
                                // command to AudioCacheService, with the URI and autoplay as
                                // extras.
                                Intent intent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service and has no intent fallback.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop are sent only for the track the service is currently on in
                    // this same list. Other rows do nothing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;

                        // For the current track, the player seeks to 0 and any cached progress is
                        // reset. For other tracks, only the cached progress is reset, which
                        // requires the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }

                        // The list is redrawn only when something was reset.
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
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            // Deletion goes to the bound cache service, or as a DELETE command
                            // intent when it is not bound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteAudio(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.pelvario.chandranandini.serialindia.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly and skip the handled
                    // flag below.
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

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState Saved state if the activity is being re-initialized, or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio259674_activity_title);

        // Inflate the music controls from their stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the ID set on its own root instead of
            // having one assigned.
            stub.setInflatedId(-1);

            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause references are cached here and reused by updatePlayPauseButtons. The
        // other controls are only wired to the shared onClick.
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

        ImageButton controlButton = (ImageButton)findViewById(R.id.prev);

        if (controlButton != null)
        {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)findViewById(R.id.next);

        if (controlButton != null)
        {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (controlButton != null)
        {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (controlButton != null)
        {
            controlButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows are fixed-size, and the linear layout manager is kept in a field for scroll save
        // and restore.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app-name resource as unread, so it is looked up once per instance.
        if (audioThemeResId == -1)
        {
            audioThemeResId = AppNames.getAppNameId(this);
        }

        boolean restoringTrackInfo;

        // Restore values if screen was rotated.
        if (savedInstanceState != null)
        {
            // Restores the track-info state kept across rotation. The keys must match those
            // written in onSaveInstanceState.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored when a lookup was pending or the info dialog was open.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        playOnConnect = false;

        // When the manager is idle, an expandable playlist is requested from it and a plain one is
        // built here from the resource arrays and shown at once.
        if (!Audio259674_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio259674_track_types, R.array.Audio259674_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A normal start accepts a saved copy up to 86400000 ms (24 hours) old. A restore
                // with track info passes 0 as the age limit instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio259674/playlist_740889_633959_259674";

                // Create playlist from the track resources.
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio259674_track_files,
                        R.array.Audio259674_track_titles,
                        R.array.Audio259674_track_descriptions,
                        R.array.Audio259674_track_types);

                // Apply saved shuffle and repeat modes.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            // While the manager is still busy, its broadcast will deliver the playlist. Only a
            // fresh create recomputes the flags, since a restore already read them from the
            // bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio259674_track_types, R.array.Audio259674_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way gets its refresh animation back, for example after
            // rotation.
            if (Audio259674_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Set fallback colors until the toolbar swatch is ready.
        applyToolbarColors(-1);
    }

    /**
     * Creates dialogs the first time they're needed.
     *
     * @param id The dialog ID.
     * @return The dialog with that ID, or super's dialog if not our ID.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case PLAYING_INFO:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        // OK and cancel both clear showingTrackInfo, so the dialog
                                        // is not reopened after rotation.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;

            case WAIT_GETTING_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                // The wait dialog has no progress value. Cancelling it cancels the running lookup
                // task and removes the dialog, so the next showDialog call creates it afresh.
                progress.setIndeterminate(true);

                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    // Cancel it if still running.
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(WAIT_GETTING_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown as a toolbar action with the
        // share icon. When disabled, it is removed.
        if (showShareAction)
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

        // The refresh item exists only for expandable playlists. Keeping its reference lets
        // startRefreshAnimation swap in the progress view, including a start requested before the
        // menu existed.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (showRefreshProgress)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running metadata task is cancelled, so it does not report to a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled;

        switch (item.getItemId())
        {
            // This entry always just shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat entries count as handled only when a playlist exists. Without one,
                // the mode is not changed and the superclass gets the item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                else
                {
                    isHandled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                else
                {
                    isHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                else
                {
                    isHandled = false;
                }
                break;

            case R.id.share:
            {
                String nowPlayingText = "";

                // With a track in the service, the text is the service's now-playing title (unless
                // it is the no_track placeholder) plus the URI when the item allows it. Otherwise
                // the playlist's current item is used.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.isUrlVisible())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing to describe, the share says "listening to" the app name.
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, audioThemeResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                isHandled = true;
                break;
            }

            // Shuffle entries change the mode but return false, so the superclass also sees the
            // selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop is sent whenever the service exists, even when it plays another list.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                isHandled = true;
                break;

            default:
                isHandled = false;
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is saved on every pause, so a later refreshList restores it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == PLAYING_INFO)
        {
            // The info view is filled only while the dialog is meant to be showing and its view
            // exists.
            if (this.showingTrackInfo && trackInfoView != null)
            {
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section shows its heading, line and text only if it has text.
                View view;
                View container = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                view = trackInfoView.findViewById(R.id.artist_text);
                TextView namedTextView = (TextView)view;

                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0)
                {
                    if (container != null)
                    {
                        container.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (namedTextView != null)
                    {
                        namedTextView.setText(trackInfoArtist);
                        namedTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (container != null)
                    {
                        container.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (namedTextView != null)
                    {
                        namedTextView.setVisibility(View.GONE);
                    }
                }

                container = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = trackInfoView.findViewById(R.id.album_text);
                namedTextView = (TextView)view;

                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0)
                {
                    if (container != null)
                    {
                        container.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (namedTextView != null)
                    {
                        namedTextView.setText(trackInfoAlbum);
                        namedTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (container != null)
                    {
                        container.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (namedTextView != null)
                    {
                        namedTextView.setVisibility(View.GONE);
                    }
                }

                container = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = trackInfoView.findViewById(R.id.year_text);
                namedTextView = (TextView)view;

                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0)
                {
                    if (container != null)
                    {
                        container.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (namedTextView != null)
                    {
                        namedTextView.setText(trackInfoYear);
                        namedTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (container != null)
                    {
                        container.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (namedTextView != null)
                    {
                        namedTextView.setVisibility(View.GONE);
                    }
                }

                container = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = trackInfoView.findViewById(R.id.shoutcast_text);
                namedTextView = (TextView)view;

                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0)
                {
                    if (container != null)
                    {
                        container.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (namedTextView != null)
                    {
                        namedTextView.setText(trackInfoShoutcast);
                        namedTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (container != null)
                    {
                        container.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (namedTextView != null)
                    {
                        namedTextView.setVisibility(View.GONE);
                    }
                }

                container = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = trackInfoView.findViewById(R.id.description_text);
                namedTextView = (TextView)view;

                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0)
                {
                    if (container != null)
                    {
                        container.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (namedTextView != null)
                    {
                        namedTextView.setText(trackInfoDescription);
                        namedTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position after orientation change.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the text is laid out.
                            // Scrolling at once would hit a view whose content height is not
                            // measured yet.
                            scrollView.post(
                                    new Runnable()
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
                    if (container != null)
                    {
                        container.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (namedTextView != null)
                    {
                        namedTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == WAIT_GETTING_INFO)
        {
            final AudioItem audioItem = this.pendingTrackInfoItem;

            // Preparing the wait dialog starts the lookup. Live streams query stream info, assets
            // read their file descriptor and other items go through the artwork task, and each
            // reports back to showTrackInfo.
            if (audioItem != null)
            {
                if (audioItem.source.isLive())
                {
                    // A stream recorded in lastBadHtml as having no info skips the network lookup
                    // and shows the dialog with empty stream info.
                    if (isNewBadHtml(audioItem.uri))
                    {
                        this.pendingTrackInfoItem = audioItem;

                        Audio259674ItemListener listener = new Audio259674ItemListener(this, audioItem);

                        StreamInfoTask metadataTask = new StreamInfoTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(audioItem.uri);
                    }
                    else
                    {
                        // Stream already known not to have info.
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                }
                else
                {
                    this.pendingTrackInfoItem = audioItem;

                    Audio259674MetadataCallback listener = new Audio259674MetadataCallback(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try
                        {
                            String assetFile = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set. For example,
                            // folder "audio" and file "a.mp3" open "audio/a.mp3", while an empty
                            // folder opens "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetFile : assetFile;
                            assetTask.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException ex)
                        {
                            // When the asset cannot be opened, the lookup state is cleared and a
                            // task is posted that shows the dialog without metadata.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio259674ShowTrackInfoTask(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        ArtworkTask artworkTask = new ArtworkTask(listener);
                        trackInfoTask = artworkTask;
                        artworkTask.execute(audioItem.uri);
                    }
                }
            }
            else if (handler != null)
            {
                // With no item to look up, an error task is posted instead of a lookup.
                handler.post(new Audio259674ErrorTask(this));
            }
        }
    }

    /**
     * Checks the current shuffle and repeat modes in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu shuffleMenu = item.getSubMenu();

            if (shuffleMenu != null)
            {
                // The checked shuffle and repeat entries follow the stored modes each time the
                // menu is prepared. An unknown repeat mode checks Off.
                MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu repeatMenu = item.getSubMenu();

            if (repeatMenu != null)
            {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(id);

                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case SET_NOTIFICATION_SOUND_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case SET_ALARM_SOUND_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Invalidate.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists, a restart refreshes the banner and reacts to the manager's
        // last status: EXPANDED re-runs the expansion, and SAVED reloads the saved file with the
        // 24-hour limit.
        if (playlistExpandable)
        {
            AdBanner.refresh();
            PlaylistStatus playlistStatus = Audio259674_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set each time an instance is retained across a configuration change, and
        // onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the activity state.
     *
     * @param outState The bundle to save the state in.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A lookup still in progress is saved as its item, so onCreate can restart it by reopening
        // the wait dialog.
        if (this.pendingTrackInfoItem != null)
        {
            // Save the item being looked up to resume it.
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The strings are stored even when null, and onCreate reads them back under the same keys.
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        Intent intent;
        IntentFilter filter;

        // The player type preference is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound once per start. The START intent is used for binding only and is
        // not sent as a command, and the result arrives in playerConnection.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            intent = new Intent("com.pelvario.chandranandini.serialindia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if absent. onStop unregisters them and sets
        // them to null, so each start registers a fresh set.
        if (audioServiceReceiver == null)
        {
            filter = new IntentFilter("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null)
        {
            filter = new IntentFilter("com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvario.chandranandini.serialindia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // These manager broadcasts for this playlist are the path by which loaded and expanded
            // playlists reach the activity.
            filter = new IntentFilter("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar, title and buttons up to date. With no service yet, the bar is
        // disabled until the connection callback runs.
        updateSeekBar();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist when leaving.
        if (playlistExpandable && !Audio259674_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheCheckTask != null)
        {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet. Both flags
        // are then reset, so onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The blinking stops; it starts again when the service connects on the next start.
        stopBlinking();

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again. Clearing
        // trackTitleView also lets updateSeekBar refill the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor)
    {
        // -1 means the swatch has no background color, so the music controls keep their current
        // background.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControlsView != null)
            {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's accent color replaces the fallback set in onCreate.
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The main layout contains the music-controls stub, the recycler and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.pelvario.chandranandini.serialindia.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.pelvario.chandranandini.serialindia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Results from the playlist manager.

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Give the service the new playlist only if it has none or the same one.
                boolean playlistPossiblyIndexed = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes are read before the swap, and they override whatever modes the
                // loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio259674_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    refreshIndicators();
                    // The loaded list is written back after the stored modes are applied.
                    savePlaylist();

                    if (playlistPossiblyIndexed)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service paused on this list restarts the blinking time, because the
                    // blinker is stopped in onStop.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Start expanding now.
                expandPlaylist();
            }
            else if ("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as the loaded case: the service receives the expanded list only if it
                // had none or the same one.
                boolean playlistPossiblyIndexed = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio259674_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    refreshIndicators();

                    if (playlistPossiblyIndexed)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if (!"com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR broadcasts reach this branch. PLAYLIST_SAVED needs no handling, and
                // the status name is parsed with valueOf.
                String statusName = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        // Only an expansion failure stops the refresh animation. Other error
                        // statuses are ignored.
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
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore the event if the service plays another playlist.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.pelvario.chandranandini.serialindia.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.STATE");
                intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    // A track being prepared shows its title and the pause button, stops any
                    // blinking and resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stop clears the title unless it already shows the no-track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }

                        break;

                    // Playing refreshes the seek bar, which also restarts the progress loop.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Pause shows Play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Notify visible items that the playing state changed.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelvario.chandranandini.serialindia.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position broadcasts move the bar and time directly, without asking the
                    // service.
                    int position = intent.getIntExtra("com.pelvario.chandranandini.serialindia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.pelvario.chandranandini.serialindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track placeholder. While the player is stopped, a real
                // title is shown as empty if the current title is not the placeholder. For
                // example, after a stop cleared the title, a later title broadcast keeps it blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitleText(nowPlayingText);
            }
            else if (!"com.pelvario.chandranandini.serialindia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelvario.chandranandini.serialindia.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Runs in the background over the playlist and brings the cache service's per-item records in
     * line with the files on disk and the player's state. It returns whether any record changed,
     * and onPostExecute redraws the list only then.
     */
    final class CacheCheckTask extends AsyncTask
    {
        /**
         * Every read and write goes through this owner reference to the activity's playlist and
         * services.
         */
        Audio259674 owner;

        @Override
        protected final Object doInBackground(Object[] parameters)
        {
            boolean changed;

            if (owner.playlist != null && owner.audioCacheService != null)
            {
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), so an item
                    // counts as current only when isSameAs matches that empty item.
                    AudioItem current = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    changed = false;

                    // The loop checks cancellation before each item, so cancelling in onStop stops
                    // it between items.
                    for (int i = 0; i < size && !this.isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            String identifier = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (owner.audioCacheService.isKnown(identifier))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(identifier);

                                // A record marked cached is cleared when caching is disabled or
                                // its file no longer exists.
                                if (cacheItem.cached && !(keepCached && owner.isCached(identifier)))
                                {
                                    owner.audioCacheService.setDownloaded(identifier, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued item is downloaded when auto-download is on and it is
                                // cacheable and not live. Otherwise a record still marked playing
                                // or streaming is set to STOPPED unless it is this list's current
                                // track.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                    {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    owner.audioCacheService.setState(identifier, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED when paused. A
                            // stopped player leaves it unchanged.
                            if (samePlaylist && isCurrent)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setState(identifier, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setState(identifier, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setState(identifier, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the cached flags are checked, since no item can be
                    // current.
                    int size = owner.playlist.size();
                    changed = false;

                    for (int i = 0; i < size && !this.isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            String identifier = item.uri;

                            if (owner.audioCacheService.isKnown(identifier)
                                    && owner.audioCacheService.getItem(identifier).cached
                                    && !(keepCached && owner.isCached(identifier)))
                            {
                                owner.audioCacheService.setDownloaded(identifier, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }

            // The flag is boxed for the untyped AsyncTask result and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // A cancelled pass or one that changed nothing leaves the list as it is.
            if (!this.isCancelled() && changed && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
