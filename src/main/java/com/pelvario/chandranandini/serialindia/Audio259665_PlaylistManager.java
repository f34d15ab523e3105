/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from the intent action and reporting each result through broadcasts. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences under
 * "STATUS", so the static isExpanding-style queries can read progress from any context without a
 * service instance. A playlist that loads or expands successfully becomes the static current
 * playlist, which later EXPAND and SAVE jobs work on. CANCEL is acted on in onStartCommand on the
 * main thread: it sets a flag and stops the active file loader or expander, so a job already
 * running on the worker thread can see the cancellation.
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

/****
 This code defines a PlaylistManager class that manages loading and expanding playlists. 
 It extends the IntentService class to handle intents asynchronously in the background. 
 The class provides methods for loading, expanding, and saving playlists, as well as handling various actions and error scenarios. 
 It also maintains the current playlist and its status.
 *****/

public class Audio259665_PlaylistManager extends IntentService
{
    /**
     * Last status passed to setStatus; volatile because the worker thread writes it and onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a CANCEL intent in onStartCommand; once true it stays true for this
     * service instance, and LOAD and EXPAND results check it.
     */
    private volatile boolean cancelled;
    /**
     * The loader or saver of the current job, kept in a field so CANCEL and onDestroy can stop it
     * from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The expander of the current EXPAND job, kept so CANCEL and onDestroy can call cancel on it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives the service instance; EXPAND and SAVE read it, and successful LOAD
     * and EXPAND jobs replace it.
     */
    private static Playlist currentPlaylist;

    /**
     *  Returns the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return Audio259665_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns the stored status
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when nothing has been stored yet; a stored string that is not a
        // constant name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences
        (
            "com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager",
            Context.MODE_PRIVATE
        );
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     *  Returns true if the status indicates the playlist is expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Reads the persisted value rather than the instance field, so callers need no running
        // service.
        return Audio259665_PlaylistManager.getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     *  Returns true if the status indicates the playlist is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Audio259665_PlaylistManager.getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     *  Returns true if the status indicates the playlist is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Audio259665_PlaylistManager.getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     *  Constructor
     */
    public Audio259665_PlaylistManager()
    {
        super("Audio259665_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A playlist file that is being saved is left to finish
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null)
            {
                // Setting the state to STOP is how a running load is asked to end; loadFile then
                // sees isStopped and returns null without setting a result status.
                if (playlistFile.isStarted() || playlistFile.isRunning())
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.STOP;
            }
        }

        if (playlistExpander != null)
        {
            // The expander is cancelled whatever the status is, unlike the file, which is spared
            // while saving.
            if (playlistExpander.isStarted() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     *  Loads a playlist from a file
     */
    private Playlist loadFile(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        // Stored in the field before loading so a CANCEL arriving mid-load can reach it.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // The time is taken before loading, so age is measured from the start of the
                // request; a modification time later than this gives a negative age.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);
                // A cancelled or stopped load sets no status here and returns null, leaving
                // LOADING for the caller to replace with CANCELLED_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.isStopped())
                {
                    // With maxAgeMilliSecs 86400000 and a file modified 90000000 ms ago, the age
                    // exceeds the limit, so status becomes STALE and null is returned; a maximum
                    // of 0 or less turns the check off, and a negative age always counts as stale.
                    long fileAge = (now - playlistFile.lastModified);

                    // Treat the file as stale if older than the specified maximum
                    if (maxAgeMilliSecs > 0 && (fileAge < 0L || fileAge > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fileNotFoundException)
            {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null whenever the file was stale, missing, unreadable, cancelled or stopped; the status
        // field tells these apart.
        return playlist;
    }

    /**
     *  Sets the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     *  Saves a playlist to a file and broadcasts the saved filename
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist, or a null or empty name, skips writing and reports ERROR_SAVING with an
        // error broadcast instead of PLAYLIST_SAVED.
        if
        (
            playlist != null &&
            fileName != null &&
            !"".equals(fileName)
        )
        {
            // SAVING is set before writing so that onDestroy leaves this file to finish.
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    // PLAYLIST_SAVED is sent only when save returned without throwing, carrying
                    // the filename that was written.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException ioException)
                {
                    ioException.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     *  Sets the status and saves it in the preferences
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first because broadcastError reads status.name() for its STATUS
        // extra.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences
        (
            "com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager",
            Context.MODE_PRIVATE
        );
        if (prefs != null)
        {
            SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
            if (sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is already stored before any
                // broadcast that follows it, and receivers calling getStoredStatus see it.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     *  Broadcasts an error
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whichever status the caller set just before, for example CANCELLED_LOADING or
        // ERROR_SAVING.
        broadcastIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcastIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            broadcastIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        // A null intent carries no action and is ignored.
        if (workIntent != null)
        {
            String action = workIntent.getAction();

            // Load the playlist file
            if ("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, that is 24 hours, when the sender gives no maximum age.
                long maxAgeMilliSeconds = workIntent.getLongExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadFile(filename, maxAgeMilliSeconds);

                    // Cancellation is tested first, so a cancelled request reports
                    // CANCELLED_LOADING even when loadFile returned a playlist.
                    if
                    (
                        cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())
                    )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before sending, so receivers that
                            // call getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Reached when nothing was loaded without cancellation; STATUS then holds
                        // the reason loadFile set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            // Expand the playlist
            else if ("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static playlist, so a LOAD or setCurrentPlaylist must
                // have supplied one first.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;

                    // Each array comes from a resource id extra; a missing extra gives 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int filesResId = workIntent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = workIntent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = workIntent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = workIntent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = workIntent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag set and a filename other than ""; a
                    // null filename passes this test and is then refused by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename) && workIntent.getBooleanExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Finish immediately
                    boolean cancelledBeforeExpanding = cancelled;
                    // A cancel that arrived before this job started means nothing is expanded and
                    // the cancellation is reported straight away.
                    if (cancelledBeforeExpanding)
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        Resources res = this.getResources();
                        if (res != null)
                        {
                            // Stored in the field before expanding so a CANCEL can reach it while
                            // expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // retain the existing metadata
                                playlistExpander.mode = playlist.mode;
                                playlistExpander.order = playlist.order;
                                playlistExpander.category = playlist.category;
                                playlistExpander.selection = playlist.selection;

                                // expand the playlist from the resource arrays
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }

                    // A cancel during expansion wins even if a playlist was built; the
                    // cancelledBeforeExpanding test keeps the early-cancel case from being
                    // reported twice.
                    if (!cancelledBeforeExpanding && playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED is stored before the broadcast so receivers querying the stored
                        // status see it.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving runs inside the same job after the broadcast, so status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter)
                            savePlaylist(playlist, filename);
                    }
                    else if (!cancelledBeforeExpanding)
                    {
                        // A null playlist without any cancellation, for example after getResources
                        // returned null, reports ERROR_EXPANDING with the old playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is no id to report, so the error broadcast
                    // has neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // Save the playlist to the specified file
            else if ("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, workIntent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // This method runs on the main thread before the intent is queued, so a cancel takes
            // effect on the job already running instead of waiting its turn.
            String cancelAction = "com.pelvario.chandranandini.serialindia.Audio259665.PlaylistManager.action.CANCEL";
            String action = intent.getAction();
            if (cancelAction.equals(action))
            {
                cancelled = true;

                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.STOP;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Stopping the service also leads to onDestroy, which stops the loader and
                // expander again.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent later receives it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
