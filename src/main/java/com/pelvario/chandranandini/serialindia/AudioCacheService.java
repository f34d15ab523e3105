/*
 * Keeps an in-memory map of audio cache items and coordinates three helper services around it: a
 * file downloader, a cache loader and a cache saver. The helpers are started with startService
 * intents and reply through broadcasts, which the three inner receivers registered in onCreate
 * pick up. Loader and saver replies are acted on only when their file name matches loadingName or
 * savingName, so replies about another file are dropped. Switching to another cache file is a
 * save-then-load sequence: requestCache records pendingLoadName, saveCache runs, and the saver
 * receiver starts loadCache once that save ends. Item state changes go out as STATUS_CHANGE
 * broadcasts and to an optional external listener, and the CacheSession methods delegate to the
 * current map.
 */
package com.pelvario.chandranandini.serialindia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSession {
    /**
     * Name of the cache file whose contents are currently in the map. It stays empty until a
     * LOADED reply arrives, and requestCache treats empty as nothing loaded yet.
     */
    private String loadedName = "";
    /**
     * Name of the load request in flight, or empty when none. loadCache will not restart a load
     * for this same name, and loader replies for any other name are ignored.
     */
    private String loadingName;
    /**
     * File to load once the current save finishes. Empty means no switch is waiting.
     */
    private String pendingLoadName = "";
    /**
     * Name of the save request in flight. Saver replies are matched against it, and saveCache will
     * not start a second save for the same name.
     */
    private String savingName;
    /**
     * The current map. A LOADED reply replaces the whole object and onDestroy sets it to null, so
     * every delegate below checks it for null first.
     */
    private CacheSession cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    private boolean saving;
    private AudioCacheSaverReceiver saverReceiver;
    private final Handler handler = new Handler();
    /**
     * Single external listener. It is called after the STATUS_CHANGE broadcast for each state
     * change of the current map.
     */
    private CacheSession.StatusListener statusListener;

    /**
     * Handles the loader's LOADED, CANCELLED and ERROR replies. Each reply is acted on only if its
     * FILENAME equals loadingName, and each one that matches ends the in-flight load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvario.chandranandini.serialindia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME");
                if (name != null && name.equals(AudioCacheService.this.loadingName)) {
                    AudioCacheService.this.loadedName = name;
                    // Swaps in the map carried in the reply as a parcelable. The listener is
                    // attached again below so that changes in the new map keep producing
                    // broadcasts.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.pelvario.chandranandini.serialindia.extra.AUDIO_CACHE");
                    // If the loaded file was also waiting as the pending load, it is cleared so a
                    // later save completion does not load it a second time.
                    if (name.equals(AudioCacheService.this.pendingLoadName)) {
                        AudioCacheService.this.pendingLoadName = "";
                    }
                    AudioCacheService.this.cache.setStatusListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String file, CacheItem.CacheState status) {
                            AudioCacheService.this.broadcastStatus(file, status);
                            if (AudioCacheService.this.statusListener != null) {
                                AudioCacheService.this.statusListener.onStatusChanged(file, status);
                            }
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pelvario.chandranandini.serialindia.AudioCache.broadcast.LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME", name);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    // loadingName is cleared only after the LOADED broadcast, which lets a later
                    // loadCache for the same name go ahead.
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingName = "";
                }
            } else if ("com.pelvario.chandranandini.serialindia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME");
                if (name != null && name.equals(AudioCacheService.this.loadingName)) {
                    // A cancelled load leaves the map and loadedName as they were. Only the name
                    // is reported.
                    AudioCacheService.this.broadcastCancelled(name);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingName = "";
                }
            } else if ("com.pelvario.chandranandini.serialindia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME");
                if (name != null && name.equals(AudioCacheService.this.loadingName)) {
                    // A failed load reports the generic error with an empty FILE, and the map
                    // stays as it was.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingName = "";
                }
            }
        }
    }

    /**
     * Handles the saver's replies for the save named in savingName. Saved, cancelled and error
     * outcomes each clear the saving state and then start any pending load, so a switch asked for
     * by requestCache goes ahead even if the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvario.chandranandini.serialindia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME");
                if (name != null && name.equals(AudioCacheService.this.savingName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pelvario.chandranandini.serialindia.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME", name);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingName = "";
                    // Example: loadedName is a.dat and requestCache("b.dat") sets pending to b.dat
                    // and saves a.dat. The SAVED reply for a.dat lands here and loadCache("b.dat")
                    // starts.
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if ("com.pelvario.chandranandini.serialindia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME");
                if (name != null && name.equals(AudioCacheService.this.savingName)) {
                    // A cancelled save is reported under the same CANCELLED action used for
                    // cancelled loads, carrying the file name.
                    AudioCacheService.this.broadcastCancelled(name);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if ("com.pelvario.chandranandini.serialindia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME");
                if (name != null && name.equals(AudioCacheService.this.savingName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts into item state changes and AudioCache broadcasts. A reply is
     * ignored unless its source URI is non-empty and already known to the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvario.chandranandini.serialindia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && AudioCacheService.this.cache.isKnown(fromURI)) {
                    String toPath = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.TO_PATH");
                    // Setting the state through the map also fires its status listener, so
                    // STATUS_CHANGE goes out alongside the DOWNLOADING broadcast sent here.
                    AudioCacheService.this.cache.setState(fromURI, CacheItem.CacheState.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pelvario.chandranandini.serialindia.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", fromURI);
                    broadcast.putExtra("com.pelvario.chandranandini.serialindia.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            }
            // This chain starts a separate if rather than an else-if. The action strings differ,
            // so a DOWNLOADING intent still matches none of the branches below.
            if ("com.pelvario.chandranandini.serialindia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && AudioCacheService.this.cache.isKnown(fromURI)) {
                    String toPath = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.TO_PATH");
                    // The downloaded flag is set before the state, so both are in place by the
                    // time the DOWNLOADED broadcast goes out.
                    AudioCacheService.this.cache.setDownloaded(fromURI, true);
                    AudioCacheService.this.cache.setState(fromURI, CacheItem.CacheState.DOWNLOADED);
                    // AUTOPLAY is passed through unchanged from the downloader to the AudioCache
                    // listeners. It defaults to false when absent.
                    boolean playNow = intent.getBooleanExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pelvario.chandranandini.serialindia.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", fromURI);
                    broadcast.putExtra("com.pelvario.chandranandini.serialindia.extra.TO_PATH", toPath);
                    broadcast.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", playNow);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            } else if ("com.pelvario.chandranandini.serialindia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && AudioCacheService.this.cache.isKnown(fromURI)) {
                    // A cancelled download only changes the item state. No dedicated AudioCache
                    // broadcast is sent here.
                    AudioCacheService.this.cache.setState(fromURI, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.pelvario.chandranandini.serialindia.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && AudioCacheService.this.cache.isKnown(fromURI)) {
                    AudioCacheService.this.cache.setState(fromURI, CacheItem.CacheState.ERROR);
                    String errorMsg = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded under the ERROR_MESSAGE extra with
                    // the source URI in FILE; otherwise the generic error goes out with an empty FILE.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.pelvario.chandranandini.serialindia.AudioCache.broadcast.ERROR");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.pelvario.chandranandini.serialindia.extra.ERROR_MESSAGE", errorMsg);
                        broadcast.putExtra("com.pelvario.chandranandini.serialindia.extra.FILE", fromURI);
                        AudioCacheService.this.sendBroadcast(broadcast);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Shared by the loader and saver receivers to report a cancelled load or save, with the cache
     * file name in FILENAME.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.pelvario.chandranandini.serialindia.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    /**
     * Reports a cache-level failure with an empty FILE. The per-item error broadcasts, by
     * contrast, put the source URI in FILE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelvario.chandranandini.serialindia.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name string under STATUS, with the item in FILE.
     */
    final void broadcastStatus(String file, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.pelvario.chandranandini.serialindia.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelvario.chandranandini.serialindia.extra.STATUS", status.name());
        intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Returns false for a null map, an empty URI, unavailable storage or an item that is not
     * cached. Otherwise it returns true, which does not mean the file is gone yet: the actual
     * delete runs in DeleteFileTask, and its outcome arrives as a DELETED or ERROR broadcast.
     */
    public final boolean deleteAudio(final String fromUri) {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0 || !CacheSettings.isStorageAvailable() || !this.cache.isCached(fromUri)) {
            return false;
        }
        final String audioFile = this.cache.getFilePath(fromUri);
        // With no recorded path there is nothing to remove. It reports success without touching
        // the item state.
        if (audioFile == null || audioFile.length() <= 0) {
            return true;
        }
        File audio = new File(audioFile);
        // The file is already missing, so the item is reset right away. In this case no DELETED
        // broadcast is sent.
        if (!audio.exists()) {
            this.cache.setDownloaded(fromUri, false);
            this.cache.setState(fromUri, CacheItem.CacheState.READY);
            return true;
        }
        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                // On success the item goes back to not downloaded and READY, and the broadcast
                // carries both the source URI and the deleted path.
                if (success) {
                    AudioCacheService.this.cache.setDownloaded(fromUri, false);
                    AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pelvario.chandranandini.serialindia.AudioCache.broadcast.DELETED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.pelvario.chandranandini.serialindia.extra.TO_PATH", audioFile);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    return;
                }
                // On failure the message names the file path, while FILE carries the source URI,
                // as in the other per-item errors.
                String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, audioFile);
                Intent broadcast = new Intent();
                broadcast.setAction("com.pelvario.chandranandini.serialindia.AudioCache.broadcast.ERROR");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.pelvario.chandranandini.serialindia.extra.ERROR_MESSAGE", message);
                broadcast.putExtra("com.pelvario.chandranandini.serialindia.extra.FILE", fromUri);
                AudioCacheService.this.sendBroadcast(broadcast);
            }
        }).execute(audioFile);
        return true;
    }

    /**
     * Only an item in the DOWNLOADING state gets a cancel request sent to FileDownloader. QUEUED
     * items and all other states are left alone.
     */
    public final void cancelDownload(String fromURI) {
        if (this.cache != null && fromURI != null && fromURI.length() > 0) {
            CacheItem.CacheState state = this.cache.getState(fromURI);
            if (state != CacheItem.CacheState.QUEUED) {
                if (state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.pelvario.chandranandini.serialindia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", fromURI);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true when a download was started or the file is already present, and false for bad
     * input or unavailable storage. Example: with force false, a cached item whose file exists
     * gets ALREADY_IN_CACHE and no download. A cached item whose file is missing falls through and
     * is downloaded again.
     */
    public final boolean download(String fromURI, boolean force, boolean autoplay) {
        if (this.cache == null || fromURI == null || fromURI.length() <= 0) {
            return false;
        }
        if (!force && this.cache.isCached(fromURI)) {
            String toPath = this.cache.getFilePath(fromURI);
            if (new File(toPath).exists()) {
                this.cache.setState(fromURI, CacheItem.CacheState.READY);
                Intent broadcast = new Intent();
                broadcast.setAction("com.pelvario.chandranandini.serialindia.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", fromURI);
                broadcast.putExtra("com.pelvario.chandranandini.serialindia.extra.TO_PATH", toPath);
                broadcast.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
                return true;
            }
        }
        if (!CacheSettings.isStorageAvailable()) {
            return false;
        }
        // The item is marked QUEUED before the downloader is started, so cancelDownload ignores it
        // until the downloader reports DOWNLOADING.
        this.cache.setState(fromURI, CacheItem.CacheState.QUEUED);
        // Creates the cache folder before the downloader writes into it.
        new File(this.cache.getCacheFolder()).mkdirs();
        String tempPath = this.cache.getTempPath(fromURI);
        // The temp path is stored first, and TO_PATH is then read back through getFilePath, so the
        // downloader writes to whatever path the map reports after that update.
        this.cache.setPath(fromURI, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI", fromURI);
        intent.putExtra("com.pelvario.chandranandini.serialindia.extra.TO_PATH", this.cache.getFilePath(fromURI));
        // Asks for audio content and lists text/html as a type to reject, with OVERWRITE fixed to
        // false.
        intent.putExtra("com.pelvario.chandranandini.serialindia.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.pelvario.chandranandini.serialindia.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.pelvario.chandranandini.serialindia.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        return true;
    }

    /**
     * This and the getters and setters below forward to the current map. When the map is null, as
     * after onDestroy, the getters return empty strings, NONE, an empty item or false, and the
     * setters do nothing.
     */
    @Override
    public final String getCacheFolder() {
        return this.cache != null ? this.cache.getCacheFolder() : "";
    }

    @Override
    public final CacheItem getItem(String fromURI) {
        return this.cache != null ? this.cache.getItem(fromURI) : CacheItem.empty();
    }

    @Override
    public final CacheItem.CacheState getState(String fromURI) {
        return this.cache != null ? this.cache.getState(fromURI) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromURI) {
        return this.cache != null ? this.cache.getFilePath(fromURI) : "";
    }

    @Override
    public final String getFileName(String f) {
        return this.cache != null ? this.cache.getFileName(f) : "";
    }

    @Override
    public final String getTempPath(String f) {
        return this.cache != null ? this.cache.getTempPath(f) : "";
    }

    @Override
    public final boolean isCached(String fromURI) {
        return this.cache != null && this.cache.isCached(fromURI);
    }

    @Override
    public final boolean isKnown(String fromURI) {
        return this.cache != null && this.cache.isKnown(fromURI);
    }

    /**
     * Starts the loader for a non-empty name unless that same name is already loading. loadingName
     * is set before startService so that the LOADED reply matches it.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.loadingName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME", filename);
            this.loading = true;
            this.loadingName = filename;
            startService(intent);
            // Loading the pending file directly satisfies the pending request, so it is cleared.
            if (filename.equals(this.pendingLoadName)) {
                this.pendingLoadName = "";
            }
        }
    }

    /**
     * Sends the whole map to the saver as a parcelable extra and records the target name. A second
     * request for the name already being saved is ignored.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.savingName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.pelvario.chandranandini.serialindia.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME", filename);
            this.saving = true;
            this.savingName = filename;
            startService(intent);
        }
    }

    /**
     * Three cases for a non-empty name. If nothing is loaded yet, it loads directly. If another
     * file is loaded, it saves first. If the same file is loaded, it only drops any pending
     * switch.
     */
    public final void requestCache(String filename) {
        if (filename.length() > 0) {
            if (this.loadedName == null || this.loadedName.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(this.loadedName)) {
                // Save the current cache first; the requested one is loaded once saving ends.
                this.pendingLoadName = filename;
                saveCache(this.loadedName);
            } else {
                this.pendingLoadName = "";
            }
        }
    }

    @Override
    public final void setPath(String fromURI, String path) {
        if (this.cache != null) {
            this.cache.setPath(fromURI, path);
        }
    }

    @Override
    public final void setDownloaded(String fromURI, boolean status) {
        if (this.cache != null) {
            this.cache.setDownloaded(fromURI, status);
        }
    }

    @Override
    public final void setProgress(String fromURI, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(fromURI, progress);
        }
    }

    @Override
    public final void setState(String fromURI, int progress, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setState(fromURI, progress, status);
        }
    }

    @Override
    public final void setState(String fromURI, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setState(fromURI, status);
        }
    }

    /**
     * Stores only the external listener. The map keeps the internal listener, which broadcasts
     * each change and then calls this one.
     */
    @Override
    public final void setStatusListener(CacheSession.StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Each bind returns a new binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Replaces a null or EMPTY map with a fresh one and attaches the broadcasting listener. It
     * then registers each of the three receivers once, resetting that receiver's in-flight load or
     * save state when it registers.
     */
    @Override
    public void onCreate() {
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        this.cache.setStatusListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String file, CacheItem.CacheState status) {
                AudioCacheService.this.broadcastStatus(file, status);
                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(file, status);
                }
            }
        });
        if (this.downloaderReceiver == null) {
            IntentFilter actions = new IntentFilter("com.pelvario.chandranandini.serialindia.FileDownloader.broadcast.DOWNLOADED");
            actions.addAction("com.pelvario.chandranandini.serialindia.FileDownloader.broadcast.DOWNLOADING");
            actions.addAction("com.pelvario.chandranandini.serialindia.FileDownloader.broadcast.CANCELLED");
            actions.addAction("com.pelvario.chandranandini.serialindia.FileDownloader.broadcast.ERROR");
            // The DEFAULT category here matches the category added to every broadcast the helpers
            // send.
            actions.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerReceiver(this.downloaderReceiver, actions);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter actions = new IntentFilter("com.pelvario.chandranandini.serialindia.AudioCacheSaver.broadcast.SAVED");
            actions.addAction("com.pelvario.chandranandini.serialindia.AudioCacheSaver.broadcast.CANCELLED");
            actions.addAction("com.pelvario.chandranandini.serialindia.AudioCacheSaver.broadcast.ERROR");
            actions.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerReceiver(this.saverReceiver, actions);
                this.saving = false;
                this.savingName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter actions = new IntentFilter("com.pelvario.chandranandini.serialindia.AudioCacheLoader.broadcast.LOADED");
            actions.addAction("com.pelvario.chandranandini.serialindia.AudioCacheLoader.broadcast.CANCELLED");
            actions.addAction("com.pelvario.chandranandini.serialindia.AudioCacheLoader.broadcast.ERROR");
            actions.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerReceiver(this.loaderReceiver, actions);
                this.loading = false;
                this.loadingName = "";
            }
        }
    }

    /**
     * Unregisters the receivers before calling saveCache, so the saver's reply to this final save
     * is not handled by this instance. When loadedName is empty, saveCache does nothing.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingName = "";
        }
        saveCache(this.loadedName);
        if (this.cache != null) {
            // The map's listener is removed before the reference is dropped, so later changes to
            // that object no longer reach this service.
            this.cache.setStatusListener(null);
        }
        this.cache = null;
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * SAVE_CACHE and LOAD_CACHE fall back to a fixed default cache file name when FILENAME is
     * missing or empty. DOWNLOAD passes the OVERWRITE extra as the force flag.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String cacheFile;
        if (action.equals("com.pelvario.chandranandini.serialindia.AudioCache.action.START")) {
        } else if (action.equals("com.pelvario.chandranandini.serialindia.AudioCache.action.SAVE_CACHE")) {
            cacheFile = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME");
            if (cacheFile == null || cacheFile.length() == 0) {
                cacheFile = "com.pelvario.chandranandini.serialindia_cache.dat";
            }
            saveCache(cacheFile);
        } else if (action.equals("com.pelvario.chandranandini.serialindia.AudioCache.action.LOAD_CACHE")) {
            cacheFile = intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.FILENAME");
            if (cacheFile == null || cacheFile.length() == 0) {
                cacheFile = "com.pelvario.chandranandini.serialindia_cache.dat";
            }
            loadCache(cacheFile);
        } else if (action.equals("com.pelvario.chandranandini.serialindia.AudioCache.action.SET_ITEM")) {
        } else {
            if (action.equals("com.pelvario.chandranandini.serialindia.AudioCache.action.DOWNLOAD")) {
                download(intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI"), intent.getBooleanExtra("com.pelvario.chandranandini.serialindia.extra.OVERWRITE", false), intent.getBooleanExtra("com.pelvario.chandranandini.serialindia.extra.AUTOPLAY", false));
            } else if (action.equals("com.pelvario.chandranandini.serialindia.AudioCache.action.DELETE")) {
                deleteAudio(intent.getStringExtra("com.pelvario.chandranandini.serialindia.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY
        return 2;
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
