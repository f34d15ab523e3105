/*
 * Plays one MediaPlayer at a time for the item the Playlist points at. Commands arrive as start
 * intents in onStartCommand or as direct calls from bound screens. play, skip and rewind set the
 * playlist's index and go through playItem, which releases the old player, creates a new one with
 * createPlayer and prepares it asynchronously. The prepared, completion and error listeners ignore
 * callbacks from any player that is no longer mediaPlayer, so a late callback from a released
 * player cannot touch the current one. Each state change goes through setState, which copies the
 * state into the playlist and broadcasts it. While Playing, positionUpdater broadcasts the
 * position every second on the main looper.
 */
package com.pelvario.chandranandini.serialindia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the current item of a playlist through MediaPlayer. Started with the play/pause/stop/
 * skip/rewind actions and bound by the screens (same process), it broadcasts its state, the
 * position while playing, the now-playing text, track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * The states move from Stopped to Preparing (playItem, playUrl), then to Playing (onPrepared),
     * and between Playing and Paused (pause, resume); stop returns to Stopped from any state.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    enum PlayerFocusType { NO_FOCUS, FOCUS, NO_DUCK }

    /**
     * Asks the AudioManager for focus on the music stream.
     */
    static class FocusHelper {
        private final AudioManager audioManager;
        private final AudioManager.OnAudioFocusChangeListener listener;

        FocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            this.listener = listener;
        }

        /**
         * Returns true only when the request is granted at once; any other result leaves the
         * caller's focusState unchanged.
         */
        boolean requestFocus(int durationHint) {
            return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(listener);
        }
    }

    /**
     * The MediaPlayer as a MediaPlayerInterface; a live stream cannot seek.
     */
    private final class PlayerWrapper implements MediaPlayerInterface {
        private final MediaPlayer mediaPlayer;
        private final boolean live;

        PlayerWrapper(MediaPlayer mediaPlayer, boolean live) {
            this.mediaPlayer = mediaPlayer;
            this.live = live;
        }

        @Override
        public boolean hasCapability(Capability capability) {
            // SEEK_TO is the only capability ever reported, and only while this wrapper's player
            // is still the service's current one and has finished preparing, so a wrapper kept
            // after releasePlayer refuses to seek a released player.
            return capability == Capability.SEEK_TO && !live && prepared && mediaPlayer == AudioService.this.mediaPlayer;
        }

        @Override
        public void seekTo(int ms) {
            mediaPlayer.seekTo(ms);
        }
    }

    private static final String PACKAGE = "com.pelvario.chandranandini.serialindia";
    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "audio";
    private static final int POSITION_INTERVAL = 1000;

    // Start offset (ms) of the next play request, 0 = from the beginning
    public int startIndex = 0;

    PlayerState playerState = PlayerState.Stopped;
    /**
     * Wraps mediaPlayer; createPlayer sets it and releasePlayer clears it together with
     * mediaPlayer.
     */
    MediaPlayerInterface player;
    PlayerFocusType focusState = PlayerFocusType.NO_FOCUS;
    FocusHelper focus;

    private Playlist playlist;
    private boolean autoPlay;
    /**
     * The item loaded into mediaPlayer; null after stop and while a bare URL from playUrl plays.
     */
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    /**
     * True from the current player's prepared callback until the next createPlayer or
     * releasePlayer; hasTrack, and through it pause, getDuration and getPosition, depend on it.
     */
    private boolean prepared;
    /**
     * The last text sent by updateNowPlayingText; it starts as "" so nothing is sent until a title
     * appears.
     */
    private String nowPlayingText = "";
    private Handler handler;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable re-posts itself only while Playing, so the chain ends by itself after a
            // pause or stop; getPosition sends -1 if there is no prepared track.
            if (playerState == PlayerState.Playing) {
                Intent intent = newBroadcast("POSITION_CHANGED");
                intent.putExtra(PACKAGE + ".extra.SEEK_POSITION", getPosition());
                sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Losing focus, for good or for a while, clears focusState and pauses but
                    // keeps the notification. Regaining focus does not resume playback; the next
                    // startPlayer asks for focus again.
                    focusState = PlayerFocusType.NO_FOCUS;
                    pauseIfPlaying();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (mediaPlayer != null) {
                        // Ducking lowers both channels to 20 % volume; the AUDIOFOCUS_GAIN case
                        // sets them back to full.
                        mediaPlayer.setVolume(0.2f, 0.2f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (mediaPlayer != null) {
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != mediaPlayer) {
                return;
            }
            prepared = true;
            // The seek runs before start. For example, startIndex 90000 on a prepared file starts
            // playback at 1:30, while on a live stream the capability check fails and playback
            // begins at the live point. startIndex is reset either way, so an offset applies to
            // one request only.
            if (startIndex > 0 && player.hasCapability(MediaPlayerInterface.Capability.SEEK_TO)) {
                player.seekTo(startIndex);
            }
            startIndex = 0;
            // Calls the service's own onPrepared, which sets Playing, posts the notification and
            // starts the player.
            AudioService.this.onPrepared(mp);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == mediaPlayer) {
                onTrackCompleted();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == mediaPlayer) {
                onPlayerError();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and advance the playlist.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A main-looper handler runs positionUpdater on the same thread as the lifecycle callbacks
        // and the command methods.
        handler = new Handler(Looper.getMainLooper());
        focus = new FocusHelper(this, focusListener);
    }

    @Override
    public void onDestroy() {
        // Unlike stop, this neither changes the state nor broadcasts.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        if (focus != null) {
            focus.abandonFocus();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and unknown actions are ignored. START_NOT_STICKY keeps the system from
        // restarting the service with a null intent after killing it.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                // A PAUSE intent keeps the notification on screen.
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state and the notification are set before start, so listeners already see Playing
        // when sound begins.
        setState(PlayerState.Playing);
        updateNotification(getTitle());
        startPlayer();
    }

    /*
     * Actions
     */

    public String getPlayAction() {
        return PACKAGE + ".audio.action.PLAY";
    }

    public String getPauseAction() {
        return PACKAGE + ".audio.action.PAUSE";
    }

    public String getStopAction() {
        return PACKAGE + ".audio.action.STOP";
    }

    public String getSkipAction() {
        return PACKAGE + ".audio.action.SKIP";
    }

    public String getRewindAction() {
        return PACKAGE + ".audio.action.REWIND";
    }

    /**
     * Next and previous are aliases of skip and rewind.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    int getServiceId() {
        return 1;
    }

    /**
     * The same id goes to every startForeground call, so each update replaces the one
     * notification.
     */
    int getNotificationId() {
        return 2;
    }

    /*
     * State seen by the screens
     */

    public PlayerState getState() {
        return playerState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        // The comparison is by identity, so setting the same instance again does not restart. With
        // autoPlay on, a new non-null playlist starts through play(null) at its current index, or
        // at 0 if it has none.
        boolean changed = p != playlist;
        playlist = p;
        if (autoPlay && changed && p != null) {
            play(null);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // "" while Stopped, otherwise the item's title, or "" if there is no title.
        return playerState == PlayerState.Stopped ? "" : getTitle();
    }

    String getTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public boolean hasTrack() {
        return mediaPlayer != null && prepared;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        // True only while Playing a STREAM item.
        return isPlaying() && currentItem != null && currentItem.source != null && currentItem.source.isLive();
    }

    public int getDuration() {
        // -1 until the current player has been prepared.
        return hasTrack() ? mediaPlayer.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // Ignored silently when there is no player, the player is still preparing, or the item is
        // live.
        if (player != null && player.hasCapability(MediaPlayerInterface.Capability.SEEK_TO)) {
            player.seekTo(ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /*
     * Hooks for subclasses
     */

    protected void onPlayerStarted() {
    }

    protected void onPlayerStopped() {
    }

    protected void onPlayerPaused() {
    }

    /**
     * releasePlayer calls this only when a player existed.
     */
    protected void onPlayerReleased() {
    }

    /**
     * Called before a remote file is played; files are streamed, so nothing is downloaded here.
     */
    protected void download(String url, long sizeKb) {
    }

    /**
     * Loads a URL (remote file or stream) into a new player and prepares it.
     */
    protected void loadUrl(String url) {
        // live comes from currentItem, so a bare URL from playUrl (currentItem null) is treated as
        // seekable.
        boolean live = currentItem != null && currentItem.source != null && currentItem.source.isLive();
        MediaPlayer mp = createPlayer(live);
        try {
            mp.setDataSource(url);
            mp.prepareAsync();
        } catch (IOException e) {
            onPlayerError();
        }
    }

    /*
     * Commands
     */

    /**
     * Plays item TRACK_INDEX of the held playlist (-1 = the current item, or the first). The item
     * already loaded resumes when paused and goes on when playing.
     */
    void play(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: TRACK_INDEX is absent and the current index is 3, so item 3 plays; with a
        // current index of -1, item 0 plays.
        int index = intent != null ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
        if (index == -1) {
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        // An invalid index returns before setCurrentIndex, so the playlist stays as it was.
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // If the requested item has the same uri as the loaded item, a paused player resumes from
        // its position and a playing or preparing one is left alone. Any other case reloads the
        // item from the start.
        if (mediaPlayer != null && AudioItem.areSame(item, currentItem)) {
            if (playerState == PlayerState.Paused) {
                resume();
                return;
            }
            if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
                return;
            }
        }
        playItem(item);
    }

    void pause(boolean keepNotification) {
        // Needs both the Playing state and a prepared player.
        if (playerState != PlayerState.Playing || !hasTrack()) {
            return;
        }
        mediaPlayer.pause();
        handler.removeCallbacks(positionUpdater);
        setState(PlayerState.Paused);
        // With keepNotification the service leaves the foreground but the notification stays;
        // otherwise the notification is removed.
        stopForeground(!keepNotification);
        onPlayerPaused();
    }

    void skip() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // playCurrent then loads whatever item the playlist points at after advancing, or stops if
        // it points at none.
        playlist.advance(Playlist.AdvanceTrigger.MANUAL);
        playCurrent();
    }

    void rewind() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        playlist.previous();
        playCurrent();
    }

    void stop() {
        // The steps run in order: updates stop, the player is released, focus is given up, the
        // foreground ends, then Stopped is broadcast. Because of this, the now-playing text is
        // broadcast as "".
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        currentItem = null;
        if (focus != null) {
            focus.abandonFocus();
        }
        focusState = PlayerFocusType.NO_FOCUS;
        stopForeground(true);
        setState(PlayerState.Stopped);
        onPlayerStopped();
        // While screens are still bound, stopSelf does not end the service; it ends when the last
        // one unbinds.
        stopSelf();
    }

    /**
     * Plays the URL in the intent's data.
     */
    void playUrl(Intent intent) {
        // A null data string is ignored. With currentItem null the title is "" and the URL is
        // treated as not live.
        String url = intent.getDataString();
        if (url == null) {
            return;
        }
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Preparing);
        loadUrl(url);
    }

    void pauseIfPlaying() {
        if (playerState == PlayerState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playerState == PlayerState.Paused) {
            resume();
        }
    }

    void requestAudioFocus() {
        // Focus is asked for only when not already held. A refused request leaves NO_FOCUS, and
        // startPlayer starts playback anyway.
        if (focusState != PlayerFocusType.FOCUS && focus != null) {
            if (focus.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                focusState = PlayerFocusType.FOCUS;
            }
        }
    }

    void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // Keeps the playlist's copy of the state in step with the service.
            playlist.playerState = state;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(PACKAGE + ".extra.STATE", state.name());
        // The PLAYER_TYPE extra has the same value for every state.
        intent.putExtra(PACKAGE + ".extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        sendBroadcast(intent);
        // This runs after the state is stored because getNowPlayingText reads playerState.
        updateNowPlayingText();
    }

    /**
     * Posts the foreground notification with the given text.
     */
    void updateNotification(String text) {
        // Creating a channel with an existing id does not add a second channel, so this can run on
        // every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .build();
        startForeground(getNotificationId(), notification);
    }

    /**
     * Starts the prepared player, asks for audio focus and starts the position broadcasts.
     */
    void startPlayer() {
        // Does nothing until the player is prepared.
        if (!hasTrack()) {
            return;
        }
        requestAudioFocus();
        mediaPlayer.start();
        onPlayerStarted();
        // Removing before posting keeps a single update chain when playback resumes.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /*
     * Internals
     */

    private void resume() {
        setState(PlayerState.Playing);
        updateNotification(getTitle());
        startPlayer();
    }

    private void playCurrent() {
        // A null current item (nothing to play) stops the service.
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            playItem(item);
        } else {
            stop();
        }
    }

    /**
     * Loads the item into a new player; playback starts when it is prepared.
     */
    private void playItem(AudioItem item) {
        // TRACK_CHANGED is sent after currentItem is set and before Preparing, so receivers can
        // read the new item when the state arrives.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        currentItem = item;
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        setState(PlayerState.Preparing);
        if (item.isAsset()) {
            loadAsset(item);
        } else {
            // The download hook runs only for FILE items and always gets size 0.
            if (item.isCacheable()) {
                download(item.uri, 0);
            }
            loadUrl(item.uri);
        }
    }

    private void loadAsset(AudioItem item) {
        String folder = playlist != null ? playlist.folder : null;
        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; with a null or empty folder
        // the path is just "a.mp3".
        String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
        MediaPlayer mp = createPlayer(false);
        try {
            AssetFileDescriptor fd = getAssets().openFd(path);
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // Closing right after setDataSource is allowed because MediaPlayer keeps its own
            // duplicate of the descriptor.
            fd.close();
            mp.prepareAsync();
        } catch (IOException e) {
            onPlayerError();
        }
    }

    private MediaPlayer createPlayer(boolean live) {
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(preparedListener);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);
        // mediaPlayer is set before preparing starts, so the listeners' identity checks accept
        // only this player; callers release the previous one first.
        mediaPlayer = mp;
        player = new PlayerWrapper(mp, live);
        prepared = false;
        return mp;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // Released players are dropped together with their wrapper and the prepared flag.
            mediaPlayer.release();
            mediaPlayer = null;
            player = null;
            prepared = false;
            onPlayerReleased();
        }
    }

    /**
     * End of track: the playlist moves on by its repeat mode; at the end of the list (repeat off)
     * playback stops.
     */
    private void onTrackCompleted() {
        handler.removeCallbacks(positionUpdater);
        if (playlist == null) {
            stop();
            return;
        }
        // The playlist moves on with trigger COMPLETED. A new valid index plays that item. The
        // same index plays again only when repeat is not OFF, and an invalid index stops. Example:
        // with repeat OFF, if the index stays at 2 on the last track, playback stops.
        int before = playlist.getCurrentIndex();
        playlist.advance(Playlist.AdvanceTrigger.COMPLETED);
        int after = playlist.getCurrentIndex();
        if (playlist.isValidIndex(after)
                && (after != before || playlist.repeatMode != Playlist.RepeatMode.OFF)) {
            playCurrent();
        } else {
            stop();
        }
    }

    private void onPlayerError() {
        // The title is read before stop, because stop clears currentItem and the message would
        // otherwise say "Unable to play ".
        String title = getTitle();
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", "Unable to play " + title);
        sendBroadcast(intent);
    }

    private void updateNowPlayingText() {
        String text = getNowPlayingText();
        // A broadcast goes out only when the text really changes.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", text);
            sendBroadcast(intent);
        }
    }

    private static Intent newBroadcast(String name) {
        // For example, "STATE_CHANGED" becomes PACKAGE + ".broadcast.STATE_CHANGED".
        Intent intent = new Intent(PACKAGE + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
