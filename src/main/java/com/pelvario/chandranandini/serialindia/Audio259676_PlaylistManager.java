/*
 * Runs playlist loading, expansion and saving on the single background worker thread of an
 * IntentService, and reports each outcome by broadcast. It also writes a status name to shared
 * preferences so that other components can poll it through the static readStatus, isLoading,
 * isExpanding and isSaving helpers. Cancel intents are caught in onStartCommand on the main thread
 * and stop the running file operation or expander; every other action is queued to onHandleIntent.
 * Loading or expanding replaces the static currentPlaylist. Expanding needs a current playlist set
 * beforehand, by a load or by setCurrentPlaylist, and can chain into a save of the result.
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

/*
* Static utilities and service for synchronising the Playlist singleton with
the playlist file
*/
public class Audio259676_PlaylistManager extends IntentService {
  /**
   * Loader or saver of the operation in progress; volatile because onStartCommand and onDestroy
   * run on the main thread and set its state to STOP while the worker thread is using it.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander  playlistExpander;
  /**
   * Last status written by updateStatus, mirrored in shared preferences; broadcastError copies its
   * name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by a cancel intent and read by the worker thread before it reports a
   * load or starts an expansion.
   */
  private volatile boolean        cancelled = false;
  /**
   * Shared by every caller of getCurrentPlaylist and setCurrentPlaylist; replaced only after a
   * successful load or expansion, and before the matching broadcast is sent.
   */
  private static  Playlist        currentPlaylist;
  

  /**
   * Outgoing broadcast actions, each sent with CATEGORY_DEFAULT.
   */
  public static final 
  String BROADCAST_PLAYLIST_LOADED 
    = "com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final 
  String BROADCAST_PLAYLIST_NOT_LOADED 
    = "com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final 
  String BROADCAST_PLAYLIST_SAVED
    = "com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final 
  String BROADCAST_PLAYLIST_EXPANDED
    = "com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final 
  String BROADCAST_ERROR
    = "com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.broadcast.ERROR";
  
  public static final 
  String ACTION_CANCEL = "com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.action.CANCEL";
  public static final 
  String ACTION_LOAD   = "com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.action.LOAD";
  public static final 
  String EXTRA_FILENAME = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME";
  public static final 
  String EXTRA_MAX_AGE_MILLISECS = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final 
  String EXTRA_STATUS = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS";
  public static final 
  String ACTION_EXPAND = "com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.action.EXPAND";
  public static final 
  String ACTION_SAVE   = "com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager.action.SAVE";
  public static final 
  String EXTRA_FILES_RES_ID            = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID";
  public static final 
  String EXTRA_TITLES_RES_ID           = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID";
  public static final 
  String EXTRA_DESCRIPTIONS_RES_ID     = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final 
  String EXTRA_TRACK_TYPES_RES_ID      = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final 
  String EXTRA_PLAYLIST_ID             = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.PLAYLIST_ID";
  public static final 
  String EXTRA_SAVE_AFTER_EXPANDING    = "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Preferences file and key under which updateStatus stores the status enum name.
   */
  private static final String PREFS_NAME = "com.pelvario.chandranandini.serialindia.Audio259676.PlaylistManager";
  private static final String STATUS = "STATUS";
  
  /**
   * The name given to super names the worker thread.
   */
  public Audio259676_PlaylistManager() {
    super("Audio259676_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns a playlist only when the load finishes without being cancelled or stopped and the file
   * is recent enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING. If the
   * load is cancelled or stopped, the status stays LOADING as the caller set it. The time is taken
   * before the load, so load time does not add to the measured age.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {
        long timeNow = System.currentTimeMillis();
        playlistFile.load(this,filename);
        if (! playlistFile.isCancelled() && ! playlistFile.isStopped()) {
          long ageMillisecs = timeNow - playlistFile.lastModified;
          // A maxAgeMillisecs of zero or less turns the age check off. A negative age, meaning the
          // file is dated after timeNow, counts as stale. Example: with max 86400000 and a file
          // modified 25 hours earlier, the age is 90000000, so the status is STALE and null is
          // returned.
          if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            updateStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistFile.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException fnfe) {
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  /*
   * 
   * Get the status of the last operation performed by the PlaylistManager, as
   * saved to shared preferences
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
    // the stored name is not a PlaylistStatus constant.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPref =
        context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    if (sharedPref != null && sharedPref.contains(STATUS)) {
      String statusName =
      sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
   * broadcast. Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
   * ERROR_SAVING if the write throws.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,null);
      return;
    }
    updateStatus(PlaylistStatus.SAVING);
    playlistFile = new Playlist.PlaylistFile(playlist);
    if (playlistFile == null) {
      return;
    }
    try {
      playlistFile.save(this,filename);
      updateStatus(PlaylistStatus.SAVED);
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      sendBroadcast(broadcast);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,null);
    }
  }

  
  /**
   * commit writes synchronously, so the new status can be read through readStatus by the time this
   * returns.
   */
  private void updateStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sharedPref =
    getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString(STATUS, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the current status field, so callers set the error status with updateStatus first.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      broadcast.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcast);      
  }

  /**
   * Is the PlaylistManager busy expanding a Playlist  ?
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Is the PlaylistManager busy loading or expanding a Playlist  ?
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING 
        || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Is the PlaylistManager busy saving a Playlist, or expanding one
   * that may be saved to file by the service once expansion has completed  ?
   */
  static boolean isSaving(ContextWrapper context) {
    // EXPANDING counts as saving because an expansion may end in a save when
    // EXTRA_SAVE_AFTER_EXPANDING was set.
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING 
        || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // Cancel loading / expanding by any active file operation or builder
    if (status != PlaylistStatus.SAVING) {
      // The loader is left alone during a save so a file write is not cut short; only a loader
      // that is started or running gets STOP.
      if (playlistFile != null && (playlistFile.isStarted() || playlistFile.isRunning())) { 
        playlistFile.state = Playlist.PlaylistFile.LoaderState.STOP;
      } 
    }
    // The expander is cancelled whatever the status.
    if (playlistExpander != null 
        && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        updateStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillisecs = intent.
            getLongExtra(EXTRA_MAX_AGE_MILLISECS,24 * 3600 * 1000); // 24h
        if (filename != null && ! "".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked before the null result, so a cancelled load goes out as ERROR
          // with CANCELLED_LOADING rather than as PLAYLIST_NOT_LOADED.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) 
              || (playlistExpander != null && playlistExpander.isCancelled())) {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
          } else if (playlist == null) {
            // The status carried here tells receivers why no playlist was produced: STALE,
            // NOT_FOUND or ERROR_LOADING.
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME,filename);
            sendBroadcast(broadcast);
          } else {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before sending so receivers can fetch the new playlist through
              // getCurrentPlaylist.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME,filename);
              sendBroadcast(broadcast);
            }
          }
        } else {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;
        // Local copy, so a concurrent setCurrentPlaylist cannot change the source partway through
        // the expansion.
        Playlist copyFromPlaylist = currentPlaylist;
        Playlist newPlaylist = null;
        if (copyFromPlaylist != null) {
          playlistId = copyFromPlaylist.id;
          // Each id defaults to 0, and getStringArray throws Resources.NotFoundException for an id
          // that does not exist, so callers have to supply all four.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId 
            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId 
            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = 
              intent.getStringExtra(EXTRA_FILENAME);
          boolean save = false;
          // A null filename passes this test, so saving can still be requested; savePlaylist then
          // reports ERROR_SAVING.
          if (! "".equals(filename)) {
            save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          // Marks that a cancellation has already been broadcast, so the checks after expansion do
          // not report it a second time.
          boolean reported = false;
          if (cancelled) {
            reported = true;
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,copyFromPlaylist.id);
          } else if (copyFromPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              playlistExpander 
                = new Playlist.PlaylistExpander(copyFromPlaylist.id,copyFromPlaylist.name);
              if (playlistExpander != null) {
                String[] files 
                  = resources.getStringArray(filesResId);
                  String[] titles 
                  = resources.getStringArray(titlesResId);
                String[] descriptions 
                  = resources.getStringArray(descriptionsResId);
                String[] trackTypes 
                  = resources.getStringArray(trackTypesResId);
                // Carries the source playlist's mode, order, category and selection over to the
                // expanded playlist.
                playlistExpander.mode = copyFromPlaylist.mode;
                playlistExpander.order = copyFromPlaylist.order;
                playlistExpander.category = copyFromPlaylist.category;
                playlistExpander.selection = copyFromPlaylist.selection;
                newPlaylist 
                  = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel arriving during expand takes priority over whatever result it returned.
          if (! reported && playlistExpander != null && playlistExpander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,playlistId);
          } else if (newPlaylist != null) {
            updateStatus(PlaylistStatus.EXPANDED);
            if (newPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID,newPlaylist.id);
              sendBroadcast(broadcast);
            }
            // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(newPlaylist, filename);
            }
          } else if (! reported) {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,playlistId);
          }
        } else {
          // With no current playlist there is nothing to expand; the error carries neither a
          // filename nor an id.
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        updateStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // savePlaylist overwrites SAVING with SAVED or with ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if  (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches an
    // operation that is already running on the worker thread. The intent is still passed to super
    // and later arrives in onHandleIntent, where it does nothing.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistFile != null) { // only 1 worker thread at a time 
        // STOP makes the loader report isStopped, so loadPlaylist returns null without changing
        // the status.
        playlistFile.state = Playlist.PlaylistFile.LoaderState.STOP;
      }
      if (playlistExpander != null) { 
        playlistExpander.cancel();
      }
      // Requests that the service stop; onDestroy then stops any loader or expander still active.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
