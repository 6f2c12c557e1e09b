/*
 * Exercises the download cache end to end. A local HttpServer serves a short track, an HTML page
 * and a slow 3 MB body, and track 2 of the current playlist is pointed at one of them. Entries of
 * a row's context menu then start, cancel or delete downloads or control playback. One receiver
 * collects every FileDownloader and AudioCache broadcast into got, which downloaderSent, last and
 * extra read back. Each step is checked against files on disk, saved cache maps, the notification
 * and the service's foreground state.
 */
package com.cyrevik.ahmed_alajmi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.*;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

/**
 * Downloads and the track cache, driven through the entries of a row's own context menu (group =
 * action, id = track index) against an HTTP server on 127.0.0.1. Track 2, the stream, is pointed at
 * it; track 3 is the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * P prefixes every action and extra name used here. OLD appears only in the older cache file
     * that one test writes.
     */
    private static final String P = "com.cyrevik.ahmed_alajmi.", OLD = "http://old/a.mp3";
    /**
     * The body that /stream.wav serves; a finished download is compared against it byte for byte.
     */
    private static final byte[] TRACK = "RIFF....WAVEfmt a short track".getBytes();
    // Downloader reads 2 MB before its first progress report.
    private static final int FIRST = 2 << 20, BIG = 3 << 20;
    /**
     * Holds the /slow.wav handler after FIRST bytes until the test or tearDown counts it down. Its
     * single count opens it once for the whole test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every broadcast the receiver got, in arrival order. It fills only when the main looper
     * delivers broadcasts, and tests clear it to look only at later ones.
     */
    private final List<Intent> got = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AppHost host;
    private AudioCacheService cache;
    private AudioService player;
    private ActivityController<Audio23503> screen;
    private String uri;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source the shadow player opens lasts 10000 ms and has no preparation delay, so
        // playback starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Port 0 binds any free port; uri is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The declared length equals the body, so the exchange is complete as soon as it is
        // written.
        server.createContext("/stream.wav", ex -> reply(ex, "audio/wav", TRACK.length, TRACK).close());
        // A 3-byte body typed text/html, used to check that a non-audio answer is refused.
        server.createContext("/page.wav", ex -> reply(ex, "text/html; charset=utf-8", 3, "<p>".getBytes()).close());
        server.createContext("/slow.wav", ex -> {
            // Declares BIG bytes but sends only FIRST, then blocks, so the download stays in
            // progress. The rest is written after release so the body matches the declared length.
            reply(ex, "audio/wav", BIG, new byte[FIRST]);
            try {
                // Waits at most 10 s, so the handler still finishes even if the test never
                // releases it.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            ex.getResponseBody().write(new byte[BIG - FIRST]);
            ex.close();
        });
        server.start();
        // start() points track 2 at this. Tests that need another path replace "stream" in it
        // before calling start().
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream.wav";
    }

    /** A new process's host, with this test's receiver on its broadcasts. */
    private void newHost() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Each action is built as P + component + ".broadcast." + word.
        for (String a : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR".split(" "))
            filter.addAction(P + "FileDownloader.broadcast." + a);
        for (String a : "DOWNLOADED ALREADY_IN_CACHE DELETED ERROR LOADED".split(" "))
            filter.addAction(P + "AudioCache.broadcast." + a);
        // Broadcasts carrying CATEGORY_DEFAULT match only if the filter lists that category too;
        // without it they would be rejected.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application context's LocalBroadcastManager, so broadcasts from any
        // service or screen in the test land in got. It is never unregistered here.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases a /slow.wav handler that may still be waiting, so its thread is not left
        // blocked in await after the server stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * Sends status 200 with length as the declared body length and writes only start; the caller
     * decides whether to write more before closing. The exchange is returned so a caller can close
     * it in the same expression.
     */
    private static HttpExchange reply(HttpExchange ex, String type, int length, byte[] start) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, length);
        ex.getResponseBody().write(start);
        ex.getResponseBody().flush();
        return ex;
    }

    /** Starts the screen (with the host made before, if any) and points track 2 at uri. */
    private void start() {
        if (host == null)
            newHost();
        screen = Robolectric.buildActivity(Audio23503.class).setup();
        host.runStartedServices();
        // Replaced after setup, on the playlist the screen now treats as current, so track 2's
        // download and cache entries use the test server.
        Audio23503_PlaylistManager.getCurrentPlaylist().getItem(2).uri = uri;
        // Read only after the services have run, so these are the instances the screen's intents
        // reached.
        cache = host.cacheService;
        player = host.audioService;
    }

    private void run() {
        host.runStartedServices();
    }

    private View row(int index) {
        // Laid out by hand on every call so the RecyclerView has children. index counts laid-out
        // children, which equals the track index while all rows fit.
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    /** The row's context menu, as a long press builds it. */
    private Menu menu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        row(index).createContextMenu(menu);
        return menu;
    }

    /** The row's cache and player entries, by group. */
    private String groups(int index) {
        Menu menu = menu(index);
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() > 10)
                groups.append(menu.getItem(i).getGroupId()).append(' ');
        return groups.toString().trim();
    }

    private void select(int group, int index) {
        Menu menu = menu(index);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group) {
                // Each entry's item id is the row's track index; the test requires this before
                // passing the entry to the screen.
                assertEquals(index, menu.getItem(i).getItemId());
                // True means the screen handled the entry. Only the first entry of the group is
                // chosen.
                assertTrue(screen.get().onContextItemSelected(menu.getItem(i)));
                return;
            }
        fail("row " + index + " offers no entry " + group);
    }

    /** The FileDownloader broadcasts received, by last word. */
    private String downloaderSent() {
        StringBuilder names = new StringBuilder();
        for (Intent i : got)
            if (i.getAction().startsWith(P + "FileDownloader."))
                names.append(i.getAction().substring(i.getAction().lastIndexOf('.') + 1)).append(' ');
        return names.toString().trim();
    }

    private Intent last(String action) {
        // Searches from the end so the most recent broadcast wins. Returns null when none has
        // arrived since got was last cleared.
        for (int i = got.size() - 1; i >= 0; i--)
            if (got.get(i).getAction().equals(P + action))
                return got.get(i);
        return null;
    }

    /** An extra of the last AudioCache broadcast of that kind. */
    private String extra(String broadcast, String name) {
        // Extras are named P + "extra." + name. If no broadcast of that kind arrived, last returns
        // null and this throws.
        return last("AudioCache.broadcast." + broadcast).getStringExtra(P + "extra." + name);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s. Between checks it idles the main looper, so broadcasts posted from
        // worker threads reach the receiver.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AudioCacheMap saved(String file) throws IOException {
        // Reads the map from its file rather than from the service, so it shows what was actually
        // saved.
        return AudioCacheLoader.readMapFile(app, file);
    }

    @Test
    public void downloadCachesTrackOnceAndDeleteRemovesIt() throws Exception {
        start();
        // Group 12 on track 2's row starts a plain download.
        select(12, 2);
        run();
        String path = cache.getPath(uri);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        // Only one PROGRESS is sent: the body is far below the 2 MB read before a report, so that
        // single report carries the full length.
        assertEquals("DOWNLOADING PROGRESS DOWNLOADED", downloaderSent());
        assertEquals(TRACK.length, last("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // The last download ended: the map is saved and the service leaves the foreground.
        assertTrue(saved("audio_cache.dat").isCached(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The row no longer offers a download; one asked for by intent finds the file.
        got.clear();
        // An explicit DOWNLOAD for a uri that is already cached answers ALREADY_IN_CACHE with the
        // existing path and sends nothing from the downloader.
        host.run(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        run();
        assertEquals(path, extra("ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals("", downloaderSent());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Group 19 deletes the cached file. Its DELETED broadcast is polled for, so the file
        // checks run only after the deletion has finished.
        select(19, 2);
        waitFor(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenDone() throws Exception {
        start();
        // Group 11 downloads and then plays. The current item keeps its http uri, but isStreaming
        // is false, showing the cached file is what plays.
        select(11, 2);
        run();
        assertTrue(player.isPlaying());
        assertEquals(uri, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // Points track 2 at the handler that stops after 2 MB.
        uri = uri.replace("stream", "slow");
        start();
        select(12, 2);
        // The downloader runs on its own thread while the screen cancels it, as on a phone.
        Intent download = shadowOf(host.app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        // The work is handed to the thread behind the service's mServiceLooper, so the test
        // carries on while /slow.wav waits.
        downloader.get().onStartCommand(download, 0, 1);
        waitFor(() -> last("FileDownloader.broadcast.PROGRESS") != null);
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(uri).state);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The notification shows FIRST of BIG, that is 2,097,152 of 3,145,728, from the one report
        // made before the handler blocks.
        assertEquals(FIRST, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(BIG, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Group 13 cancels. Its intent goes to the same downloader as start 2 while the first
        // start is still blocked.
        select(13, 2);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        downloader.get().onStartCommand(cancel, 0, 2);
        Thread worker = ((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).getThread();
        // The downloader is destroyed, and only then is the rest of the body released. Joining the
        // worker ensures its cleanup and broadcasts are done before the checks.
        downloader.destroy();
        release.countDown();
        worker.join(10000);
        run();
        String path = cache.getPath(uri);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file is left behind.
        assertFalse(new File(path + ".part").exists());
        assertTrue(downloaderSent().contains("CANCELLED"));
        // The saved map, not just the service's copy, records CANCELLED.
        assertEquals(CacheItem.CacheState.CANCELLED, saved("audio_cache.dat").getState(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        // Track 2 now gets the text/html answer.
        uri = uri.replace("stream", "page");
        start();
        select(12, 2);
        run();
        String path = cache.getPath(uri);
        assertFalse(new File(path).exists());
        assertEquals("DOWNLOADING ERROR", downloaderSent());
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
        // The ERROR broadcast names the uri in FILE and the refused content type in its message.
        assertEquals(uri, extra("ERROR", "FILE"));
        assertTrue(extra("ERROR", "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void directoryDestinationIsNamedAfterTheUri() throws Exception {
        // No screen is used: the downloader is started directly, with a directory as TO_PATH.
        newHost();
        File dir = app.getDir("downloads", Context.MODE_PRIVATE);
        host.run(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", dir.getPath()));
        // Idling delivers the downloader's broadcasts to got.
        shadowOf(Looper.getMainLooper()).idle();
        // The file inside the directory takes the uri's last path segment, stream.wav.
        File file = new File(dir, "stream.wav");
        assertEquals(file.getPath(), last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void rowOffersTheEntriesItsStateAllows() throws Exception {
        start();
        // An uncached downloadable track offers 11 and 12. Track 3, the live stream, offers no
        // entries above group 10.
        assertEquals("11 12", groups(2));
        assertEquals("", groups(3));
        select(12, 2);
        run();
        // Once cached, only delete (19) remains.
        assertEquals("19", groups(2));
        // Track 0 is an asset: it plays from a tap and is never downloaded.
        row(0).performClick();
        run();
        // The playing track gains 16, 17 and 18. After pausing with 16 it keeps 17 and 18, and
        // track 2 still offers only 19.
        assertEquals("16 17 18", groups(0));
        select(16, 0);
        run();
        assertEquals("17 18", groups(0));
        assertEquals("19", groups(2));
    }

    @Test
    public void startOverPauseAndStopActOnTheCurrentTrack() throws Exception {
        start();
        select(11, 2);
        run();
        // 4000 ms is set both in the player and as the stored resume position, so start over (18)
        // must reset both.
        player.seekTo(4000);
        cache.setResumePosition(uri, 4000);
        select(18, 2);
        assertTrue(player.getCurrentPosition() < 1000);
        assertEquals(0, cache.getItem(uri).resumePosition);

        // Group 16 pauses and group 17 stops the current track.
        select(16, 2);
        run();
        assertTrue(player.isPaused());
        select(17, 2);
        run();
        assertTrue(player.isStopped());
    }

    @Test
    public void oldCacheIsMergedAndSavedMapIsLoadedOnNextBind() throws Exception {
        // OLD is marked downloaded in a map saved under the older file name, before any service
        // starts.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName(OLD, "a.mp3");
        old.setDownloaded(OLD, true);
        AudioCacheSaver.writeMapFile(app, "Audio23503_cache.dat", old);
        start();
        assertTrue(cache.isCached(OLD));
        // The old file is removed some time after its entries are merged in, so this polls;
        // isNotFound then reports it missing.
        waitFor(() -> !app.getFileStreamPath("Audio23503_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio23503_cache.dat"));

        select(12, 2);
        run();
        // Destroying the screen and the service saves the map holding the new download.
        screen.destroy();
        cache.onDestroy();
        run();
        // The next process binds a new service, which reads the saved map.
        host = null;
        start();
        // The new service reports loading audio_cache.dat, which holds both the new download and
        // the merged OLD entry.
        assertEquals("audio_cache.dat", extra("LOADED", "FILENAME"));
        assertTrue(cache.isCached(uri));
        assertTrue(cache.isCached(OLD));
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        // The service still holds another screen's cache file when the download starts; this
        // screen switches it to audio_cache.dat before the download ends.
        newHost();
        host.cacheService.setCurrentFile("other_cache.dat", false);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        host.run(download.putExtra(P + "extra.FROM_URI", uri));
        // Starting the screen switches the service to audio_cache.dat. The finished download is
        // still recorded in other_cache.dat and not in the map now current.
        start();
        AudioCacheMap other = saved("other_cache.dat");
        assertTrue(other.isCached(uri));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(other.getPath(uri)).toPath()));
        assertFalse(cache.contains(uri));
        assertEquals(uri, extra("DOWNLOADED", "FROM_URI"));
    }
}
