package com.cyrevik.ahmed_alajmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService: onHandleIntent handles one intent at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread. The status is mirrored in
 * SharedPreferences, so other components can read it through the static helpers without a service
 * instance.
 */
public class Audio23503_PlaylistManager extends IntentService { 

    // Intent's actions
    private static final String ACTION_LOAD = 
            "com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
            "com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.action.SAVE" ;
    private static final String ACTION_CANCEL =
            "com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.action.CANCEL";

    // Intent's extra keys
    private static final String EXTRA_FILENAME =
            "com.cyrevik.ahmed_alajmi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.cyrevik.ahmed_alajmi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
            "com.cyrevik.ahmed_alajmi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "com.cyrevik.ahmed_alajmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.cyrevik.ahmed_alajmi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.cyrevik.ahmed_alajmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.cyrevik.ahmed_alajmi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Status reported in broadcasts
    private static final String EXTRA_STATUS = 
            "com.cyrevik.ahmed_alajmi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = 
            "com.cyrevik.ahmed_alajmi.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcasting related actions
    private static final String BROADCAST_PLAYLIST_LOADED = 
            "com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            "com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
            "com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = 
            "com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.broadcast.ERROR";

    // Status of PlaylistManager, also held in SharedPreferences
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private static final String PREFS_STATUS_NAME =
            "com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager";
    private static final String PREFS_STATUS_KEY =
            "STATUS";

    // Playlist file being loaded or saved, and expander of the current playlist
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
     * is never reset, so every later intent this instance handles is treated as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcaster;

    // Playlist last loaded or expanded; its ID is sent in the broadcasts
    private static Playlist currentPlaylist;

    /*
     * Object methods
     */
    
    /**
     * Creates an intent to load a playlist with no age limit.
     * 
     * @param filename      filename of playlist to be loaded
     * @return              filled-up intent
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio23503_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist. An intent without this extra gets
        // the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    /**
     * Instantiates a new {@link Playlist} from desired file stored in internal
     * memory.
     * 
     * @param filename  the name of the file to be loaded
     * 
     * @return          the loaded {@link Playlist}, if desired file was found
     *                  and maximum playlist aging was not exceeded
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        Playlist playlist =null;

        // Held in a field so onStartCommand and onDestroy can mark it cancelled while the load
        // runs.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null)
            try {

                // Taken before loading, so the age does not include the load time.
                long t0 = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // Returns null without setting a new status. onHandleIntent checks for
                // cancellation right after this returns.
                if (playlistFile.isCancelled() ||
                        playlistFile.state == Playlist.PlaylistFile.State.ERROR)
                    return null;

                // A negative age, meaning a timestamp later than now, is also stale. Example: with
                // a maxAge of 86,400,000 ms, a file written 25 hours earlier has an age of
                // 90,000,000 and is rejected.
                final long age = t0 - playlistFile.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistManagerStatus.STALE);
                    return null;
                }

                playlist = new Playlist(playlistFile, this);
                setStatus(PlaylistManagerStatus.FRESH);

                // AudioService learns of the playlist before the loaded broadcast is sent.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException fn) {

                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first for NOT_FOUND to be reported.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException ex) {

                ex.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }

        return playlist;
    }

    /**
     * Reads the PlaylistManager status from SharedPreferences.
     * 
     * @param context   Context of the caller
     * @return          The read PlaylistManagerStatus from SharedPreferences
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {

        PlaylistManagerStatus mgrStatus = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_STATUS_NAME, Context.MODE_PRIVATE);

        // valueOf throws IllegalArgumentException for a stored name that matches no constant.
        // Renaming a PlaylistManagerStatus constant therefore breaks values already saved.
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY))
            mgrStatus = PlaylistManagerStatus.valueOf(
                    prefs.getString(PREFS_STATUS_KEY, PlaylistManagerStatus.UNKNOWN.name()));

        return mgrStatus;

    }

    /**
     * Get proper action prefix
     * @return      prefix of this manager's actions
     */
    public static String getActionPrefix() {

        // Must match the prefix of the ACTION_ and BROADCAST_ strings. The EXTRA_ keys use a
        // different prefix.
        return "com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.";
    }

    /**
     * Make a playlist "the current one"
     * @param     playlist that the caller wish to be set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * Saves desired {@link Playlist} object as a playlist file
     * in internal memory storage.
     * 
     * @param playlist  the {@link Playlist} object to be saved. Missing this,
     *                  an error is reported
     * @param filename  the name of the file where playlist is to be saved
     *                  on device internal memory. Missing this, an error
     *                  is reported
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty name, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistManagerStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null)
                return;

            DataOutputStream os = null;
            try {
                // The inner try marks the file ERROR and rethrows, and the finally flushes and
                // closes. The outer catch then falls through to the error status. An IOException
                // from flush or close also ends there.
                try {

                    playlistFile.state = Playlist.PlaylistFile.State.SAVING;
                    os = new DataOutputStream(
                            new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));

                    playlistFile.write(os);
                    playlistFile.state = Playlist.PlaylistFile.State.SAVED;

                } catch (IOException ioex) {

                    playlistFile.state = Playlist.PlaylistFile.State.ERROR;
                    throw ioex;

                } finally {

                    if (os != null) {
                        try {
                            os.flush();
                        } finally {
                            os.close();
                        }
                    }
                }

                setStatus(PlaylistManagerStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcaster.sendBroadcast(intent);

                // Only failures reach the status and broadcast below.
                return;

            } catch (IOException ioex) {

                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Save status for PlaylistManager in preferences.
     * 
     * @param status    desired status
     */
    private void setStatus(PlaylistManagerStatus status) {

        // commit writes synchronously, so readStatus sees the new status once this returns.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_STATUS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }

    }

    /**
     *  Broadcast an error report with the current status.
     *  
     *  @param filename     filename of playlist involved (may be null)
     *  @param playlistId   ID of Playlist instance involved (may be null)
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends whatever status was set last, so callers set the error status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        // Broadcast message to appropriate recipients

        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Return current Playlist instance, as last loaded or expanded
     * 
     * @return            current {@link Playlist} instance
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Does playlist expanding process appear to be running?
     * 
     * @return         true if status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Is playlist loading/expanding process appears to be running?
     * 
     * @return         true if status is LOADING or EXPANDING
     */
    static boolean isLoading(ContextWrapper context) {

        PlaylistManagerStatus mgrStatus = readStatus(context); 
        return (mgrStatus == PlaylistManagerStatus.LOADING
                || mgrStatus == PlaylistManagerStatus.EXPANDING);
    }
    /**
     * Is playlist saving/expanding process appears to be running?
     * 
     * @return         true if status is SAVING or EXPANDING
     */
    static boolean isSaving(ContextWrapper context) {

        PlaylistManagerStatus mgrStatus = readStatus(context); 
        return (mgrStatus == PlaylistManagerStatus.SAVING
                || mgrStatus == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Class's no-arg constructor, naming the worker thread
     */
    public Audio23503_PlaylistManager() {
        super("Audio23503_PlaylistManager");

    }

    /*
     * Methods inherited from Service
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Broadcasts go only to receivers in this process.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Unless saving, mark a pending load or save as cancelled

        if (status != PlaylistManagerStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.State.LOADING ||
                playlistFile.state == Playlist.PlaylistFile.State.SAVING))
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;

        // Similar need on playlist's expansion
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.State.ACTIVE ||
                playlistExpander.state == Playlist.PlaylistExpander.State.STARTED))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename;
        String action;

        if (intent != null) {
            action = intent.getAction();

            // Intent to load a playlist

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistManagerStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: one day
                final long maxAge = 
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // A cancel during the load discards any result. This is checked before the
                    // loaded broadcast.
                    if (cancelled || 
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {

                            Intent playlistLoadedintent = new Intent();
                            playlistLoadedintent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedintent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before broadcasting, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;

                            playlistLoadedintent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(playlistLoadedintent);
                        }
                    } else {

                        // Notify the loader that something went wrong
                        // and recall the filename
                        Intent playlistNotLoadedintent = new Intent();
                        playlistNotLoadedintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        playlistNotLoadedintent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedintent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(playlistNotLoadedintent);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            // Intent to expand current playlist

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistManagerStatus.EXPANDING);

                Playlist playlist = null;
                // A local copy, so the ID, expander settings and AudioService call all use the
                // same playlist even if the static field changes meanwhile.
                Playlist currentPlaylist = Audio23503_PlaylistManager.currentPlaylist;

                if (currentPlaylist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = currentPlaylist.id;

                // Each ID defaults to 0, which names no resource. getStringArray below then throws
                // Resources.NotFoundException unless all four extras are set.
                int trackFilesList =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int trackTitlesList =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int trackDescriptionsList =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesList =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off. A missing one keeps the flag, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ?
                        false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    // No expansion once cancelled; reported below as an error as well
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (currentPlaylist != null) {

                    Resources res = getResources();
                    if (res != null) {

                        // Kept in a field so onStartCommand and onDestroy can cancel it.
                        playlistExpander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.format);

                        if (playlistExpander != null) {

                            String[] trackFiles =
                                    res.getStringArray(trackFilesList);
                            String[] trackTitles =
                                    res.getStringArray(trackTitlesList);
                            String[] trackDescriptions =
                                    res.getStringArray(trackDescriptionsList);
                            String[] trackTypes =
                                    res.getStringArray(trackTypesList);

                            // Copy the source playlist's settings to the expander,
                            // then expand current playlist from resources into a new Playlist object
                            playlistExpander.name = currentPlaylist.name;
                            playlistExpander.path = currentPlaylist.path;
                            playlistExpander.title = currentPlaylist.title;
                            playlistExpander.source = currentPlaylist.source;

                            playlist = playlistExpander
                                    .expand(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                    .build();

                        }
                    }
                }

                // A cancel during expand discards the result, even if build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {

                    setStatus(PlaylistManagerStatus.EXPANDED);

                    // AudioService gets the expanded result, which the static field takes just
                    // below.
                    AudioService.onPlaylistExpanded(playlist);


                    if (playlist != null) {

                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        Audio23503_PlaylistManager.currentPlaylist = playlist;

                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(playlistExpandedIntent);
                    }

                    // Saving runs on the same worker thread after the broadcast. The status then
                    // moves on to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);

                } else {

                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            // Intent to save current expanded playlist

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistManagerStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist was last loaded, expanded or set. A null one ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            // Cancelling is handled in onStartCommand

            } else if (ACTION_CANCEL.equals(action)) {


            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread, so a cancel takes effect while the worker is still busy instead
        // of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();

            // stopSelf without a start ID stops the service even with intents still pending.
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
