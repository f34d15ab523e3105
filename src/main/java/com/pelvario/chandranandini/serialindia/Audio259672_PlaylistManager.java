/*
 * Runs playlist work queued as intents on the IntentService worker thread: loading a playlist from
 * a file, expanding the current playlist from string-array resources, and saving it. Each step
 * records its progress as a PlaylistStatus, both in a field and in private shared preferences, so
 * static helpers such as readStatus can query it from any ContextWrapper. Results go out as
 * broadcasts in the default category, carrying the filename, playlist id or status name. The
 * loaded or expanded playlist is held in a static field that later expand and save requests read.
 * Cancel requests are acted on in onStartCommand on the main thread by setting volatile flags that
 * the worker checks.
 */
package com.pelvario.chandranandini.serialindia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports progress through broadcasts.
 */
public class Audio259672_PlaylistManager extends IntentService {

    /**
     * Preference file holding the last status under PREF_STATUS, written by setStatus and read by
     * the static queries below.
     */
    private static final String PREFS_NAME = "com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Intent Actions
    private static final String ACTION_LOAD = "com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.pelvario.chandranandini.serialindia.Audio259672.PlaylistManager.broadcast.ERROR";

    // Parameters
    private static final String EXTRA_FILENAME = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS";

    /**
     * The loader and expander of the request in progress; volatile because onStartCommand and
     * onDestroy reach them from the main thread while onHandleIntent uses them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never reset by this class, so a later expand request handled by
     * the same instance also reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Last status set by this instance; broadcastError reports its name, while the persisted copy
     * in preferences outlives the instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is kept across service instances; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio259672_PlaylistManager() {
        super("Audio259672_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio259672_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns the playlist only if the load was neither cancelled nor stopped and the file is
     * fresh enough, otherwise null with status STALE, NOT_FOUND or ERROR_LOADING; after a cancel
     * or stop the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // Kept in the field so onStartCommand and onDestroy can stop this load.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Read before loading, so the age is measured against the time the request began
                // rather than after the read.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isStopped()) {
                    long age = now - playlistFile.lastModified;
                    // A maxAge of zero or less turns the check off; a negative age, from a
                    // modification time in the future, counts as stale. With the default
                    // 86,400,000 ms, a file modified 90,000,000 ms ago is STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                    else {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
                result = null;
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                result = null;
            }
        }

        return result;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field; onDestroy leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                }
                catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The static queries read the persisted status, so callers need only a context and no
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(value);
        }

        return result;
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus made after this returns
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name tells receivers which step failed; filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; only a load that has started or is running is told
        // to stop.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isStarted() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.STOP;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE requests are
        // handled in the order they were queued.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so readStatus reports LOADING for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day: 24*60*60*1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAge);

                    // A cancel seen through the flag, the loader or an expander left from an
                    // earlier request turns the result into CANCELLED_LOADING, even when a
                    // playlist was read.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                setCurrentPlaylist(playlist);
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(playlistLoadedIntent);
                            }
                        }
                        else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                            // receivers can tell why nothing was loaded.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // Loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Absent ids default to 0, for which getStringArray throws
                    // Resources.NotFoundException, so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string blocks saving here; a null filename with the flag set
                    // still reaches savePlaylist, which ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    String[] fileNames;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    Resources resources;

                    // Check that was not cancelled
                    if (cancelled) {
                        // The id is taken from the current playlist, since expansion never
                        // started.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null && (resources = getResources()) != null
                            && (expander = new Playlist.PlaylistExpander(
                            playlist.id, playlist.name)) != null) {

                        // The four arrays are handed to the expander together; their lengths are
                        // not compared here.
                        fileNames = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander currentExpander = expander;
                        // The expanded playlist takes over the current playlist's mode, order,
                        // category and selection.
                        currentExpander.mode = playlist.mode;
                        currentExpander.order = playlist.order;
                        currentExpander.category = playlist.category;
                        currentExpander.selection = playlist.selection;
                        // expand and build run on this thread until done; a cancel arriving
                        // meanwhile is seen through expander.isCancelled below.
                        expandedPlaylist = currentExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                    }

                    // Check if playlist expansion was cancelled
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancel was seen before expanding
                    }
                    else if (expander != null && expander.isCancelled()) {
                        // The expander was cancelled during expansion, so its result, if any, is
                        // dropped and the current playlist is kept.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // When finished, notify
                    else if (expandedPlaylist != null) {
                        // Set before the broadcast and before any save, so the status moves
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so a following SAVE request or
                            // receiver reads the expanded playlist.
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when resources or the expansion yielded null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist exists, so there is nothing to expand and no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; setting it here covers the case where it rejects
                // its inputs at once.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here on the main thread because onHandleIntent would only reach this intent
            // after the current request finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.STOP;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // IntentService stops its worker looper on destroy, so queued requests not yet
                // started are dropped; onDestroy repeats the stop and cancel.
                stopSelf();
            }
        }

        // The super call still queues every intent, CANCEL included, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
