/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. Every step records a PlaylistStatus in a volatile field
 * and in shared preferences, so other components can poll progress through readStatus and the
 * is... helpers. A loaded or expanded playlist is kept in a static field shared by all requests,
 * and save and expand work on it, so a load or expand must come first. Cancel requests skip the
 * queue in onStartCommand, where they set a flag and stop the active loader or expander;
 * onHandleIntent checks both after each task.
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

public class Audio259663_PlaylistManager extends IntentService {
    
    /**
     * Name of the preference file that holds the last status; PREF_STATUS is its key and stores
     * the PlaylistStatus constant name as a string.
     */
    public static final String SHARED_PREFS =
    		"com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    
    /**
     * Intent Action constants for sending requests (commands) to this Service.
     */
    public static final String ACTION_CANCEL =
    		"com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD =
    		"com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
    		"com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
    		"com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.action.EXPAND";

    /**
     * Possible extras on Intent requests to the Service.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_TITLES_RES_ID =
    		"com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILENAME =
    		"com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
    		"com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    
    /**
     * Possible extras on Broadcast notifications from the Service.
     */
    public static final String EXTRA_PLAYLIST_ID =
    		"com.pelvario.chandranandini.serialindia.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
    		"com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS";

    /**
     * Possible Broadcast notification Intents sent to any listeners.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
    		"com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_LOADED =
    		"com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
    		"com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
    		"com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
    		"com.pelvario.chandranandini.serialindia.Audio259663.PlaylistManager.broadcast.ERROR";
    
    
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class clears it, so later requests handled by the same instance also take
	 * their cancelled paths.
	 */
	private volatile boolean cancelled; 	// set once a cancel request has been received
	/**
	 * Mirrors the last value passed to saveStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each loadPlaylist and savePlaylist call, and read from the main thread by
	 * onStartCommand and onDestroy so they can stop it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
    /**
     * Static, so the playlist outlives a single request and passes from a load or expand to a
     * later save or expand in the same process.
     */
    private static Playlist currentPlaylist;

    
	/**
	 * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				retval = PlaylistStatus.valueOf(statusName);
			}
		}
		return retval;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio259663_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    
    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Audio259663_PlaylistManager() {
		super("Audio259663_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is still writing during SAVING is left to finish. A running expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isStarted() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistFile.LoaderState.STOP;
			}
		}
		
		if (expander != null && (expander.isStarted() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
    // Cancel requests are handled here so they reach a task that is still running
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, so a cancel takes effect even while onHandleIntent is busy. The
		// cancel intent is still passed to super, which queues it, and it later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.LoaderState.STOP;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				saveStatus(PlaylistStatus.LOADING);
				
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// one day
		    	
		    	// A null or empty filename skips loading and reports ERROR_LOADING.
		    	if (filename != null && !"".equals(filename))
		    	{
			    	Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			    
					// Cancellation is checked before the null result, because a cancelled or
					// stopped load also returns null.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				    {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
				    }
					else if (loadedPlaylist == null)
					{
						// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
					else 
					{ 
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver that calls
							// getCurrentPlaylist sees the new playlist. The status stays FRESH as
							// set by loadPlaylist.
							setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} 
		    	}
		    	else
		    	{
		    		saveStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	}

			} 
			else if (ACTION_SAVE.equals(action)) 
			{		
				saveStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist handles a null current playlist or filename by reporting
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{		
				saveStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String datasetName = null;
				
				if (loadedPlaylist != null)
				{
					// Kept outside the branches so every error broadcast below can name the
					// playlist.
					datasetName = loadedPlaylist.id;

			    	// A missing extra yields 0, which is not a valid resource ID, so
			    	// getStringArray would throw Resources.NotFoundException. Callers must supply
			    	// all four IDs.
			    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename gives null, which passes the empty check; savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					}
					else if (loadedPlaylist != null) 
					{
						Resources res = getResources();
						if (res != null)
						{
							// Assigned to the field before expanding, so a cancel that arrives
							// during expand() can reach it through onStartCommand.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null)
							{
								String[] filesDataSet = res.getStringArray(filesResId);
								String[] titlesDataSet = res.getStringArray(titlesResId);
								String[] descriptionsDataSet = res.getStringArray(descriptionsResId);
								String[] trackTypesDataSet = res.getStringArray(trackTypesResId);
								
								// carry the current playlist's settings over to the expander
								expander.mode = loadedPlaylist.mode;
								expander.order = loadedPlaylist.order;
								expander.category = loadedPlaylist.category;
								
								expander.selection = loadedPlaylist.selection;
								expandedPlaylist = expander.expand(filesDataSet, titlesDataSet, descriptionsDataSet, trackTypesDataSet).build();
							}
						}
					}
					
					if (cancelled || (expander != null && expander.isCancelled()))
				    {
						// Skips a second error broadcast when the early cancelled branch has
						// already reported this cancel.
						if (status != PlaylistStatus.CANCELLED_EXPANDING)
						{
							saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, datasetName);
						}
				    }
					else if (expandedPlaylist == null)
					{
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, datasetName);
					}
					else
					{
						saveStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers read the expanded playlist
							// rather than the one it replaced.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// attempt to save only if expand succeeded
						if (saveAfterExpanding)
						{
							// This save runs after the EXPANDED broadcast. It moves the status to
							// SAVING, then to SAVED or ERROR_SAVING, and sends its own broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					
				} 
				else 
				{ 
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, datasetName);
				}
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{	
				// Cancel already handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Loads the playlist from the given file.
	 * @return the playlist, or null if it is missing, stale, cancelled or unreadable
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist retval = null;
		// Stored in the field, so onStartCommand and onDestroy can stop this load while it runs.
		if ((loader = new Playlist.PlaylistFile()) != null)
		{
			try 
			{
				// The time is taken before loading, so the file's age is measured from when the
				// request started.
				long nowMillis = System.currentTimeMillis();

			    loader.load(this, filename);

				// nothing is returned when the load was cancelled or interrupted
				if (!loader.isCancelled() && !loader.isStopped()) 
				{ 	
					// Example: with maxAgeMillis 86400000 and a file modified two days earlier,
					// the age is 172800000, which exceeds the limit, so the status becomes STALE
					// and null is returned. A negative age, from a modification time in the
					// future, also counts as stale. A maxAgeMillis of zero or less turns the check
					// off.
					long fileAgeMillis = nowMillis - loader.lastModified;
					if (maxAgeMillis > 0 && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))  ) 
					{
						saveStatus(PlaylistStatus.STALE);
					}  
					else 
					{
						retval = loader.getPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				// Caught before IOException because it is a subclass of it.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retval;
	}
	
	/**
	 * The field is updated first so that broadcasts read the new value. commit() writes
	 * synchronously, so readStatus in other components sees the change once this returns.
	 */
	private void saveStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Any exit without a completed write, whether from a null playlist, a null or empty filename,
	 * or an IOException, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		boolean success = false;
		if (playlistToSave != null && filename != null && !"".equals(filename)) 
		{
			saveStatus(PlaylistStatus.SAVING);

			// Reuses the loader field for the writer; while the status is SAVING, onDestroy does
			// not stop it.
			if ((loader = new Playlist.PlaylistFile(playlistToSave)) != null)
			{
				try
				{
					loader.save(this, filename);
					success = true;
					saveStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		} 

		// Send an error message for any exit that does not represent a successful save
		if (!success) 
		{
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sends the current status name, and adds the filename or playlist ID only when it is
	 * non-null.
	 */
	private void broadcastError(String filename, String datasetName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (datasetName != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, datasetName);
		}
		sendBroadcast(broadcastIntent);
	}
}
