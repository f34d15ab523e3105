/*
 * Runs playlist work (loading from a file, expanding the current playlist from string-array
 * resources, saving to a file) on the IntentService worker thread, one queued intent at a time,
 * and reports each outcome through broadcasts. The working playlist is held in a static field so
 * callers read it through getCurrentPlaylist once a load or expand broadcast arrives. Progress is
 * written both to an instance field and to private SharedPreferences, so the static status queries
 * work without a service instance. A CANCEL intent is acted on at once in onStartCommand by
 * stopping the active loader or expander, while the work in onHandleIntent checks the cancel flags
 * after each step.
 */
package com.pelvario.chandranandini.serialindia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio259669_PlaylistManager extends IntentService {
	
    /**
     * Static, so it outlives each service instance; it is replaced only after a successful load or
     * expand, and it is what EXPAND expands and SAVE writes.
     */
    private static Playlist currentPlaylist;
	
    /**
     * Mirrors the persisted status; broadcastError reads this field, so setStatus must run before
     * any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
	
    /**
     * Kept in a field so cancel and onDestroy can reach the running loader; the same field holds
     * the saver during savePlaylist.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio259669_PlaylistManager() {
        super("Audio259669_PlaylistManager");
    }
    
    // "public" methods for retrieving playlist manager state
    // -----------------------------------------------------------------------------------------------------
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the value last written by setStatus from preferences; returns UNKNOWN when nothing has
     * been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    
        SharedPreferences pref = context.getSharedPreferences("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
	    
        return status;    
    }
        
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
	
    
    // "public" methods for changing playlist manager state
    // -----------------------------------------------------------------------------------------------------

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    
    // basic methods for controlling playlist manager operations
    // -----------------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs right away on the main thread,
        // whereas onHandleIntent would queue the intent behind the work it is meant to stop.
        if (intent != null && "com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
		
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.STOP;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
	    
        // The intent is still queued, so a CANCEL later reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {      
        if (intent != null) {
            String action = intent.getAction();
            if ("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
		        
                String filename = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86,400,000 ms) when the extra is absent; zero or less turns
                // the age check off.
                long maxAge = intent.getLongExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		        
                // A null or empty filename skips loading and reports ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over any result, so a playlist loaded just before a cancel
                    // is dropped and currentPlaylist stays as it was.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
		            } else if (playlist != null) {
                        // broadcast to Activities that a playlist has been loaded
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver calling getCurrentPlaylist
                            // sees the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                       // broadcast to Activities that a playlist could not be loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the loader stopped without being
                        // cancelled.
                        broadcast.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
		        } else {
		            setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
		        }		    
            } else if ("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.action.EXPAND".equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);
		        // A snapshot, so a setCurrentPlaylist call during expansion does not change which
		        // playlist is expanded.
		        Playlist original = currentPlaylist;
		        String id = null;
		        Playlist expanded = null;
		        
		        if (original != null) {
		            id = original.id;
		            int filesResId = intent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILES_RES_ID", 0);
		            int titlesResId = intent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TITLES_RES_ID", 0);
		            int descriptionsResId = intent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            int trackTypesResId = intent.getIntExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            String filename = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME");
		            // A null filename passes this test; savePlaylist then rejects it and reports
		            // ERROR_SAVING.
		            boolean isSaved = !"".equals(filename) && intent.getBooleanExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		            
		            if (!cancelled && original != null) {
		                Resources resources = getResources();
		                if (resources != null) {
		                    // Stored in the field before expand runs so a CANCEL arriving on the
		                    // main thread can call cancel on it.
		                    expander = new Playlist.PlaylistExpander(original.id, original.name);
		                    if (expander != null) {
		                        String[] remoteFiles = resources.getStringArray(filesResId);
		                        String[] itemTitles = resources.getStringArray(titlesResId);
		                        String[] itemDescriptions = resources.getStringArray(descriptionsResId);
		                        String[] itemTypes = resources.getStringArray(trackTypesResId);
		                        // Copies the original's mode, order, category and selection so the
		                        // expanded playlist keeps them.
		                        expander.mode = original.mode;
		                        expander.order = original.order;
		                        expander.category = original.category;
		                        expander.selection = original.selection;
		                        expanded = expander.expand(remoteFiles, itemTitles, itemDescriptions, itemTypes).build();
		                    }
		                }
		            }
		            
		            // As with loading, a cancel reported during expansion discards the result.
		            if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, id);
		              } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
		                
		                // broadcast to Activities that a playlist has been expanded
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }
		                
		                // The save runs after the expanded broadcast, so status moves on from
		                // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
		                if (isSaved) {
                            savePlaylist(expanded, filename);
                        }
                        
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, id);		                
		            }
		        } else { 
		            // No current playlist to expand, so the error broadcast has neither filename
		            // nor id.
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
		        }
            } else if ("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME");
                // Writes currentPlaylist as it stands; a null playlist or missing filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.action.CANCEL".equals(action)) {
                // NB this is a dummy block to cater for the scenario where the PlaylistManager service is not currently active 
                // (and is thus being started in order to be cancelled); it's logic is handled above in onStartCommand()
                // so no need for anything here
            }
        }
    }
	
    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a save in progress is not stopped when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.STOP;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    
    // private methods for manipulating playlist manager operations
    // -----------------------------------------------------------------------------------------------------
	
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.isStopped()) {
                        // check age of playlist file
                        long lastModified = loader.lastModified;
                        long age = now - lastModified;
                        // Example: with maxage 86,400,000 and a file modified two hours earlier,
                        // age is 7,200,000, so the playlist is returned as FRESH; a modification
                        // time later than now gives a negative age and counts as STALE.
                        if (maxage <= 0 || (age >= 0 && age <= maxage)) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                         }
                    }
                }
            } catch (FileNotFoundException e) {
                // Only this handler sets NOT_FOUND; other IOExceptions become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);	
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the expand path reaches this method without passing through
            // the SAVE branch.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    // broadcast to Activities that a playlist has been saved
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    // The early return is the only path to SAVED; a null playlist, an empty
                    // filename or an IOException all fall through to the error report below.
                    return;
                    
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;	    
        SharedPreferences pref = this.getSharedPreferences("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call from another component right
                // after sees the new value.
                editor.commit();
            }
        }
    }
	
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvario.chandranandini.serialindia.Audio259669.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers set the failure status first.
        broadcast.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcast.putExtra("com.pelvario.chandranandini.serialindia.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(broadcast);
    }
	
}
