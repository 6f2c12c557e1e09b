/*
 * Keeps one MediaPlayer and one playlist and changes them only on the main thread. Start commands
 * and the playlist manager's static hand-over calls both end in play. Play either resumes the
 * paused current item or releases the player and prepares a new one through startTrack. The
 * prepared, completion and error callbacks then move playback to Playing, on to the next track, or
 * to Stopped with an error broadcast. Every state change goes through setState, so the playlist
 * and the broadcasts always see the same state.
 */
package com.cyrevik.ahmed_alajmi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind it through LocalBinder and
 * drive it with the START, PLAY, PAUSE, STOP, PREVIOUS and NEXT actions. Every change is sent as a
 * local broadcast with category DEFAULT: STATE_CHANGED (STATE, a PlaybackState name),
 * NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), POSITION_CHANGED (SEEK_POSITION), TRACK_CHANGED and
 * ERROR (ERROR_MESSAGE).
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared. Position, duration and seeking work only
     * in Playing or Paused.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * onStartCommand has no branch for START, so a START intent only starts the service.
     */
    public static final String ACTION_START = "com.cyrevik.ahmed_alajmi.audio.action.START";
    public static final String ACTION_PLAY = "com.cyrevik.ahmed_alajmi.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.cyrevik.ahmed_alajmi.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.cyrevik.ahmed_alajmi.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.cyrevik.ahmed_alajmi.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.cyrevik.ahmed_alajmi.audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = "com.cyrevik.ahmed_alajmi.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.cyrevik.ahmed_alajmi.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.cyrevik.ahmed_alajmi.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.cyrevik.ahmed_alajmi.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.cyrevik.ahmed_alajmi.broadcast.ERROR";

    /**
     * TRACK_INDEX, PLAYLIST_ID and PLAYLIST_LOAD_INTENT are read from PLAY intents. The others are
     * put on outgoing broadcasts.
     */
    public static final String EXTRA_TRACK_INDEX = "com.cyrevik.ahmed_alajmi.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.cyrevik.ahmed_alajmi.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.cyrevik.ahmed_alajmi.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.cyrevik.ahmed_alajmi.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.cyrevik.ahmed_alajmi.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.cyrevik.ahmed_alajmi.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.cyrevik.ahmed_alajmi.extra.ERROR_MESSAGE";

    /**
     * The shared cache map file; a track that this map holds is played from its file.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The running service, so that the playlist manager's static calls can reach it.
     */
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in milliseconds, when auto-resume is on. It is used
     * once and then goes back to 0.
     */
    public int startPosition;

    /**
     * Bound to the main looper, so handOver moves playPending off the manager's worker thread onto
     * the thread that runs commands and player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * Only setState changes this, except onDestroy, which sets Stopped without a broadcast.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /**
     * The item last given to startTrack. It is not cleared by releasePlayer, so play also checks
     * that a player exists before resuming.
     */
    private AudioItem currentItem;
    /**
     * Set only when startTrack falls through to the uri branch. releasePlayer clears it.
     */
    private boolean streaming;
    private boolean autoResume;
    private String nowPlayingText = "";

    /**
     * A PLAY for a playlist that this service does not hold waits here until the playlist
     * manager hands that playlist over. A track index of -1 means the playlist's current one.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published here so that handOver can reach this service once it exists.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playStep(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playStep(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        }
        // If the process is killed, the system does not recreate the service until a new intent
        // arrives, so a waiting request is not replayed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The static reference is cleared only if it still points here, so a newer instance that
        // replaced it keeps it.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        state = PlaybackState.Stopped;
        super.onDestroy();
    }

    /**
     * Plays the track that PREVIOUS or NEXT moved to; -1, no such track, changes nothing.
     */
    private void playStep(int index) {
        if (index != -1) {
            play(index);
        }
    }

    /**
     * Called by the playlist manager, on its worker thread, once it has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist manager, on its worker thread, once it has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Reads instance once into a local, so an onDestroy clearing it cannot null it between the
     * check and the post.
     */
    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(() -> service.playPending(playlist));
        }
    }

    /**
     * Plays the waiting request once its playlist arrives. A playlist that does not hold the
     * track yet (an expansion still empty, say) leaves the request waiting.
     */
    private void playPending(Playlist loaded) {
        // Every playlist except the awaited one is ignored, including every hand-over when nothing
        // is waiting.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        // Example: a PLAY with a PLAYLIST_ID and no TRACK_INDEX stored -1, so the loaded
        // playlist's current index is used. If that is also -1, track 0 plays.
        int index = pendingTrackIndex != -1 ? pendingTrackIndex : loaded.getCurrentIndex();
        if (index == -1) {
            index = 0;
        }
        if (!loaded.isValidIndex(index)) {
            return;
        }
        // Cleared only after both checks pass, so a failed check leaves the request for the next
        // hand-over of this id.
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        setPlaylist(loaded);
        play(index);
    }

    /**
     * PLAY plays TRACK_INDEX, by default the playlist's current track. A PLAYLIST_ID other than the
     * held playlist's is kept waiting, and PLAYLIST_LOAD_INTENT is sent to have it loaded.
     */
    private void onPlayRequest(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request with no PLAYLIST_ID always goes to the held playlist. A request with an id
        // waits when no playlist is held or the ids differ.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // With no load intent nothing is sent, and the request waits for a hand-over of that
            // id.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent can never deliver the playlist, so the request is dropped
                    // and an error is broadcast.
                    pendingPlaylistId = null;
                    sendError(getString(R.string.error_playing_track));
                }
            }
            return;
        }
        // A PLAY for the held playlist replaces any earlier waiting request.
        pendingPlaylistId = null;
        if (playlist != null) {
            // TRACK_INDEX defaults to the current index, which may be -1. play turns -1 into track
            // 0.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        }
    }

    /**
     * Plays track index of the playlist; an index of -1 means the first track. Paused on that
     * track, playback resumes; already preparing or playing it, nothing changes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The current index moves before the resume check, so the playlist follows the request
        // even when the player is left as it is.
        playlist.setCurrentIndex(index);
        // Uses equals rather than identity. A repeated PLAY for an equal item while Preparing or
        // Playing does not restart it.
        if (player != null && item.equals(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(item);
    }

    /**
     * Prepares item asynchronously: an asset from the assets (under the playlist's folder when
     * set), a track that the cache holds from its file, anything else streamed from its uri.
     */
    private void startTrack(AudioItem item) {
        // The old player is released first, so only one player exists at a time. This also clears
        // streaming before the source is chosen.
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        // Listeners are set before prepareAsync, so no prepared or error callback is missed.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedPath;
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "a" and uri "b.mp3" open the asset path "a/b.mp3". A null or
                // empty folder opens the uri as given.
                String path = folder != null && folder.length() > 0 ? new File(folder, item.uri).getPath() : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // setDataSource no longer needs the descriptor once it returns, so it is
                    // closed in finally, also when the call throws.
                    afd.close();
                }
            } else if ((cachedPath = getCachedPath(item.uri)) != null) {
                player.setDataSource(cachedPath);
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
                streaming = true;
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // onPrepared arrives through this thread's looper, so these three broadcasts go out before
        // Playing.
        setState(PlaybackState.Preparing);
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(textIntent);
        send(new Intent(BROADCAST_TRACK_CHANGED));
    }

    /**
     * The path of uri's file when the shared cache map holds it and the file is there, else null.
     */
    private static String getCachedPath(String uri) {
        // Looked up on each call rather than kept, so a track cached while the service runs is
        // found.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cacheMap != null && cacheMap.isCached(uri)) {
            String path = cacheMap.getPath(uri);
            // A map entry whose file has been removed falls back to streaming instead of failing.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // In any other state, Preparing included, a pause does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The player is released even when already Stopped. The Stopped broadcast is sent only
        // when the state actually changes.
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // Bound clients keep the service alive; otherwise nothing is left for it to do.
        stopSelf();
    }

    private void fail() {
        // stop runs first, so clients receive Stopped before the error.
        stop();
        sendError(getString(R.string.error_playing_track));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Example: with autoResume on and startPosition 90000, the track starts at 90 seconds.
        // With autoResume off, the value is discarded unused.
        if (autoResume && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist picks the next one (the same one when repeating it); when
     * there is none, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat mode. A result of -1, or no item at that
        // index, ends playback through stop, which also calls stopSelf.
        int index = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (index == -1) {
            stop();
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        // Calls startTrack instead of play. The state is still Playing here, so play would ignore
        // a repeated item that equals the current one.
        startTrack(item);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's playerState equal to the service's state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries this category. A receiver's filter must list DEFAULT, because an
        // intent matches a filter only if the filter holds all of the intent's categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True once the track is prepared: while it plays or is paused.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True while the current track comes from its uri rather than an asset or a cached file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * In milliseconds; -1 when unknown.
     */
    public int getCurrentPosition() {
        // Playing and Paused are set only while player is non-null, so this check also covers the
        // null player of Stopped.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 when unknown, as for a live stream.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Moves the prepared track to ms and broadcasts the new position.
     */
    public void seekTo(int ms) {
        if (isPrepared()) {
            // The broadcast carries the requested position at once, without waiting for the seek
            // to finish.
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            send(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the player, so a track already playing continues.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * When on, the next prepared track starts at startPosition.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * With no playlist held, the mode is dropped and getRepeatMode reports OFF.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
