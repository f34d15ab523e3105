/*
 * Runs playlist load, expand and save jobs in the background and reports each result by broadcast.
 * It handles LOAD, EXPAND, SAVE and CANCEL actions. Each step's status is written to shared
 * preferences under "STATUS", so the static query methods can read it from any context without a
 * running service. The static loaded playlist links the jobs: LOAD and EXPAND set it, EXPAND reads
 * it as its source, and SAVE writes it out. CANCEL is caught in onStartCommand on the main thread,
 * because onHandleIntent runs intents one at a time and a queued cancel would only run after the
 * work it should stop.
 */
package com.pelvario.chandranandini.serialindia;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pelvario.chandranandini.serialindia.Playlist.PlaylistExpander;
import com.pelvario.chandranandini.serialindia.Playlist.PlaylistFile;
import com.pelvario.chandranandini.serialindia.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio259675_PlaylistManager extends IntentService {
	
	/**
	 * Holds the last value passed to setStatus. It is volatile because the worker thread writes it
	 * and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel the expander from the main thread while
	 * the worker thread is still using it.
	 */
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistFile playlistStore;
	 	
	/**
	 * Only a CANCEL intent sets this. The load and expand paths check it afterwards to pick a
	 * cancelled status instead of a result.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Static, so the playlist outlives this service instance. An IntentService stops when its
	 * queue empties, and a later intent runs in a new instance.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio259675_PlaylistManager() {
		super( "Audio259675_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns the playlist only if loading finished and the file is fresh enough; otherwise it
	 * returns null. For example, with the one-day limit of 86400000 a file modified two hours ago
	 * has age 7200000, so it is FRESH. A modification time in the future gives a negative age, so
	 * it is STALE. A limit of zero or less skips the age check. If the load was stopped or
	 * cancelled, the status stays at LOADING.
	 */
	private Playlist loadPlaylist( String filename, long maxAgePrefMillis) {
		Playlist pl = null;
		playlistStore = new PlaylistFile();
		
		if( playlistStore != null) {
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// counted in the file's age.
				long now = System.currentTimeMillis();

				playlistStore.load( this, filename);
				
				if( !playlistStore.isCancelled() && !playlistStore.isStopped()) {
					long age = now - playlistStore.lastModified;
					
					if( maxAgePrefMillis <= 0L || (age >= 0L && age <= maxAgePrefMillis)) {
						pl = playlistStore.getPlaylist( this);
						setStatus( PlaylistStatus.FRESH);
					}
					else {
						setStatus( PlaylistStatus.STALE);
					}
				}
			}
			catch( FileNotFoundException fnfx) {
				setStatus( PlaylistStatus.NOT_FOUND);
			}
			catch( IOException iox) {
				iox.printStackTrace();

				setStatus( PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus( ContextWrapper context) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( "com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager", 
																MODE_PRIVATE);
		
		if( prefs != null && prefs.contains( "STATUS")) {
			st = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return st;
	}

	static void setLoadedPlaylist( Playlist pl) {
		loadedPlaylist = pl;
	}

	/**
	 * A null or empty filename, or a null playlist, gives ERROR_SAVING and an error broadcast. On
	 * success the status becomes SAVED and a PLAYLIST_SAVED broadcast carries the filename.
	 */
	private void savePlaylist( Playlist pl, String filename) {
		if( pl == null || filename == null || "".equals( filename)) {
			setStatus( PlaylistStatus.ERROR_SAVING);
			
			broadcastError( filename, null);
			
			return;
		}

		setStatus( PlaylistStatus.SAVING);

		playlistStore = new PlaylistFile( pl);
		
		if( playlistStore == null) {
			return;
		}
		
		try {
			playlistStore.save( this, filename);
			
			setStatus( PlaylistStatus.SAVED);

			Intent bcast = new Intent();
			
			bcast.setAction( "com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bcast.addCategory( Intent.CATEGORY_DEFAULT);
			bcast.putExtra( "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", filename);
			
			sendBroadcast( bcast);
		}
		catch( IOException iox) {
			iox.printStackTrace();

			setStatus( PlaylistStatus.ERROR_SAVING);
			
			broadcastError( filename, null);
		}

	}

	/**
	 * Uses commit, which writes synchronously on the worker thread, so a reader calling getStatus
	 * right after sees the new value.
	 */
	private void setStatus( PlaylistStatus ps) {
		status = ps;
		
		SharedPreferences prefs = getSharedPreferences( "com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager", 
															   MODE_PRIVATE);
		
		if( prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if( editor != null) {
				editor.putString( "STATUS", ps.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError( String filename, String playlistId) {
		Intent bcast = new Intent();
		
		bcast.setAction( "com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.broadcast.ERROR");
		bcast.addCategory( Intent.CATEGORY_DEFAULT);
		bcast.putExtra( "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS", status.name());
		
		if( filename != null) {
			bcast.putExtra( "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", filename);
		}
		if( playlistId != null) {
			bcast.putExtra( "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast( bcast);
	}
	
	/**
	 * Like the two helpers below, this reads the stored status, so callers need no reference to
	 * the service.
	 */
	static boolean isExpanding( ContextWrapper context) {
		return getStatus( context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context) {
		PlaylistStatus s = getStatus( context);
		
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context) {
		PlaylistStatus s = getStatus( context);
		
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a load still running is told to stop.
		if( status != PlaylistStatus.SAVING) {
			if( playlistStore != null && (playlistStore.isStarted() || playlistStore.isRunning())) {
				playlistStore.state = LoaderState.STOP;
			}
		}
		
		if( playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent) {
		if( intent != null) {
			String action = intent.getAction();

			if( "com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.action.LOAD".equals( action)) {
				setStatus( PlaylistStatus.LOADING);

				Playlist pl = null;
				String filename = intent.getStringExtra( "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME");
				// default maximum age is one day
				long maxAgePrefMillis = intent.getLongExtra( "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS",  
															 86400000L);
				
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if( filename != null && !"".equals( filename)) {
					pl = loadPlaylist( filename, maxAgePrefMillis);
					
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist came back.
					if( cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus( PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError( filename, null);
					}
					else if( pl != null) {
						if( pl != null) {
							Intent bcast = new Intent();
							
							bcast.setAction( "com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcast.addCategory( Intent.CATEGORY_DEFAULT);
							
							setLoadedPlaylist( pl);
							
							bcast.putExtra( "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast( bcast);
						}
					}
					else {
						// Carries the status loadPlaylist left behind, so receivers can tell
						// STALE, NOT_FOUND and ERROR_LOADING apart.
						Intent bcast = new Intent();
						
						bcast.setAction( "com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcast.addCategory( Intent.CATEGORY_DEFAULT);
						bcast.putExtra( "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS", status.name());
						bcast.putExtra( "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast( bcast);
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_LOADING);
					
					broadcastError( filename, null);
				}
			}
			else if( "com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.action.EXPAND".equals( action)) {
				setStatus( PlaylistStatus.EXPANDING);

				Playlist pl = null;
				// Expansion needs an earlier LOAD or EXPAND to have set the loaded playlist.
				// Without one it reports ERROR_EXPANDING with no extras.
				Playlist sourcePl = loadedPlaylist;
				
				if( sourcePl != null) {
					String sourcePlId = sourcePl.id;
					// These are ids of four string-array resources that are passed together to the
					// expander; a missing extra gives 0.
					int filesResId = intent.getIntExtra( "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra( "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra( "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra( "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra( "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME");
					boolean autoSave = intent.getBooleanExtra( "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// An empty filename turns auto-save off. A null filename leaves it on, and
					// savePlaylist then reports ERROR_SAVING.
					if( "".equals( saveFilename)) {
						autoSave = false;
					}
	
					if( !cancelRequested && sourcePl != null) {
						Resources res = getResources();
		
						if( res != null) {
							playlistExpander = new PlaylistExpander( sourcePl.id, sourcePl.name);
	
							if( playlistExpander != null) {
								String[] filenames = res.getStringArray( filesResId);
								String[] titles = res.getStringArray( titlesResId);
								String[] descriptions = res.getStringArray( descriptionsResId);
								String[] trackTypesStrings = res.getStringArray( trackTypesResId);
								
								// Copies the source's settings so the expanded playlist keeps its
								// mode, order, category and selection.
								playlistExpander.mode = sourcePl.mode;
								playlistExpander.order = sourcePl.order;
								playlistExpander.category = sourcePl.category;
								playlistExpander.selection = sourcePl.selection;
								
								pl = playlistExpander.expand( filenames, titles, descriptions, trackTypesStrings).build();
							}
						}
					}
	
					if( cancelRequested || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError( null, sourcePlId);
					}
					else if( pl != null) {
						setStatus( PlaylistStatus.EXPANDED);
	
						if( pl != null) {
							Intent bcast = new Intent();
							
							bcast.setAction( "com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcast.addCategory( Intent.CATEGORY_DEFAULT);
							
							setLoadedPlaylist( pl);
							
							bcast.putExtra( "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							
							sendBroadcast( bcast);
						}
						// Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers hear of
						// the expansion before any save result.
						if( autoSave) {
							savePlaylist( pl, saveFilename);
						}
					}
					else {
						setStatus( PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError( null, sourcePlId);
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError( null, null);
				}
			}
			else if( "com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.action.SAVE".equals( action)) {
				// Saves whatever the loaded playlist holds; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING);

				String filename = intent.getStringExtra( "com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME");
				
				savePlaylist( loadedPlaylist, filename);
			}
			else if( "com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.action.CANCEL".equals( action)) {
				// cancel has already been handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so it can stop work the worker
		// thread is busy with. The super call still queues this intent, and there onHandleIntent
		// ignores it.
		if( intent != null && "com.pelvario.chandranandini.serialindia.Audio259675.PlaylistManager.action.CANCEL".equals( intent.getAction())) {
			cancelRequested = true;
			
			if( playlistStore != null) {
				playlistStore.state = LoaderState.STOP;
			}
			if( playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand( intent, flags, startId);
	}
}
