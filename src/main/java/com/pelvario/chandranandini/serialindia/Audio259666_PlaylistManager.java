/*
 * Runs playlist work on a background worker thread. A LOAD request reads a playlist file and
 * rejects it when it is older than a maximum age. An EXPAND request builds a new playlist from the
 * current one plus four string-array resources, and a SAVE request writes the current playlist to
 * a file. Each step records its progress in a status field that is also written to private shared
 * preferences, so other components can poll it through the static getters. Results reach callers
 * as broadcasts, a finished load or expand replaces the static current playlist, and a CANCEL
 * request is acted on in onStartCommand so it can stop work that is already running.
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
 * Service for loading, managing, and saving Playlists.
 */

public class Audio259666_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the last value written to shared preferences; error and not-loaded broadcasts read
	 * this copy for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the PlaylistFile most recently used to load or save, so the cancel and destroy paths
	 * on the main thread can stop it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set when a CANCEL request arrives and never reset in this class, so any later LOAD or EXPAND
	 * handled by the same instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	
	// --------------
	// Initialization
	// --------------
	
	// ctor -------------------------------------------------------------------
	
	public Audio259666_PlaylistManager() {
		super("Audio259666_PlaylistManager");
	}
	
	// currentPlaylist property -----------------------------------------------
	
	private static Playlist currentPlaylist;
	
	/**
	 * Static, so it outlives each service instance; successful LOAD and EXPAND requests replace
	 * it, and SAVE writes it out.
	 */
	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio259666_PlaylistManager.currentPlaylist = playlist;
	}
	
	// status property --------------------------------------------------------

	static boolean isLoading(ContextWrapper context) {
		// Both LOADING and EXPANDING count, so the check stays true while either kind of request
		// is in progress.
		final PlaylistStatus status = getStatus(context);
		return ( ( status == PlaylistStatus.LOADING ) ||
				 ( status == PlaylistStatus.EXPANDING ) );
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return ( getStatus(context) == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ( ( status == PlaylistStatus.SAVING ) ||
				 ( status == PlaylistStatus.EXPANDING ) );
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any context even
	 * when no service instance exists. It returns UNKNOWN when nothing has been stored yet, and
	 * valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager", Context.MODE_PRIVATE);
		if ( ( sharedPrefs != null ) && sharedPrefs.contains("STATUS") ) {
			value = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return (value);
	}
	
	/**
	 * The field is set first, then the value is committed synchronously so a getStatus call made
	 * right after sees it. The preferences name must match the one in getStatus.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		final SharedPreferences sharedPrefs = getSharedPreferences("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	
	// -------------------------
	// Lifecycle event functions
	// -------------------------

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader doing a save is left to finish the write; a loading one is told to stop through
		// its state field.
		if ( ( status != PlaylistStatus.SAVING ) &&
			 ( loader != null ) &&
			 ( loader.isStarted() || loader.isRunning() ) ) {
			loader.state = Playlist.PlaylistFile.LoaderState.STOP;
		}
		if ( ( expander != null ) &&
			 ( expander.isStarted() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onStartCommand runs on the main thread as soon as the intent
		// arrives, while onHandleIntent would see it only after the current request finishes.
		if ( ( intent != null ) && ( "com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) ) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.STOP;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The intent, CANCEL included, is still queued; onHandleIntent treats CANCEL as a no-op.
		return (super.onStartCommand(intent, flags, startId));
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; zero or a negative value turns off the
				// age check in loadPlaylist.
				final long maxAgeMilliSecs = intent.getLongExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ( ( filename == null ) || ( "".equals(filename) ) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation wins over any result: even a playlist that loaded is dropped,
					// and an error broadcast is sent instead.
					if ( cancelled || ( ( loader != null ) && loader.isCancelled() ) || ( ( expander != null ) && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					} else {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so receivers can fetch it with
							// getCurrentPlaylist when they handle it.
							Audio259666_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					}
				}
			} else if ("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio259666_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// Each resource ID falls back to 0 when its extra is missing, and
					// getStringArray throws Resources.NotFoundException for an ID it cannot find.
					final int filesArrayID = intent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayID = intent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayID = intent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayID = intent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME");
					// Saving happens only when the flag is set and the filename is not empty;
					// savePlaylist still answers a null filename with ERROR_SAVING.
					final boolean saveAfterExpanding = ( ( !"".equals(filename) ) && ( intent.getBooleanExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ) );
					final Playlist newPlaylist;
					if (cancelled) {
						newPlaylist = null;
					} else if (playlist == null) {
						newPlaylist = null;
					} else {
						final Resources resources = getResources();
						if (resources == null) {
							newPlaylist = null;
						} else {
							// Stored in the field before expanding, so a CANCEL that arrives
							// mid-expansion can call cancel on it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander == null) {
								newPlaylist = null;
							} else {
								final String[] files = resources.getStringArray(filesArrayID);
								final String[] titles = resources.getStringArray(titlesArrayID);
								final String[] descriptions = resources.getStringArray(descriptionsArrayID);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayID);
								final Playlist.PlaylistExpander playlistExpander = expander;
								// The expander takes mode, order, category and selection from the
								// current playlist, so those settings carry over to the expanded
								// one.
								playlistExpander.mode = playlist.mode;
								playlistExpander.order = playlist.order;
								playlistExpander.category = playlist.category;
								playlistExpander.selection = playlist.selection;
								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expansion returns, so the result of a cancelled expansion is
					// discarded even if build produced one.
					if ( cancelled || ( ( expander != null ) && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio259666_PlaylistManager.currentPlaylist = newPlaylist;
							expandedIntent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// Runs after EXPANDED is set and the broadcast is sent, so the status then
						// moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
				}
			} else if ("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME");
				// Saves the static current playlist, which holds whatever the last successful load
				// or expand, or setCurrentPlaylist, left there.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel is handled in onStartCommand()
			}
		}
	}
	
	// ------------------
	// Playlist functions
	// ------------------

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The timestamp is taken before loading, so a slow read does not add to the
				// computed age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A stopped or cancelled load returns null without changing the status, and
				// onHandleIntent decides what to report.
				if ( loader.isCancelled() || loader.isStopped() ) {
					playlist = null;
				} else {
					// For example, a lastModified one hour before now gives 3600000 ms, which
					// passes the 86400000 default. A negative age, from a timestamp in the future,
					// counts as stale too.
					final long playlistAgeMilliSecs = now - loader.lastModified;
					if ( ( maxAgeMilliSecs > 0 ) && ( ( playlistAgeMilliSecs < 0 ) || ( playlistAgeMilliSecs > maxAgeMilliSecs ) ) ) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException exc) {
				// Caught before IOException because it is a subclass, which gives a missing file
				// its own NOT_FOUND status instead of ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exc) {
				playlist = null;
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ( ( playlist == null ) || ( filename == null ) || ( "".equals(filename) ) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so while the status is SAVING, onDestroy leaves this
			// loader running.
			loader = new Playlist.PlaylistFile(playlist);
			if ( loader == null ) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException exc) {
					exc.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	// ---------------------------------
	// Broadcast-sending utility methods
	// ---------------------------------
	
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.pelvario.chandranandini.serialindia.Audio259666.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever the last setStatus stored, such as ERROR_SAVING or CANCELLED_EXPANDING.
		intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
}
