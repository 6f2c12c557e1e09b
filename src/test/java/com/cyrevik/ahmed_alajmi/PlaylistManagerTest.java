package com.cyrevik.ahmed_alajmi;

import static com.cyrevik.ahmed_alajmi.PlaylistManagerStatus.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager's jobs, run through its intents and the screen's receiver. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String M = "com.cyrevik.ahmed_alajmi.Audio23503.PlaylistManager";
    private static final String X = "com.cyrevik.ahmed_alajmi.PlaylistManager.extra.";
    private static final String FILE = "Audio23503_playlist.json";
    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /** Broadcasts heard, as "ACTION" or "ACTION:STATUS". */
    private final List<String> heard = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(M + ".broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                heard.add(intent.getAction().substring(M.length() + 11)
                        + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsShowsAndSavesPlaylist() throws Exception {
        // A play request for this playlist waits in the player until the expansion hands it over.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host.run(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio23503/playlist_231542_62321_23503")
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        Audio23503 screen = start().get();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("High tone", host.audioService.getCurrentItem().title);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED"), heard);
        assertEquals(SAVED, status());
        assertEquals(4, rows(screen));
        Playlist saved = load(FILE);
        assertEquals("Audio23503/playlist_231542_62321_23503", saved.id);
        assertEquals(4, saved.size());
        assertEquals("Live radio", saved.getItem(3).title);
        assertEquals(AudioItem.Type.LIVE_STREAM, saved.getItem(3).type);
    }

    @Test
    public void laterStartLoadsFreshFileAndExpandsStaleOne() throws Exception {
        start().pause().stop();
        host.runStartedServices();

        heard.clear();
        ActivityController<Audio23503> c = Robolectric.buildActivity(Audio23503.class).setup();
        assertEquals(FRESH, runNext("LOAD"));
        host.runStartedServices();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(4, rows(c.get()));
        c.pause().stop();
        host.runStartedServices();

        age(25 * HOUR);
        heard.clear();
        Robolectric.buildActivity(Audio23503.class).setup();
        assertEquals(STALE, runNext("LOAD"));
        host.runStartedServices();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED"), heard);
    }

    @Test
    public void loadAgeRules() throws Exception {
        start();
        Intent oneDay = new Intent(M + ".action.LOAD", null, app, Audio23503_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE);

        age(23 * HOUR);
        host.run(oneDay);
        assertEquals(FRESH, status());
        age(25 * HOUR);
        host.run(oneDay);
        assertEquals(STALE, status());
        host.run(Audio23503_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(FRESH, status());
        age(-HOUR);
        host.run(oneDay);
        assertEquals(STALE, status());
    }

    @Test
    public void onRestartActsOnSavedStatusAndOnStopSaves() {
        ActivityController<Audio23503> c = start();
        new File(app.getFilesDir(), FILE).delete();

        c.pause().stop();
        assertEquals(SAVED, runNext("SAVE"));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        c.restart();
        Intent load = next("LOAD");
        assertEquals(86400000L, load.getLongExtra(X + "MAX_AGE_MILLISECS", 0));

        c.pause().stop();
        next("SAVE");
        setStatus(EXPANDED);
        c.restart();
        next("EXPAND");

        c.pause().stop();
        next("SAVE");
        setStatus(FRESH);
        c.restart();
        assertNull(toManager());

        // No second save while one is running
        setStatus(SAVING);
        c.pause().stop();
        assertNull(toManager());
    }

    @Test
    public void refreshSpinsUntilExpandedOrError() {
        Audio23503 screen = start().get();
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshItem");
        assertFalse(refresh.isActionViewExpanded());

        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        heard.clear();
        host.runStartedServices();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(refresh.isActionViewExpanded());

        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Audio23503_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(ERROR_EXPANDING, runNext("EXPAND"));
        idle();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void cancelStopsLoadAndExpansion() {
        Audio23503 screen = Robolectric.buildActivity(Audio23503.class).setup().get();
        Intent load = next("LOAD");
        cancelledManager().onHandleIntent(load);
        assertEquals(CANCELLED_LOADING, status());
        host.run(load);
        idle();
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshItem");
        assertTrue(refresh.isActionViewExpanded());
        // A cancelled expansion is reported as an error as well, which stops the spinner.
        cancelledManager().onHandleIntent(next("EXPAND"));
        assertEquals(ERROR_EXPANDING, status());
        idle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "PLAYLIST_NOT_LOADED:NOT_FOUND",
                "ERROR:CANCELLED_EXPANDING", "ERROR:ERROR_EXPANDING"), heard);
        assertFalse(refresh.isActionViewExpanded());
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void missingNameOrPlaylistEndsInErrors() {
        host.run(new Intent(M + ".action.LOAD", null, app, Audio23503_PlaylistManager.class));
        assertEquals(ERROR_LOADING, status());
        host.run(new Intent(M + ".action.EXPAND", null, app, Audio23503_PlaylistManager.class));
        assertEquals(ERROR_EXPANDING, status());
        Audio23503_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        host.run(new Intent(M + ".action.SAVE", null, app, Audio23503_PlaylistManager.class));
        assertEquals(ERROR_SAVING, status());
        idle();
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_EXPANDING",
                "ERROR:ERROR_SAVING"), heard);
    }

    @Test
    public void savedFileLoadsBackTheSamePlaylist() throws Exception {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.id = "id1";
        b.ownerClassName = "Owner";
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        b.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        b.setTracks(new String[] {"a.wav", "http://h/live"}, new String[] {"A", "L"},
                new String[] {"dA", "dL"}, new String[] {"audio", "live_stream"});
        Playlist p = b.build();
        p.items.get(1).artist = "Ar";
        p.items.get(1).album = "Al";
        p.items.get(1).year = "1999";
        p.setCurrentIndex(1);
        Audio23503_PlaylistManager.setCurrentPlaylist(p);
        long t0 = System.currentTimeMillis();
        host.run(new Intent(M + ".action.SAVE", null, app, Audio23503_PlaylistManager.class)
                .putExtra(X + "FILENAME", "x.json"));
        assertEquals(SAVED, status());

        host.run(Audio23503_PlaylistManager.createLoadIntent(app, "x.json"));
        Playlist q = Audio23503_PlaylistManager.getCurrentPlaylist();
        assertNotSame(p, q);
        assertEquals("id1", q.id);
        assertEquals("Owner", q.ownerClassName);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, q.repeatMode);
        assertEquals(p.items, q.items);
        assertEquals(1, q.getCurrentIndex());
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        f.load(app, "x.json");
        assertTrue(f.timestamp >= t0 && f.timestamp <= System.currentTimeMillis());
    }

    private ActivityController<Audio23503> start() {
        ActivityController<Audio23503> c = Robolectric.buildActivity(Audio23503.class).setup();
        host.runStartedServices();
        return c;
    }

    private static int rows(Audio23503 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent the app sent the manager (binds of the other services skipped), or null. */
    private Intent toManager() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(Audio23503_PlaylistManager.class.getName()))
                return i;
        return null;
    }

    private Intent next(String action) {
        Intent intent = toManager();
        assertEquals(M + ".action." + action, intent.getAction());
        return intent;
    }

    /** Runs the next started intent and returns the status it ends with. */
    private PlaylistManagerStatus runNext(String action) {
        host.run(next(action));
        return status();
    }

    private Audio23503_PlaylistManager cancelledManager() {
        Audio23503_PlaylistManager m =
                Robolectric.buildService(Audio23503_PlaylistManager.class).create().get();
        m.onStartCommand(new Intent(M + ".action.CANCEL", null, app, Audio23503_PlaylistManager.class), 0, 99);
        return m;
    }

    private PlaylistManagerStatus status() {
        return Audio23503_PlaylistManager.readStatus(app);
    }

    private void setStatus(PlaylistManagerStatus s) {
        app.getSharedPreferences(M, 0).edit().putString("STATUS", s.name()).commit();
    }

    private Playlist load(String name) throws Exception {
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        f.load(app, name);
        return new Playlist(f, app);
    }

    /** Makes the saved file's timestamp ms old. */
    private void age(long ms) throws Exception {
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        json.put("timestamp", System.currentTimeMillis() - ms);
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));
    }
}
