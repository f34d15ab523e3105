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
 * Manages a Playlist file on a NON-UI thread.
 */
public class Audio259670_PlaylistManager extends IntentService {

  /** The action to cancel the current or pending loading or expanding. */
  private static final String ACTION_CANCEL
      = "com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.action.CANCEL";
  /** The action to expand a list of tracks into a full Playlist. */
  private static final String ACTION_EXPAND
      = "com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.action.EXPAND";
  /** The action to load a Playlist. */
  private static final String ACTION_LOAD
      = "com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.action.LOAD";
  /** The action to save the current Playlist to the Playlist file. */
  private static final String ACTION_SAVE
      = "com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.action.SAVE";
  /** The action broadcast to signal that the Playlist has been expanded. */
  private static final String BROADCAST_PLAYLIST_EXPANDED
      = "com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /** The action broadcast to signal that the Playlist has been loaded. */
  private static final String BROADCAST_PLAYLIST_LOADED
      = "com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /** The broadcast to signal that the Playlist has not been loaded. */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED
      = "com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /** The broadcast to signal that the Playlist has been saved. */
  private static final String BROADCAST_PLAYLIST_SAVED
      = "com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /** The broadcast that an error has occurred. */
  private static final String BROADCAST_ERROR
      = "com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager.broadcast.ERROR";
  /** The preference key for the current status. */
  private static final String PREFKEY_STATUS = "STATUS";
  /** The intent extra of the Playlist filename. */
  private static final String PARAM_FILENAME
      = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME";
  /** The intent extra of the resource ID for the source of files. */
  private static final String PARAM_FILES_RES_ID
      = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID";
  /** The intent extra of the resource ID for the source of track titles. */
  private static final String PARAM_TITLES_RES_ID
      = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID";
  /** The intent extra of the resource ID for the source of descriptions. */
  private static final String PARAM_DESCRIPTIONS_RES_ID
      = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /** The intent extra of the resource ID for the source of track types. */
  private static final String PARAM_TRACK_TYPES_RES_ID
      = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /** The intent extra containing the status. */
  private static final String PARAM_STATUS
      = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS";
  /** The intent extra of the maximum age in milliseconds when loading a Playlist. */
  private static final String PARAM_MAX_AGE_MILLISECS
      = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /** The intent extra of the Playlist ID. */
  private static final String PARAM_PLAYLIST_ID
      = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.PLAYLIST_ID";
  /** The intent extra of whether to save the Playlist after expanding. */
  private static final String PARAM_SAVE_AFTER_EXPANDING
      = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /** The current status. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /** The loaded or new Playlist that may be updated. */
  static private Playlist currentPlaylist = null;
  /** The Playlist loader and saver. */
  private volatile Playlist.PlaylistFile playlistFile = null;
  /** The Playlist expander. */
  private volatile Playlist.PlaylistExpander expander = null;
  /** Whether the current action has been cancelled. */
  private volatile boolean cancelled = false;

  /**
   * Default constructor.
   */
  public Audio259670_PlaylistManager() {
    // The name passed here names the IntentService worker thread. onHandleIntent() handles intents
    // on it one at a time, in the order they arrive.
    super("Audio259670_PlaylistManager");
  }

  /**
   * Loads a Playlist from a text file.
   * @param filename The filename.
   * @param maxAgeMillis The maximum number of milliseconds the file can exist.
   * @return The Playlist loaded or null if the Playlist could not be loaded.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    // The loader is kept in a field so that a cancel intent or onDestroy() can set it to STOP
    // while load() runs.
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile == null) {
      return null;
    }
    Playlist playlist = null;
    try {
      // The clock is read before loading, so the time spent loading is not counted in the file's
      // age.
      final long now = System.currentTimeMillis();
      playlistFile.load(this, filename);
      // Immediately return if the load was cancelled or has finished.
      if (playlistFile.isCancelled() || playlistFile.isStopped()) {
        return null;
      }
      // If the Playlist file exists but is too old...
      final long ageMillis = now - playlistFile.lastModified;
      if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      // Read the Playlist file.
      playlist = playlistFile.getPlaylist(this);
      // The Playlist file was read and is fresh.
      setStatus(PlaylistStatus.FRESH);
    } catch (FileNotFoundException e) {
      // A missing file gives NOT_FOUND and any other read failure gives ERROR_LOADING. In both
      // cases null is returned.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Gets the current status.
   * @param context The Context to use for getting SharedPreferences.
   * @return The current status.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    // The status is kept in SharedPreferences.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // This preferences name must match the one in setStatus(). Static callers can then read the
    // status through any ContextWrapper.
    final SharedPreferences sharedPref = context.getSharedPreferences(
        "com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager", Context.MODE_PRIVATE);
    // If no status has been stored yet, UNKNOWN is returned.
    if ((sharedPref != null) && sharedPref.contains(PREFKEY_STATUS)) {
      final String statusText = sharedPref.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusText);
    }
    return status;
  }

  /**
   * Gets the current Playlist.
   * @return The current Playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Determines if the Playlist is currently being expanded.
   * @param context The Context to use for getting SharedPreferences.
   * @return True if the Playlist is currently being expanded.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Determines if the Playlist is currently being loaded or expanded.
   * @param context The Context to use for getting SharedPreferences.
   * @return True if the Playlist is currently being loaded or expanded.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    // The stored status is read once, so both comparisons test the same value.
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Determines if the Playlist is currently being saved or expanded.
   * @param context The Context to use for getting SharedPreferences.
   * @return True if the Playlist is currently being saved or expanded.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Sets the current Playlist.
   * @param playlist The current Playlist.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    // This replaces the Playlist that ACTION_EXPAND and ACTION_SAVE work on.
    currentPlaylist = playlist;
  }

  /**
   * Saves the Playlist to a text file.
   *
   * @param playlist The Playlist to save.
   * @param filename The filename.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    final Intent intent;
    // A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast.
    // The filename in that broadcast may be null.
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The saver is kept in a field so onDestroy() can see it. onDestroy() leaves it running while
    // the status is SAVING.
    playlistFile = new Playlist.PlaylistFile(playlist);
    if (playlistFile == null) {
      return;
    }
    try {
      playlistFile.save(this, filename);
      // SAVED is stored before the broadcast, so a receiver that calls getStatus() already sees
      // it.
      setStatus(PlaylistStatus.SAVED);
      // Send an intent that the Playlist has been saved.
      intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(PARAM_FILENAME, filename);
      sendBroadcast(intent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Sets the current status.
   * @param status The current status.
   */
  private void setStatus(final PlaylistStatus status) {
    // The field is set first because broadcastError() reads it into PARAM_STATUS. commit() writes
    // before returning, so broadcasts sent afterwards follow the stored status.
    this.status = status;
    final SharedPreferences sharedPref = getSharedPreferences(
        "com.pelvario.chandranandini.serialindia.Audio259670.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPref != null) {
      final SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();
      if (sharedPrefEdit != null) {
        sharedPrefEdit.putString(PREFKEY_STATUS, status.name());
        sharedPrefEdit.commit();
      }
    }
  }

  /**
   * Sends an error broadcast intent.
   * @param filename The optional filename where the action encountered an error.
   * @param playlistId The optional Playlist ID associated with the action.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(PARAM_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(PARAM_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A load or save is told to stop only when the status is not SAVING. The expander is cancelled
    // whenever it is running or done.
    if (status != PlaylistStatus.SAVING) {
      // Do not cancel a save operation.
      // If the PlaylistFile is saving or loading then stop that operation.
      if ((playlistFile != null) && (playlistFile.isStarted() || playlistFile.isRunning())) {
        playlistFile.state = Playlist.PlaylistFile.LoaderState.STOP;
      }
    }
    // If the PlaylistExpander is currently running or done...
    if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // The onHandleIntent() method is run on a different thread than the main UI thread.
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    // LOADING is stored first, so isLoadingOrExpanding() is true until a final status replaces it.
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(PARAM_FILENAME);
      // Default maximum age is one day.
      final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);
      // If the filename is not set to a valid value...
      if ((filename == null) || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      // Cancellation is checked after the load returns. A cancelled load then reports
      // CANCELLED_LOADING, replacing any status set during loading.
      final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // If cancelled while loading the file...
      if (cancelled
          || ((playlistFile != null) && playlistFile.isCancelled())
          || ((expander != null) && expander.isCancelled())
          ) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else if (playlist == null) {
        // Send an intent that the Playlist has not been loaded.
        final Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the status loadPlaylist() left behind: STALE, NOT_FOUND or ERROR_LOADING.
        // It stays LOADING if the loader finished early.
        notLoadedIntent.putExtra(PARAM_STATUS, status.name());
        notLoadedIntent.putExtra(PARAM_FILENAME, filename);
        sendBroadcast(notLoadedIntent);
      } else {
        // Do not change the state since the Playlist was loaded successfully.
        if (playlist != null) {
          // Send an intent that the Playlist has been loaded.
          final Intent loadedIntent = new Intent();
          loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status stays FRESH as set by loadPlaylist(). currentPlaylist is replaced before
          // the broadcast so receivers can fetch it with getCurrentPlaylist().
          currentPlaylist = playlist;
          loadedIntent.putExtra(PARAM_FILENAME, filename);
          sendBroadcast(loadedIntent);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      final Playlist playlist;
      // The static field is read once, so a setCurrentPlaylist() call during expansion does not
      // affect this run.
      final Playlist srcPlaylist = currentPlaylist;
      if (srcPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String playlistId = srcPlaylist.id;
      final Resources res = getResources();
      final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(PARAM_FILENAME);
      // Saving needs the extra set to true and a filename that is not empty. A null filename
      // passes this test, and savePlaylist() then ends with ERROR_SAVING.
      final boolean saveAfterExpanding = !"".equals(filename)
          && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
      // A cancel received before expansion starts reports CANCELLED_EXPANDING without reading any
      // resources.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, srcPlaylist.id);
        return;
      } else if ((srcPlaylist == null) || (res == null)) {
        playlist = null;
      } else {
        // The expander is kept in a field so a cancel intent or onDestroy() can call cancel()
        // while expand() runs.
        expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
        if (expander != null) {
          final String[] files = res.getStringArray(filesResId);
          final String[] titles = res.getStringArray(titlesResId);
          final String[] descriptions = res.getStringArray(descriptionsResId);
          final String[] trackTypes = res.getStringArray(trackTypesResId);
          // The expanded Playlist keeps the source's id, source, times, parent and extra data.
          // Only the track arrays come from resources.
          expander.mode = srcPlaylist.mode;
          expander.order = srcPlaylist.order;
          expander.category = srcPlaylist.category;
          expander.selection = srcPlaylist.selection;
          playlist = expander.expand(files, titles, descriptions, trackTypes).build();
        } else {
          playlist = null;
        }
      }
      // If cancelled while expanding...
      if ((expander != null) && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      } else {
        setStatus(PlaylistStatus.EXPANDED);
        // Send an intent to tell the app that the current playlist has been expanded.
        if (playlist != null) {
          final Intent expandedIntent = new Intent();
          expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced before the broadcast, so receivers see the expanded
          // Playlist.
          currentPlaylist = playlist;
          expandedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
          sendBroadcast(expandedIntent);
        }
        // Save the Playlist if requested.
        if (saveAfterExpanding) {
          // The save runs on the same worker thread after EXPANDED is broadcast. The status then
          // moves through SAVING to SAVED or ERROR_SAVING.
          savePlaylist(playlist, filename);
        }
      }
    } else if (ACTION_SAVE.equals(action)) {
      // savePlaylist() stores SAVING again, or ERROR_SAVING if the playlist or filename is
      // missing.
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(PARAM_FILENAME);
      // Save the current Playlist.
      savePlaylist(currentPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand().
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // onStartCommand() runs on the main thread before the intent is queued. A cancel therefore
        // takes effect while onHandleIntent() is still busy.
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistFile.LoaderState.STOP;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Once the service stops, onDestroy() repeats the stop and cancel calls.
        this.stopSelf();
      }
    }
    // The super call queues every intent, CANCEL included. A queued CANCEL does nothing in
    // onHandleIntent().
    return super.onStartCommand(intent, flags, startId);
  }

}
