/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread and
 * reports each outcome with a broadcast. The playlist being worked on is kept in a static field
 * that all instances share. Every status change goes through setStatus, which sets a volatile
 * field and also writes the status name to private shared preferences, so the static helpers can
 * read it from any context. EXPAND works on whatever playlist LOAD (or setCurrentPlaylist) last
 * published. CANCEL is handled in onStartCommand on the calling thread: it sets a flag and stops
 * the loader and expander, which onHandleIntent checks after its work returns.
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
 * Load and expand playlists in a background thread
 */

public class Audio259674_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and read through getCurrentPlaylist. A successful LOAD or EXPAND
	 * replaces it, and EXPAND and SAVE take it as their input.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write or read them on the
	 * main thread while onHandleIntent uses them on the worker thread; loader holds the file
	 * object for both loading and saving.
	 */
	private volatile Playlist.PlaylistFile loader;
 	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true by CANCEL and never reset in this instance, so every later LOAD or EXPAND that
	 * this instance handles is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio259674_PlaylistManager() {
		super("Audio259674_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
		
 	/**
 	 * Returns null when loading is interrupted, the file is stale, missing or unreadable; the
 	 * caller tells these apart by the status. An interrupted load leaves the status unchanged.
 	 */
 	private Playlist loadPlaylist(final String fileName, long maxAgeInMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from when loading
				// started.
				final long now = System.currentTimeMillis();
				
				loader.load(this, fileName);
	
				if (loader.isCancelled() || loader.isStopped()) {
					// loading was interrupted, nothing to return
				} else {
					// if loading completed normally, check for a stale playlist
					// based on the age specified by the caller (if there is one)
					long ageMillisecs =  now - loader.lastModified;
					
					// A max age of zero or less turns the check off. Example: with the one-day
					// default of 86,400,000 ms, a file modified 25 hours ago has an age of
					// 90,000,000 ms and is STALE. A negative age, meaning a modification time in
					// the future, is stale too.
					if (maxAgeInMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeInMillisecs)) {
						// too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// ok, all the way through
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of IOException and would otherwise never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so callers need no service instance. If
	 * the key is missing, the result is UNKNOWN. Enum.valueOf throws IllegalArgumentException for
	 * a name that is not a constant, but setStatus writes status.name(), so its values parse back.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			String statusName = prefs.contains("STATUS") ?
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) : null;
			status = statusName != null ?
					Enum.valueOf(PlaylistStatus.class, statusName) : PlaylistStatus.UNKNOWN;
		}
			
		return status;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio259674_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast.
	 * Otherwise the status is SAVING during the write, which also keeps onDestroy from stopping
	 * the loader.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				// nothing to save with
			} else {
				try {
					loader.save(this, fileName);
	            	// SAVED is written before the broadcast, so a receiver that calls readStatus
	            	// sees the final state.
	            	setStatus(PlaylistStatus.SAVED);
					
					// broadcast intent to let other agents know a playlist file was saved
					Intent intent = new Intent();
					intent.setAction("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
                	intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", fileName);
                	sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows, and receivers reading the preferences do not see an older value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers must set the failure status first.
	 * The file name and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// broadcast intent to let other agents know loading failed
		Intent intent = new Intent();
		intent.setAction("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS", status.name());
    	if (fileName != null) {
    		intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", fileName);
    	}
    	if (playlistId != null) {
    		intent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A save in progress is left to finish, but a loader that is still loading is told to stop.
	 * The expander is cancelled whenever it has started or is running.
	 */
	@Override
 	public void onDestroy() {
		// don't stop the loader if saving, let that finish
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isStarted() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoaderState.STOP;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on a single worker thread, one queued intent after another, so a
	 * CANCEL queued here arrives only after the earlier work ends.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME");
				// The default max age is 24*60*60*1000 = 86,400,000 ms, one day.
				long maxAgeInMillisecs = intent.getLongExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
				
				if (fileName == null || "".equals(fileName)) {
					// can't do anything without a file name
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					// Returning here sends only the error broadcast, never PLAYLIST_NOT_LOADED.
					return;
				}
				
				Playlist playlist = loadPlaylist(fileName, maxAgeInMillisecs);
				// Cancellation is checked before the result, so a playlist that finished loading
				// just before a cancel is thrown away and not published.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent bintent = new Intent();
						bintent.setAction("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast is sent, so receivers that
						// call getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						bintent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(bintent);
					}
				} else {
					Intent bintent = new Intent();
					bintent.setAction("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
					// onDestroy stopped the loader without the cancelled flag being set.
					bintent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS", status.name());
					bintent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(bintent);
				}
			} else if ("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpanding; 
				String playlistId = null;
				// With no current playlist, the expansion ends in ERROR_EXPANDING with a null
				// playlist id.
				Playlist rootPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (rootPlaylist != null) {
					playlistId = rootPlaylist.id;
					
					// Callers must pass all four resource ids. The default 0 is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsResId = intent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME");
					// Only an empty name forces this to false. A null name keeps the extra's
					// value, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = "".equals(fileName) ? false :
						intent.getBooleanExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					
					// When cancelled, the expansion is skipped
					if (!cancelled && rootPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.name);
 							if (expander != null) {
 								String[] files = res.getStringArray(filesResId);
 								String[] titles = res.getStringArray(titlesResId);
 								String[] descriptions = res.getStringArray(descrsResId);
 								String[] trackTypes = res.getStringArray(typesResId);
								// carry the root playlist's settings over to the expander
								expander.mode = rootPlaylist.mode;
								// The mode, order, category and selection must be copied before
								// expand runs.
								expander.order = rootPlaylist.order;
								expander.category = rootPlaylist.category;
								expander.selection = rootPlaylist.selection;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
 							}
						}
					}
				
         			// Cancellation is checked before the result, so a cancelled expansion is
         			// reported as cancelled even if a playlist was built.
         			if (cancelled || (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		} else if (expandedPlaylist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	if (expandedPlaylist != null) {
	                		Intent bintent = new Intent();
	                		bintent.setAction("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                		bintent.addCategory(Intent.CATEGORY_DEFAULT);
	                		// The expanded playlist replaces the root before the broadcast, so a
	                		// later SAVE or EXPAND works on it.
	                		currentPlaylist = expandedPlaylist;
	                		bintent.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                		sendBroadcast(bintent);
                    	}
                    	// Saving happens after the EXPANDED broadcast, and its SAVING and then
                    	// SAVED or ERROR_SAVING statuses overwrite EXPANDED in the preferences.
                    	if (saveAfterExpanding) {
                    		savePlaylist(expandedPlaylist, fileName);
                    	}
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
            		}
				} else {
					// cannot expand, current playlist is not set
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
				}
			} else if ("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(
						"com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME");
				// This saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches a loader or
	 * expander while the worker is still busy. The intent is still handed to super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.pelvario.chandranandini.serialindia.Audio259674.PlaylistManager.action.CANCEL".equals(
				intent.getAction())) {
				// tell any loader or expander to stop
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.STOP;
				}
				if (expander != null) {
					expander.cancel();
				}
				// then stop the service
				stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
