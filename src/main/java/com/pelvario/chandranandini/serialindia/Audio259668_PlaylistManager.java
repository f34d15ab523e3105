/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest resulting playlist in a static field that callers read through
 * getLoadedPlaylist. Each step writes a PlaylistStatus to a volatile field and to private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers
 * without holding the service. Each outcome is also sent as a broadcast carrying the filename, the
 * playlist id or the status name. Expand and save work on whatever playlist the static field
 * holds, set by a load, an earlier expand or setLoadedPlaylist. Cancel requests are acted on in
 * onStartCommand on the main thread, so they can stop the loader or expander while the worker is
 * still busy.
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

public class Audio259668_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives this service instance while the process lives and is shared with every
   * caller in the process.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because it is replaced on the worker thread and read in onStartCommand and onDestroy
   * on the main thread; it holds whichever loader or saver ran last.
   */
  private volatile Playlist.PlaylistFile fileLoader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read this
   * field for their STATUS extra.
   */
  private volatile PlaylistStatus status;
  /**
   * Set only by a CANCEL request and never cleared, so any LOAD or EXPAND this same instance
   * handles afterwards is also reported as cancelled.
   */
  private volatile boolean cancelled;

  public Audio259668_PlaylistManager() {
    super(Audio259668_PlaylistManager.class.getSimpleName());
    status = PlaylistStatus.UNKNOWN;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Returns UNKNOWN when the preferences lack a STATUS key; the stored string goes to valueOf,
   * which throws if it is not the name of a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences settings = context.getSharedPreferences("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS")) {
      result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  static void setLoadedPlaylist(final Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * Returns null unless the file loads and is fresh enough; STALE, NOT_FOUND or ERROR_LOADING is
   * recorded on failure, while a cancelled or stopped load changes no status here and leaves the
   * caller to detect it. Example: with maxAge 86400000 and a file modified two hours earlier, age
   * is 7200000, which is within the limit, so the playlist is returned as FRESH.
   */
  private Playlist loadPlaylistFile(final String pathToPlaylistFile, final long maxAgeInMilliseconds) {
    Playlist result = null;
    fileLoader = new Playlist.PlaylistFile();
    if (fileLoader != null) {
      try {
        // Taken before the load, so the time spent reading does not count towards the file's age.
        final long now = System.currentTimeMillis();
        fileLoader.load(this, pathToPlaylistFile);
        if (!fileLoader.isCancelled() && !fileLoader.isStopped()) {
          long age = now - fileLoader.lastModified;
          // A maxAge of zero or less turns the age check off; a negative age, meaning a
          // modification time after now, counts as STALE.
          if (maxAgeInMilliseconds <= 0L || age >= 0L && age <= maxAgeInMilliseconds) {
            result = fileLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * An invalid request reports ERROR_SAVING together with the filename when one was given; on
   * success PLAYLIST_SAVED carries the filename.
   */
  private void savePlaylist(final Playlist playlist, final String pathToPlaylistFile) {
    if (playlist == null || pathToPlaylistFile == null || "".equals(pathToPlaylistFile)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(pathToPlaylistFile, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the shared field so that onStartCommand can stop it, whereas onDestroy leaves it
      // running while the status is SAVING.
      fileLoader = new Playlist.PlaylistFile(playlist);
      if (fileLoader != null) {
        try {
          fileLoader.save(this, pathToPlaylistFile);
          setStatus(PlaylistStatus.SAVED);
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", pathToPlaylistFile);
          sendBroadcast(broadcastIntent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(pathToPlaylistFile, null);
        }
      }
    }
  }

  /**
   * The field is set first so that a broadcastError that follows reads the new status; commit
   * writes synchronously, so a readStatus on any thread sees it once this returns.
   */
  private void setStatus(final PlaylistStatus statusCode) {
    status = statusCode;
    final SharedPreferences settings = getSharedPreferences("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", statusCode.name());
        editor.commit();
      }
    }
  }

  /**
   * Callers must call setStatus before this, because the STATUS extra is taken from the field;
   * null filename or id extras are left out.
   */
  private void broadcastError(final String pathToPlaylistFile, final String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS", status.name());
    if (pathToPlaylistFile != null) {
      broadcastIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", pathToPlaylistFile);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  /**
   * These helpers read the persisted value, which nothing here clears, so they report the last
   * status written even after the service has stopped.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus currentStatus = readStatus(context);
    return currentStatus == PlaylistStatus.LOADING
            || currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus currentStatus = readStatus(context);
    return currentStatus == PlaylistStatus.SAVING
            || currentStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A loader that is busy saving is left to finish; otherwise it is told to stop.
    if (status != PlaylistStatus.SAVING
            && fileLoader != null && (fileLoader.isStarted() || fileLoader.isRunning())) {
      fileLoader.state = Playlist.PlaylistFile.LoaderState.STOP;
    }
    if (expander != null && (expander.isStarted() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String pathToPlaylistFile = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME");
        // The default of 86400000 ms is 24 hours.
        final long maxAgeInMilliseconds = intent.getLongExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (pathToPlaylistFile == null || "".equals(pathToPlaylistFile)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(pathToPlaylistFile, null);
        } else {
          final Playlist playlist = loadPlaylistFile(pathToPlaylistFile, maxAgeInMilliseconds);
          // The expander check sees an expander left from an earlier EXPAND on this instance as
          // well, so its cancellation also marks this load cancelled.
          if (cancelled
                  || ((fileLoader != null && fileLoader.isCancelled())
                  || (expander != null && expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(pathToPlaylistFile, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before sending so that receivers of PLAYLIST_LOADED can fetch it with
                // getLoadedPlaylist.
                Audio259668_PlaylistManager.setLoadedPlaylist(playlist);
                broadcastIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", pathToPlaylistFile);
                sendBroadcast(broadcastIntent);
              }
            } else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is what loadPlaylistFile recorded: STALE, NOT_FOUND,
              // ERROR_LOADING, or still LOADING if the loader stopped without being cancelled.
              broadcastIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", pathToPlaylistFile);
              sendBroadcast(broadcastIntent);
            }
          }
        }
      } else if ("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Taken once so that a setLoadedPlaylist from another thread cannot change the source
        // playlist partway through.
        final Playlist playlist = loadedPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          // All four array ids must be supplied; a missing extra yields 0, which is not a valid
          // resource id, so getStringArray throws Resources.NotFoundException.
          final int filesResId = intent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String re = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME");
          // Only an empty filename blocks saving here; a null one passes this test and
          // savePlaylist then reports ERROR_SAVING.
          final boolean saveResultingPlaylist
                  = !"".equals(re)
                  && intent.getBooleanExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expandedPlaylist = null;
          // A cancel seen before expanding skips the expansion. Both it and the expander's own
          // cancel state are reported afterwards.
          if (!cancelled && playlist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // The expanded playlist keeps the source's id, name, mode, order, category and
              // selection and takes its tracks from the four resource arrays.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                String[] filePaths = resources.getStringArray(filesResId);
                String[] trackTitles = resources.getStringArray(titlesResId);
                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.mode = playlist.mode;
                expander.order = playlist.order;
                expander.category = playlist.category;
                expander.selection = playlist.selection;
                expandedPlaylist = expander.expand(filePaths, trackTitles, trackDescriptions, trackTypes).build();
              }
            }
          }
          // Cancellation outranks a result, so an expansion that finished before the cancel
          // arrived is discarded and never stored.
          if (cancelled || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              Audio259668_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
              broadcastIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(broadcastIntent);
            }
            // The save runs after EXPANDED is broadcast, so the status then moves on to SAVING and
            // ends as SAVED or ERROR_SAVING.
            if (saveResultingPlaylist) {
              savePlaylist(expandedPlaylist, re);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // Reached when no playlist is loaded, so the error broadcast carries neither filename
          // nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String pathToPlaylistFile = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME");
        // With no loaded playlist or no filename, savePlaylist turns this SAVING status into
        // ERROR_SAVING.
        savePlaylist(loadedPlaylist, pathToPlaylistFile);
      } else if ("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the worker
   * is still busy; super still queues the intent, and onHandleIntent then ignores it. stopSelf
   * leads to onDestroy, which stops the loader or cancels the expander again if either is still
   * active.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.pelvario.chandranandini.serialindia.Audio259668.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (fileLoader != null) {
          fileLoader.state = Playlist.PlaylistFile.LoaderState.STOP;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
