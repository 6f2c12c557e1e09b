/*
 * Shows an audio playlist in a RecyclerView with transport controls, a seek bar, and shuffle and
 * repeat toggles, and drives playback through a bound player service and a bound download cache
 * service. onCreate either builds the playlist straight from resource arrays or asks the playlist
 * manager service to load it from a JSON file; the manager answers by local broadcast, and
 * PlaylistManagerReceiver installs the result, hands it to the player service and redraws the
 * list. onStart binds both services and registers three local receivers, and onStop undoes each of
 * these steps, so the two must stay paired. Player state reaches the screen through the service
 * connection and AudioServiceReceiver, which act only while the service holds a playlist isSame as
 * this one. Long-pressing a row offers track info (fetched by a task behind progress dialog 3,
 * then shown in dialog 2), ringtone setting behind a write-settings and storage permission chain,
 * sharing, and download actions on the cache.
 */
package com.cyrevik.ahmed_alajmi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens to the control buttons by view id, and to row taps and row context menus from
 * TrackListAdapter, which refreshPlaylistView builds with this activity passed as every listener.
 */
public class Audio23503 extends AndromoActivity
    implements View.OnClickListener,
    TrackListAdapter.TrackClickListener,
    TrackListAdapter.TrackContextMenuListener
{
    private static boolean playerControlsEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it about this activity under the
     * key "material".
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker
            = new AndromoActivity.ReachabilityChecker();

    /**
     * Position of this class in activity_000_classes, found in onCreate; -1 when absent. The share
     * actions pass it to ActivityTitles.getTitle for the fallback text.
     */
    int activityIndex;

    /**
     * Tints play, pause, prev and next, the title and both times, and an active shuffle or repeat
     * toggle. applyToolbarColors sets it.
     */
    private int accentColor;
    /**
     * Tint for shuffle and repeat while they are off; applyToolbarColors derives it from the
     * toolbar theme's secondary colour.
     */
    private int iconColor;
    /**
     * Last background colour from onToolbarSwatchReady, applied to the music_controls bar.
     */
    private int swatchColor;

    /**
     * Taken from bindService's return in onStart and set again by cacheConnection; onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound;
    /**
     * Whether the options menu keeps its refresh item; true for an expandable playlist. Saved
     * across recreation as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager (load, expand and save) rather than
     * fixed resource arrays. onStop and onRestart act only when it is true.
     */
    private boolean playlistExpandable;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Copy of the last text given to setTrackTitle, kept even when the view is missing. Several
     * checks compare it with the no_track string, and it is saved as StatusText.
     */
    private String statusText;

    /**
     * True from showTrackInfoDialog until the info dialog's OK button or cancel; onPrepareDialog
     * fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onSaveInstanceState reads the scroll
     * position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved only while the dialog shows
     * and is restored by a post in onPrepareDialog once layout is done.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows. onPrepareDialog reads it to
     * start the task, and it is saved as GettingTrackInfo so a recreated activity can fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch. showTrackInfoDialog clears it, which turns a later cancel of dialog 3
     * into a no-op; onDestroy and the progress dialog's cancel listener cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml treats a uri equal to this value as not new. It is saved and restored under
     * LastBad7Html. It is volatile because info tasks can touch activity state from other threads.
     */
    volatile String lastHtml;

    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission step; -1 when none.
     * Each dialog outcome and permission result resets it together with pendingTrackIndex.
     */
    private int pendingPermissionRequest;
    /**
     * Playlist index the pending permission request will act on; -1 when none.
     */
    private int pendingTrackIndex;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True only while the player connection is live. onServiceConnected sets it and
     * onServiceDisconnected and onStop clear it.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, before any connection arrives, so onStart does not
     * bind a second time and onStop unbinds a bind still in progress.
     */
    private boolean serviceBindRequested;
    /**
     * Each receiver field is non-null only while its receiver is registered: onStart registers a
     * receiver when its field is null, and onStop unregisters it and sets the field back to null.
     */
    private Audio23503.AudioServiceReceiver audioReceiver;
    private Audio23503.PlaylistManagerReceiver playlistReceiver;
    private Audio23503.SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation, cancelled and dropped in onStop.
     */
    private Audio23503.CacheSyncTask syncTask;
    private Playlist playlist;
    private AudioCacheCallbacks cacheLoader;
    /**
     * Request to start playback at track 0 once both the playlist and the player service exist;
     * onServiceConnected or refreshPlaylistView consumes it, whichever runs with both.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 when none. It takes
     * precedence over autoPlayPending, and each consumer resets it so it plays at most once.
     */
    private int autoPlayTrack;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast so a new message replaces the old one instead of queuing
     * behind it.
     */
    private Toast toast;
    private int displayRotation;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Spinner requested before the refresh menu item existed; onCreateOptionsMenu starts it. Saved
     * as StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * Menu switches, all set to true in the constructor. The ringtone, notification, alarm and
     * share flags gate the context menu entries, and shareOptionEnabled gates the toolbar share
     * action.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareOptionEnabled;
    /**
     * Refresh item of the options menu whose action view serves as the spinner; null before the
     * menu exists or when no refresh action is wanted.
     */
    private MenuItem refreshItem;
    /**
     * Visibility to apply on the blinker's next tick; it flips on each tick.
     */
    private boolean titleBlinkOn;
    /**
     * Bound to the looper of the thread that constructs the activity. It posts dialog work from
     * the info task callbacks.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Owns the blink handler, task, interval and running flag; startTitleBlink and stopTitleBlink
     * use these members directly.
     */
    private BlinkController blinker;
    /**
     * Self-rescheduling seek bar updater built in the constructor.
     */
    private Runnable progressTicker;
    /**
     * Connection for the cache service, built in the constructor and bound in onStart.
     */
    private ServiceConnection cacheConnection;

    /**
     * Row list of the playlist; found in onCreate, and several methods call getAdapter on it
     * directly.
     */
    protected RecyclerView playlistView;
    /**
     * Linear manager shared with savePlaybackState and refreshPlaylistView for saving and
     * restoring the scroll row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * 0xffffffff is taken to mean that no swatch color is available, and the controls' background
     * then stays as it is. toolbarColor goes to applyToolbarColors, which treats that value the
     * same way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarColor)
    {
        if (swatch != 0xffffffff)
        {
            swatchColor = swatch;
            // Null when the controls bar is not in the layout; the toolbar colours below are
            // applied either way.
            LinearLayout linearlayout = findViewById(R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    private void applyToolbarColors(int color)
    {
        // onCreate calls this with the sentinel, so the first pass reads the toolbar theme. If
        // toolbar_theme does not resolve, accentColor keeps its previous value, the constructor's
        // 0xdfffffff on a first call.
        if (color == 0xffffffff)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
                accentColor = color;
            }
        } else
        {
            accentColor = color;
        }
        // Starts equal to the accent and is replaced by the theme's secondary colour when
        // toolbar_theme resolves; getSecondaryColor also receives the accent as its second
        // argument.
        iconColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), accentColor);
        }

        // Each control is tinted only if it is found. The shuffle and repeat indicators get
        // iconColor here, and updateShuffleIcon and updateRepeatIcon switch them to accentColor
        // while their mode is on.
        ImageView imageview = findViewById(R.id.play);
        if (imageview != null)
        {
            imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = findViewById(R.id.pause);
        if (imageview != null)
        {
            imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textview = findViewById(R.id.track_title);
        if (textview != null)
        {
            textview.setTextColor(accentColor);
        }
        textview = findViewById(R.id.time_current);
        if (textview != null)
        {
            textview.setTextColor(accentColor);
        }

        imageview = findViewById(R.id.prev);
        if (imageview != null)
        {
            imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = findViewById(R.id.next);
        if (imageview != null)
        {
            imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = findViewById(R.id.indicator_shuffle);
        if (imageview != null)
        {
            imageview.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = findViewById(R.id.indicator_repeat);
        if (imageview != null)
        {
            imageview.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textview = findViewById(R.id.time_total);
        if (textview != null)
        {
            textview.setTextColor(accentColor);
        }
    }

    /**
     * maxAge is in milliseconds, sent as MAX_AGE_MILLISECS. onCreate and onRestart pass one day;
     * onCreate passes 0 while the track info dialog is shown or being restored.
     */
    private void loadPlaylistIfStale(long maxAge)
    {
        // The same file name is used by expandPlaylist and savePlaylist. The answer comes back as
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the
        // second of these triggers expandPlaylist.
        Intent intent = new Intent("com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.action.LOAD", null, this, Audio23503_PlaylistManager.class);
        intent.putExtra("com.cyrevik.ahmed_alajmi.PlaylistManager.extra.FILENAME", "Audio23503_playlist.json");
        intent.putExtra("com.cyrevik.ahmed_alajmi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private ServiceConnection playerConnection;

    /**
     * Sets every field to its default before onCreate and builds the four callbacks: the player
     * and cache connections, the blink task and the progress ticker. A value of -1 marks unset: no
     * activity index, no pending permission, no auto-play track, no known rotation.
     */
    public Audio23503()
    {
        activityIndex = -1;
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        accentColor = 0xdfffffff;
        iconColor = 0xdfffffff;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareOptionEnabled = true;
        titleBlinkOn = false;
        displayRotation = -1;
        autoPlayTrack = -1;
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // audioService can be null here, so each use below checks it first.
                audioService = (AudioService)((LocalBinder)ibinder).serviceRef.get();
                serviceBound = true;
                // Draws the controls now that the service is known. Before this, onStart's
                // refreshPlayerUi had no service and showed the no_track state.
                refreshPlayerUi();
                debugEnabled();
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startTitleBlink();
                }
                // Reconciles playlists. If the service holds a non-empty playlist that isSame as
                // ours, the activity adopts the service's object so both share one instance. If
                // the service's playlist is null or empty, ours is pushed to it. A different
                // non-empty service playlist is left as it is.
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSame(servicePlaylist))
                        {
                            // From here on the field and the adapter both point at the service's
                            // instance, so index changes the service makes show up in the list.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(cacheSyncEnabled());
                            cacheSyncEnabled();
                            TrackListAdapter trackListAdapter = (TrackListAdapter)playlistView.getAdapter();
                            if (trackListAdapter != null)
                            {
                                trackListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else
                    {
                        // cacheSyncEnabled is false, so the service gets auto-resume off here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(cacheSyncEnabled());
                    }
                    cacheSyncEnabled();
                    // An explicit track from the intent wins over a pending play from the start.
                    // Both requests are cleared, so a reconnect does not replay. playTrackAt
                    // pushes our playlist to the service even if it held another.
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else
                    if (autoPlayPending)
                    {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
                // Reads both modes from preferences, so the icons match the stored modes whichever
                // playlist the service kept.
                updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // serviceBindRequested stays set, so onStart will not bind again while it is set,
                // and onStop still unbinds.
                serviceBound = false;
            }

        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                cacheService = (AudioCacheService)((LocalBinder)ibinder).serviceRef.get();
                cacheBound = true;
                AudioCacheService service = cacheService;
                String cachefilename = "audio_cache.dat";
                // Points the cache service at audio_cache.dat. A service with no map just switches
                // with false. One with a map but no current file switches with true. One with a
                // map for another non-empty file first registers that map under the old name and
                // starts saving it, then switches.
                if (cachefilename.length() > 0) {
                    if (service.cacheMap != null) {
                        if (!cachefilename.equals(service.currentFile)) {
                            if (service.currentFile == null || service.currentFile.length() <= 0) {
                                service.setCurrentFile(cachefilename, true);
                            } else {
                                // Keep the previous cache file's map, save it, then switch files.
                                AudioCacheService.registerCacheMap(service.currentFile, service.cacheMap);
                                service.startSave(service.currentFile);
                                service.setCurrentFile(cachefilename, false);
                            }
                        }
                    } else {
                        service.setCurrentFile(cachefilename, false);
                    }
                }
                // The activity's own cache file, when isNotFound does not report it missing and it
                // is not the current file, goes to AudioCacheLoader with MERGE_AND_DELETE set.
                service = cacheService;
                cachefilename = "Audio23503_cache.dat";
                if (cachefilename.length() > 0 && !AudioCacheService.isNotFound(service, cachefilename) && !cachefilename.equals(service.currentFile))
                {
                    Intent intent = new Intent(service, AudioCacheLoader.class);
                    intent.putExtra("com.cyrevik.ahmed_alajmi.extra.FILENAME", cachefilename);
                    intent.putExtra("com.cyrevik.ahmed_alajmi.extra.MERGE_AND_DELETE", true);
                    service.startService(intent);
                }
                cacheSyncEnabled();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // The loader reference goes with the binding. The cacheService field itself is not
                // cleared here.
                cacheBound = false;
                cacheLoader = null;
                cacheSyncEnabled();
            }

        };
        // Blinks the elapsed time while playback is paused.
        blinker = new BlinkController(new Runnable() {

            @Override
            public final void run()
            {
                // Toggles between VISIBLE and INVISIBLE rather than GONE. The time keeps its
                // space, so the other controls don't shift while it blinks.
                if (currentTimeView == null)
                {
                    return;
                }
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }

        });
        // Runs once per second only while the service reports isPlaying, so a pause ends the loop;
        // refreshPlayerUi posts it again. A position of -1 shows 0:00, and setProgress clamps the
        // -1 to the bar's minimum.
        progressTicker = new Runnable() {

            @Override
            public final void run()
            {
                if (audioService == null)
                {
                    return;
                }
                if (seekBar == null)
                {
                    debugEnabled();
                    return;
                }
                // Milliseconds, the same unit as the seek bar's max, which refreshPlayerUi sets
                // from getDuration.
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            }

        };
    }

    /**
     * Fixed switches: cacheSyncEnabled and debugEnabled return false, refreshOnPlayEnabled and
     * nowPlayingEnabled return true. onServiceConnected passes cacheSyncEnabled's value to
     * setAutoResume, so auto-resume is off on that path.
     */
    private static boolean cacheSyncEnabled()
    {
        return false;
    }

    private static boolean debugEnabled()
    {
        return false;
    }

    private static boolean refreshOnPlayEnabled()
    {
        return true;
    }

    private static boolean nowPlayingEnabled()
    {
        return true;
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to string. With no item, or
     * an item with neither title nor uri, the wrapped text is empty. The share callers test the
     * length of this wrapped result.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Artist comes first, then album, then year, joined by ", ". For example,
                    // title Song with album Live and year 1999 but no artist gives "Song (Live,
                    // 1999)", and a year alone gives "Song (1999)".
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    } else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a stream gets a space and then its uri appended,
                // for example "Song (Live) " followed by the uri.
                text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else
            {
                // With no title, the uri alone is used, and it can be empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request and the track first. The rationale dialog and onRequestPermissionsResult
     * get only the request code back and read the track index from these fields. request is the
     * menu group 1, 2 or 3 and maps to the ringtone, notification or alarm type; for example an
     * alarm request 3 calls setRingtone(track, RingtoneManager.TYPE_ALARM).
     */
    private void requestStoragePermissionThenSet(int request, int trackIndex)
    {
        pendingPermissionRequest = request;
        pendingTrackIndex = trackIndex;
        // If the permission is already granted, the request is acted on right away and the pending
        // state is cleared. Otherwise the rationale dialog or the system prompt takes over, and
        // onRequestPermissionsResult later reads pendingTrackIndex.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        // Any other button drops the pending request.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            ActivityCompat.requestPermissions(Audio23503.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                            return;
                        }
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }

                });
                return;
            }
            // The request code is the menu group itself, which is how onRequestPermissionsResult
            // maps the answer back to a ringtone type.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            return;
        }
        switch (request)
        {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a rationale for the WRITE_SETTINGS step, which is granted on a system settings screen
     * rather than by a runtime prompt. OK opens that screen with request code 50; onActivityResult
     * then re-checks and continues with the storage step using the pending fields. Any other
     * button, or cancelling, drops the request.
     */
    private void requestWriteSettingsThenSet(int request, int trackIndex)
    {
        pendingPermissionRequest = request;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: uri opens the settings page of the named package.
                    intent.setData(Uri.parse("package:com.cyrevik.ahmed_alajmi"));
                    startActivityForResult(intent, 50);
                    return;
                }
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * with back or by touching outside goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The checks run in this order: storage mounted, playlist present, valid index, not a live
     * stream, phone radio for a ringtone. Each failure shows a toast and returns. type must be a
     * RingtoneManager type that getRingtoneTypeName accepts, because the error toasts call it, and
     * it throws for anything else.
     */
    private void setRingtone(int trackIndex, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (playlist.isValidIndex(trackIndex))
        {
            item = playlist.getItem(trackIndex);
        } else
        {
            item = null;
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only a ringtone needs a phone radio. Notification and alarm sounds are allowed
        // on devices without one.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service gets the item itself, the playlist folder for resolving its path, and the
        // type. Its outcome comes back as RINGTONE_SET or ERROR broadcasts, which
        // SetRingtoneReceiver receives.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.cyrevik.ahmed_alajmi.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.cyrevik.ahmed_alajmi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.cyrevik.ahmed_alajmi.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Accepts only the ringtone, notification and alarm types used by setRingtone. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looks the view up on first use and caches it. onStop clears trackTitleView and seekBar but
     * not the time views.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stores the text even when no view is found, so saved state and the no_track checks see the
     * latest title.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Puts the bar and the elapsed time back to zero when playback stops.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * True for a non-null value that differs from lastHtml, and false for null. onPrepareDialog
     * uses it to decide whether a live stream's info is fetched or shown empty.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * False while the cache service is unbound or for a null or empty name; otherwise true when a
     * file exists at the path the service gives for the name. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getCachePath(filename)).exists();
    }

    /**
     * Callback target of the info tasks. The work is posted to mainHandler so it runs on the main
     * thread whichever thread calls this. Clearing trackInfoTask and pendingTrackItem first turns
     * a later cancel of dialog 3 into a no-op and stops a recreated activity from fetching again.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    String shoutcast;
                    // Closes and discards the progress dialog so it is not restored again.
                    removeDialog(3);
                    // TrackInfo.empty() is compared by identity. Otherwise the song title, when
                    // present, goes below the item title after a blank line, and five status lines
                    // fill the shoutcast section: online or offline, current and unique listeners,
                    // peak, max, and bitrate.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog opens at the top rather than at the scroll of the last
                    // one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Creates dialog 2 on first use; onPrepareDialog then fills it from the fields
                    // set above, on every show.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, which can be separate
     * objects. It then persists the mode under PLAYLIST_MODE in the shared preferences that
     * getShuffleMode reads, and toasts the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reuse this playlist's shuffle order when it fits the service's playlist.
                boolean copied = false;
                // For example, 12 shuffled items here and 12 items in the service copy are copied
                // over; 12 against 10 are not, and the service copy shuffles on its own.
                if (playlist != null && playlist.shuffledItems != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffledItems.size() == servicePlaylist.items.size()))
                {
                    servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                    copied = true;
                }
                if (!copied)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                // The enum name stored here is what ShuffleMode.valueOf parses in getShuffleMode,
                // so renaming a constant would break existing stored values.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it with iconColor. SHUFFLE keeps the current
     * drawable and tints it with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shufflemode)
    {
        ImageButton imagebutton = findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            int iconcolor;
            switch (shufflemode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconcolor = iconColor;
                    break;
                case SHUFFLE:
                    iconcolor = accentColor;
                    break;
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            imagebutton.setColorFilter(iconcolor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode before the playlist, then the icon and REPEAT_MODE in shared
     * preferences are updated, and the toast shows when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat drawable in iconColor, ONE_TRACK the repeat-one drawable in
     * accentColor, and ALL_TRACKS the plain drawable in accentColor, because the colour filter
     * applied at the end replaces the colorPrimary one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview = findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            int iconcolor;
            switch (repeatmode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconcolor = iconColor;
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconcolor = accentColor;
                    break;
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconcolor = accentColor;
                    break;
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageview.setColorFilter(iconcolor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Play and pause share one slot: one is VISIBLE, the other GONE. Pause shows only when
     * playing is true and the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses one Toast instance so rapid toggles replace the text instead of stacking messages.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Moves the playlist's current index first, so the list highlights the track even when nothing
     * is sent. The item is read from the adapter's playlist. When there is no adapter, no item or
     * no service, nothing is sent to the service.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter)playlistView.getAdapter();
        AudioItem item;
        if (trackListAdapter != null)
        {
            item = trackListAdapter.playlist != null ? trackListAdapter.playlist.getItem(index) : null;
        } else
        {
            item = null;
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyrevik.ahmed_alajmi.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the title view up again on its next call.
            trackTitleView = null;
            // When the service is not bound yet, it is bound with the play intent, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Registers an empty playlist shell, with the stored modes, as the manager's current playlist.
     * It then asks the manager to fill the shell from the four resource arrays and save it to the
     * JSON file. The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error
     * stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio23503_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        // The same id literal as the resource-built playlist in onCreate, so both describe one
        // list.
        playlistbuilder.id = "Audio23503/playlist_231542_62321_23503";
        playlistbuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.ownerClassName = getClass().getName();
        Audio23503_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.cyrevik.ahmed_alajmi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23503_track_files);
        intent.putExtra("com.cyrevik.ahmed_alajmi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23503_track_titles);
        intent.putExtra("com.cyrevik.ahmed_alajmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23503_track_descriptions);
        intent.putExtra("com.cyrevik.ahmed_alajmi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23503_track_types);
        intent.putExtra("com.cyrevik.ahmed_alajmi.PlaylistManager.extra.FILENAME", "Audio23503_playlist.json");
        intent.putExtra("com.cyrevik.ahmed_alajmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The playlist travels through the manager's static current playlist rather than the intent;
     * the intent names only the action and the file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.action.SAVE", null, this, Audio23503_PlaylistManager.class);
        intent.putExtra("com.cyrevik.ahmed_alajmi.PlaylistManager.extra.FILENAME", "Audio23503_playlist.json");
        Audio23503_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist. It then scrolls back
     * to the row savePlaybackState stored and runs any pending auto-play.
     */
    void refreshPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else
        {
            TrackListAdapter tracklistadapter = (TrackListAdapter)playlistView.getAdapter();
            if (tracklistadapter != null)
            {
                tracklistadapter.setPlaylist(playlist);
            }
        }
        // listIndex lives in this activity's private preferences, separate from the shared file
        // getPrefs opens.
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            int position = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null && audioService != null)
        {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so a track already playing or paused on this list is not restarted. The
            // request is dropped once checked either way.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named shared file holding PLAYLIST_MODE and REPEAT_MODE; listIndex, playerState and
     * currentTrack go to the activity-private file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cyrevik.ahmed_alajmi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored value wins and defaults to OFF, so the playlist and service fallbacks are reached
     * only when getPrefs returns null. A stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode;
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatmode = null;
        }
        if (repeatmode == null) {
            if (playlist != null) {
                repeatmode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatmode = audioService.getRepeatMode();
            } else {
                repeatmode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatmode;
    }

    /**
     * Same precedence as getRepeatMode, defaulting to SEQUENTIAL; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shufflemode;
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shufflemode = null;
        }
        if (shufflemode == null) {
            if (playlist != null) {
                shufflemode = playlist.shuffleMode;
            } else if (audioService != null) {
                shufflemode = audioService.getShuffleMode();
            } else {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shufflemode;
    }

    /**
     * Stores the first fully visible row so refreshPlaylistView can scroll back to it. NO_POSITION,
     * returned when no row is fully visible, is stored as 0. The player state and current track
     * are recorded only while a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // Hands the given playlist to the service, keeping the track that is currently playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no playlist, nothing is handed over.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        // A service with no playlist simply receives the new one. Otherwise, when the service
        // holds something other than this activity's playlist (by identity or by the ten fields
        // compared below), the new list must pass isSame against it, or the service keeps what it
        // has.
        Playlist current = audioService.getPlaylist();
        if (current != null) {
            Playlist.prepare();
            Playlist own = playlist;
            boolean same = true;
            if (own != current) {
                if (own != null) {
                    if (!ObjectUtils.equal(current.ownerClassName, own.ownerClassName) || !ObjectUtils.equal(current.id, own.id)
                            || !ObjectUtils.equal(current.expansionMode, own.expansionMode) || !ObjectUtils.equal(current.folder, own.folder)
                            || !ObjectUtils.equal(current.shuffleMode, own.shuffleMode) || !ObjectUtils.equal(current.sourceType, own.sourceType)
                            || !ObjectUtils.equal(current.repeatMode, own.repeatMode) || !ObjectUtils.equal(current.currentIndex, own.currentIndex)
                            || !ObjectUtils.equal(current.items, own.items) || !ObjectUtils.equal(current.shuffledItems, own.shuffledItems)) {
                        same = false;
                    }
                } else {
                    same = false;
                }
            }
            if (!same) {
                if (!current.isSame(newPlaylist)) {
                    return;
                }
                // Carries the playing track over to the new list. The service's own index is used
                // while it still points at the item being played. Failing that, the first item
                // equal to the playing one is used, then the first with a case-insensitive uri
                // match. For example, a track at index 4 that sits at 2 in the new list gives
                // index 2.
                int index = current.getCurrentIndex();
                if (index == -1 || !AudioItem.isSame(current.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    index = -1;
                    if (item != null) {
                        if (newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int n = 0; n < size; n++) {
                                if (item.equals(newPlaylist.items.get(n))) {
                                    index = n;
                                    break;
                                }
                            }
                        }
                        if (index == -1) {
                            String uri = item.uri;
                            if (newPlaylist.items != null && uri != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list records the service's state whenever the service already had a
            // playlist.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Gate used before any service state is reflected on screen: the broadcasts, seek handling,
     * prev and next, and the context menu act on the service only while it holds a playlist isSame
     * as ours.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used when opening the write-settings screen. The outcome is read
        // from canWriteSettings rather than resultCode. When the permission is now granted and a
        // request is pending, the storage step follows; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Below API 23 there is no runtime check for this permission, and the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing manager counts as having telephony, so only a device that reports no phone radio
     * loses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as the spinner. While the options menu does not exist
     * yet, only progressWhenReady is set, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Also clears the deferred request, so a menu created later does not start a spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Shows the refresh action's spinner while the playlist manager is expanding, hides it
     * otherwise.
     */
    void updateRefreshItem() {
        if (Audio23503_PlaylistManager.isExpanding(this)) {
            startRefreshProgress();
        } else {
            stopRefreshProgress();
        }
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. With the service on this
     * playlist, seeking is enabled and, once the track is prepared, the max, position, total time
     * and ticker are set. Otherwise the controls are reset to the no_track state and the list is
     * redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only while no view has been cached, no text is stored, or
                // it shows no_track, so text already set by the broadcasts stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String time;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only drags by the user seek, and only while the service plays this list; the elapsed
            // time follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }

            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // The service is missing or plays another list, so the controls show nothing and the blink
        // stops.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * running prevents a second task from being posted. The first toggle happens after
     * blinker.interval.
     */
    private void startTitleBlink() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Makes the time visible again so a blink never ends with it hidden. It does nothing while
     * currentTimeView has not been looked up.
     */
    void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry carries the track index as its item id, and the group id picks the action in
     * onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 download and
     * play, 12 download, 13 cancel download, 16 pause, 17 stop, 18 start over, 19 delete download.
     * The ringtone entry is offered only on devices with a phone radio. The cache entries follow the
     * cache service's map (while it is unbound, only the downloads); pause, stop and start over are
     * offered only on the track the player service is on, pause only while it plays.
     * Groups 14 and 15 (play) have no entry: a tap on the row plays its track.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                CacheItem.CacheState state = cacheService != null ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
                boolean loading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
                boolean cached = cacheService != null && cacheService.isCached(item.uri);
                if (item.isDownloadable() && !cached && !loading) {
                    menu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, i, 0, R.string.audio_context_menu_download);
                }
                if (loading) {
                    menu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                }
                if (isPlayingThisPlaylist() && playlist.isCurrentIndex(i)) {
                    if (audioService.isPlaying()) {
                        menu.add(16, i, 0, R.string.audio_context_menu_pause);
                    }
                    menu.add(17, i, 0, R.string.audio_context_menu_stop);
                    menu.add(18, i, 0, R.string.audio_context_menu_start_over);
                }
                if (cached) {
                    menu.add(19, i, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Request codes 1 to 3 match those sent by requestStoragePermissionThenSet and map to the
     * ringtone, notification and alarm types. An empty grant array, as delivered when the request
     * is interrupted, sets nothing. The pending request is cleared for every code, including
     * unrelated ones.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields from the
         * background thread.
         */
        Audio23503 activity;

        /**
         * Walks every playlist item with a cache entry. A downloaded flag whose file is gone, or
         * whose storage is unreadable, is cleared. A DOWNLOADED state without the flag gains the
         * flag when its file exists and becomes NONE otherwise. The result, whether anything
         * changed, decides the redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                boolean storageReadable;
                // Storage mounted read-only still counts as readable, since the checks only look
                // for existing files.
                if (!Environment.MEDIA_MOUNTED.equals(storageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    storageReadable = false;
                } else {
                    storageReadable = true;
                }
                // Queued items are started here only when downloading is allowed and the item is
                // downloadable and not a live stream.
                boolean downloadAllowed = DownloadSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThis) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // Stands for no current item when the service plays another list;
                        // playingThis is false then, so the status updates below skip every item.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;
                        boolean isCurrent;
                        if (currentItem != null && playlistItem.uri != null && currentItem.uri != null) {
                            // Both uris are normalised and compared ignoring case, so the same
                            // path written with different case still matches.
                            isCurrent = AudioItem.normalizeUri(playlistItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        } else {
                            isCurrent = false;
                        }
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheitem = activity.cacheService.getItem(uri);
                            if (cacheitem.downloaded) {
                                if (!(storageReadable && activity.isCachedFileAvailable(cacheitem.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReadable && activity.isCachedFileAvailable(cacheitem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Read from the entry fetched before the updates above. A PLAYING or
                            // STREAMING entry that is not the service's current item on this list
                            // becomes STOPPED.
                            CacheItem.CacheState cachestate = cacheitem.state;
                            if (downloadAllowed && cachestate == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.cacheService.download(playlistItem.uri);
                                }
                            } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING)
                                    && (!playingThis || !isCurrent)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item gets STREAMING or PLAYING while the service plays and
                        // PAUSED while it is paused; any other service state leaves the entry
                        // alone.
                        if (playingThis && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run; play states are left as
                    // they are.
                    int count = activity.playlist.size();
                    for (int k = 0; k < count && !isCancelled(); k++) {
                        AudioItem playlistItem = activity.playlist.getItem(k);
                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheitem = activity.cacheService.getItem(uri);
                            if (cacheitem.downloaded) {
                                if (storageReadable && activity.isCachedFileAvailable(cacheitem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheitem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReadable && activity.isCachedFileAvailable(cacheitem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Redraws the whole list only when something changed and the task was not cancelled.
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio23503_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The same array onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Buttons are told apart by view id. Play hands this playlist to the service and plays its
     * current index, or 0 when there is no playlist. Pause and stop send service intents. Shuffle
     * and repeat change the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cyrevik.ahmed_alajmi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cyrevik.ahmed_alajmi.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and next drive the service only while it plays this list. Otherwise they just
            // move our playlist's index and redraw the list, so the next play starts there.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        // An item id of -1 is not a track index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();
        // Opens progress dialog 3; its onPrepareDialog picks and starts the info task for
        // pendingTrackItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 go through the write-settings screen first when that permission is
        // missing, then the storage permission, and finally setRingtone.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    // Shares the item's now-playing text; the activity title fallback applies only
                    // when that text is empty.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String nowPlaying = buildNowPlayingText(item);
                            String text = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)) : nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download and play. The play intent carries the track index, playlist id, manager
            // prefix, title, and a PendingIntent that reloads the playlist file; it is wrapped in
            // a PendingIntent that travels with the download.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, so it is not merged with
                        // an earlier one whose intent differs only in extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.cyrevik.ahmed_alajmi.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.PLAYLIST_MANAGER_PREFIX", Audio23503_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio23503_PlaylistManager.createLoadIntent(this, "Audio23503_playlist.json");
                        playIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingintent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When bound, the cache service is called directly. Otherwise it is
                        // started with a DOWNLOAD intent that carries the uri, autoplay and the
                        // same PendingIntent.
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true, pendingintent);
                        } else {
                            Intent downloadIntent = new Intent("com.cyrevik.ahmed_alajmi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.cyrevik.ahmed_alajmi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Sends a cancel to the downloader only while the cache map still has the item QUEUED
            // or DOWNLOADING. The current cache file name and a timestamp go with it.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        AudioCacheService service = cacheService;
                        String uri = item.uri;
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState state = service.cacheMap.getState(uri);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.cyrevik.ahmed_alajmi.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                service.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop re-check that the row is still the service's current track on this
            // list before any intent is sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Start over on the current track seeks the service to 0 and clears the cached resume
            // position. On any other track only the resume position is cleared, which needs the
            // cache service. The list redraws when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setResumePosition(playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setResumePosition(playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound cache service, or through a DELETE intent when it is
            // unbound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.delete(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.cyrevik.ahmed_alajmi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuitem);
        }
        // A listed group whose conditions failed also ends here, so it is reported as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Local broadcasts from the services and the playlist manager arrive through this manager;
        // onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio23503_activity_title);
        ViewStub viewstub = findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(View.GONE);
            }
        }
        // Each control routes to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imagebutton = findViewById(R.id.prev);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = findViewById(R.id.next);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = findViewById(R.id.indicator_repeat);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        // playlistView is used without a null check from here on, so the layout must contain
        // R.id.recycler.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // activityIndex is this class's position in activity_000_classes, matched by full class
        // name. For example, the entry Audio23503 matches com.cyrevik.ahmed_alajmi.Audio23503. It
        // stays -1 when there is no such entry.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean restoringTrackInfo;
        // A saved bundle restores the info dialog's texts, the fetch in progress, the status text
        // and the refresh flags.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            // A fetch in flight counts as restoring too. When the managed progress dialog is
            // restored, its onPrepareDialog starts the fetch again from pendingTrackItem.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Shows the saved title at once instead of waiting for the service connection.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent can name a track to play; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is requested from its
        // file (the result arrives by broadcast) while a fixed one is built here and shown at
        // once. When a load is under way, a fresh start only recomputes the expandable flag, and
        // the spinner shows if the manager is expanding.
        if (!Audio23503_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
                } else {
                    loadPlaylistIfStale(0L);
                }
            } else {
                // Built from the four resource arrays with the same id literal as expandPlaylist
                // and the stored modes.
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.id = "Audio23503/playlist_231542_62321_23503";
                playlistbuilder.sourceType = Playlist.PlaylistBuilder.SourceType.RESOURCE_ARRAYS;
                Resources resources = getResources();
                playlistbuilder.setTracks(resources.getStringArray(R.array.Audio23503_track_files), resources.getStringArray(R.array.Audio23503_track_titles), resources.getStringArray(R.array.Audio23503_track_descriptions), resources.getStringArray(R.array.Audio23503_track_types));
                playlistbuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistbuilder.shuffleMode = getShuffleMode();
                playlistbuilder.repeatMode = getRepeatMode();
                playlistbuilder.ownerClassName = getClass().getName();
                playlist = playlistbuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio23503_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys change media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        // The rotation at creation time is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(0xffffffff);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views
                // inside it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }

                }).create();
            case 3:
                break;
        }
        // Case 3 breaks out of the switch to this point.
        ProgressDialog progressdialog = new ProgressDialog(this);
        progressdialog.setMessage(getString(R.string.getting_track_info));
        progressdialog.setIndeterminate(true);
        progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                // Acts only while a fetch is running. Cancelling cancels the task and removes the
                // dialog so it is rebuilt next time; after showTrackInfoDialog has cleared the
                // task, cancelling does nothing.
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    removeDialog(3);
                }
            }

        });
        return progressdialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            // Only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll row before the playlist is rebuilt from resources, so the redraw
            // can return to it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat entries need a playlist, and without one they fall to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                {
                    handled = false;
                }
                break;

            // With a prepared service, shares what it is playing, followed by the uri for a
            // stream. Otherwise shares the playlist's current item. With neither, the text is
            // listening_to with this activity's title.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isStream()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = message.length() == 0
                        ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)) : message;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle entries apply the mode but report it unhandled, so the base class also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
            {
                MenuItem menuitem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuitem != null)
                {
                    menuitem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatmode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuitem = submenu.findItem(itemId);
                if (menuitem != null)
                {
                    menuitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section below is shown only when its text is non-empty and is hidden with GONE
            // otherwise. showTrackInfoDialog sets artist, album and year to empty strings, so on
            // that path those sections stay hidden.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the scroll position once the dialog has been laid out.
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Chooses the fetch for dialog 3. A live stream is queried by uri when isNewHtml says
            // so and is shown with empty info otherwise. An asset is read through its file
            // descriptor. Anything else is fetched by uri. Each task's callback ends in
            // showTrackInfoDialog.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // For a live stream, a uri equal to lastHtml opens the dialog with empty info
                // without starting a task.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        TrackInfoCallbacks callbacks = new TrackInfoCallbacks() {

                            @Override
                            public void onTrackInfoLoaded(TrackInfo info) {
                                showTrackInfoDialog(item, info);
                            }

                        };
                        LiveStreamInfoTask task = new LiveStreamInfoTask(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, TrackInfo.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoCallbacks callbacks = new TrackInfoCallbacks() {

                    @Override
                    public void onTrackInfoLoaded(TrackInfo info) {
                        showTrackInfoDialog(item, info);
                    }

                };
                // Assets are opened through the asset manager as file descriptors rather than by
                // uri.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callbacks);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // For example, folder music and uri a.mp3 give music/a.mp3, while a null
                        // or empty folder leaves a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    showTrackInfoDialog(item, TrackInfo.empty());
                                }

                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(callbacks);
                trackInfoTask = task;
                task.execute(new String[] {item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // on a later turn of the main loop.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }

                });
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistManagerStatus playlistmanagerstatus = Audio23503_PlaylistManager.readStatus(this);
            if (playlistmanagerstatus == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistmanagerstatus == PlaylistManagerStatus.SAVED)
            {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // playerType is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.cyrevik.ahmed_alajmi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyrevik.ahmed_alajmi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // A failed bind returns false, which leaves cacheBound false so onStop does not unbind.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.cyrevik.ahmed_alajmi.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // The player receiver takes state, now-playing text, position, track and error broadcasts.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cyrevik.ahmed_alajmi.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.ahmed_alajmi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.ahmed_alajmi.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.ahmed_alajmi.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.ahmed_alajmi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cyrevik.ahmed_alajmi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.ahmed_alajmi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before any connection arrives, so it first shows the no_track state;
        // onServiceConnected redraws once the service is known.
        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio23503_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding on a request alone covers a bind whose connection has not arrived yet, since
        // bindService registers the connection when it is called.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyrevik.ahmed_alajmi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyrevik.ahmed_alajmi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED install the manager's current playlist
     * with the stored modes, sync it into the player service, and redraw the list and icons;
     * LOADED also saves it back and refreshes the controls. NOT_LOADED falls back to expanding
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decided before the playlist is replaced: the service is made to follow only when it
            // exists and holds either no playlist or one isSame as the old list.
            boolean serviceFollows = true;
            if ("com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    serviceFollows = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                // The playlist arrives through the manager's static field rather than the
                // broadcast.
                Playlist loaded = Audio23503_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Writes the loaded list back through the manager, so the file gets the modes
                    // just applied.
                    savePlaylist();
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshOnPlayEnabled();
                    refreshPlayerUi();
                    debugEnabled();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                    cacheSyncEnabled();
                }
                return;
            }
            // No saved file could be used, so the list is rebuilt from the resource arrays.
            if ("com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    serviceFollows = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expanded = Audio23503_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    cacheSyncEnabled();
                }
                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshProgress();
                return;
            }
            // SAVED needs no action here. For ERROR, only ERROR_EXPANDING stops the spinner, and a
            // missing or unknown status is not handled.
            if (!"com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.cyrevik.ahmed_alajmi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistManagerStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            cacheSyncEnabled();
        }
    }

    /**
     * Keeps the controls in line with the player service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores every broadcast while the service plays another list, so only this list's
            // playback drives the controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.cyrevik.ahmed_alajmi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cyrevik.ahmed_alajmi.extra.STATE");
                intent.getIntExtra("com.cyrevik.ahmed_alajmi.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw. Preparing shows the pause
                // button early and zeroes the time, since the service is already on its way to
                // playing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the progress ticker that a
                    // pause ended.
                    case Playing:
                        refreshOnPlayEnabled();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused starts the blink on the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list, so the row indicators follow the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seeks made elsewhere move the bar and the elapsed time.
            if ("com.cyrevik.ahmed_alajmi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cyrevik.ahmed_alajmi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                debugEnabled();
                return;
            }
            // Empty text becomes no_track. Non-empty text is blanked while the service is stopped
            // and a title other than no_track is showing.
            if ("com.cyrevik.ahmed_alajmi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingEnabled();
                String text = intent.getStringExtra("com.cyrevik.ahmed_alajmi.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR shows its message in the title line.
            if (!"com.cyrevik.ahmed_alajmi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cyrevik.ahmed_alajmi.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.cyrevik.ahmed_alajmi.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
