/*
 * Drives playback through the player screen and checks both the AudioService state and what the
 * screen shows. Each helper acts on the screen through a row tap, button click or options menu
 * item, then runs the intents the screen started on the host, so service state is current before
 * the asserts. idle advances the main looper's clock to let tracks end, tickers move and
 * broadcasts arrive. A DataSource transform makes an asset comparable with the data source the
 * player was given.
 */
package com.cyrevik.ahmed_alajmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/**
 * Playback driven from the player screen: rows, buttons and menus go through the screen, the
 * intents that it starts run on the service (the host), and every track lasts 10 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Track 2's uri. The shadow player only records it as the data source, so no server is needed.
     */
    private static final String STREAM = "http://127.0.0.1:8000/stream.wav";

    private AppHost host;
    private ActivityController<Audio23503> controller;
    private Audio23503 screen;

    @Before
    public void setUp() {
        // Every source lasts 10 s with no preparation delay, so playback starts at once and 10_000
        // ms of idle reaches a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        // An asset's source is named by its offset in the package, so each asset has its own.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new AppHost();
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio23503.class).setup();
        screen = controller.get();
        host.runStartedServices();
    }

    /**
     * Laid out by hand so the RecyclerView creates children; index is a visible-child index, equal
     * to the track index while all rows fit.
     */
    private View row(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    private void tap(int index) {
        row(index).performClick();
        host.runStartedServices();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.runStartedServices();
    }

    private void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs whatever falls due; idle(0) runs
        // only what is already posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private MediaPlayer player() {
        // The service's current MediaPlayer, read from its private field. The repeat test shows it
        // is a new object after a track restarts.
        return ReflectionHelpers.getField(host.audioService, "player");
    }

    private DataSource asset(String name) throws Exception {
        try (AssetFileDescriptor afd = screen.getAssets().openFd(name)) {
            // Builds the same name the transform gives when the service opens this asset, so
            // equality means the player was given that asset.
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    /** The service plays track index, and the screen shows its title and the pause button. */
    private void assertPlaying(int index, String title) {
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(index, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    private void assertTint(String colorField, int iconId) {
        // colorField names an int color field of the screen; the icon must carry exactly that
        // color as an SRC_IN filter.
        int color = ReflectionHelpers.getField(screen, colorField);
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(iconId)).getColorFilter());
    }

    @Test
    public void tappingARowPlaysThatTrackFromItsAssetOrItsUrl() throws Exception {
        tap(1);
        assertPlaying(1, "High tone");
        assertEquals(asset("tone_high.wav"), shadowOf(player()).getDataSource());
        assertFalse(host.audioService.isStreaming());
        // The 10000 ms duration shows as 0:10.
        assertEquals("0:10", text(R.id.time_total));

        tap(2);
        assertPlaying(2, "Stream");
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(player()).getDataSource());
        assertTrue(host.audioService.isStreaming());
    }

    @Test
    public void controlsActOnTheServiceAndTheScreenFollowsThePosition() {
        tap(0);
        idle(3000);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Checked as at least 2000, not 3000, which leaves room for the ticker's period.
        assertTrue(bar.getProgress() >= 2000);
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused, the current time blinks: it is invisible after 500 ms and visible again
        // after another 500.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // A user seek to 7000 ms; idle(0) lets it reach the service, and the label reads 0:07.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        idle(0);
        assertEquals(7000, host.audioService.getCurrentPosition());
        assertEquals("0:07", text(R.id.time_current));

        click(R.id.play);
        assertPlaying(0, "Low tone");
        // Resuming keeps the seek: 7000 / 1000 = 7.
        assertEquals(7, host.audioService.getCurrentPosition() / 1000);
        idle(1000);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.next);
        assertPlaying(1, "High tone");
        click(R.id.prev);
        assertPlaying(0, "Low tone");

        // Stop empties the title and resets both the time and the bar to 0.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void serviceBroadcastsReachTheScreen() {
        tap(3);
        click(R.id.pause);
        // Paused, no ticker moves the bar: only POSITION_CHANGED can.
        host.audioService.seekTo(4000);
        idle(0);
        assertEquals(4000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:04", text(R.id.time_current));

        // A stream's new title, as the service sends it; an empty one reads "No track".
        for (String title : new String[] {"Live radio: Song A", ""}) {
            Intent intent = new Intent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(screen).sendBroadcast(
                    intent.putExtra(AudioService.EXTRA_NOW_PLAYING_TEXT, title));
            idle(0);
            assertEquals(title.isEmpty() ? "No track" : title, text(R.id.track_title));
        }

        click(R.id.play);
        // A player error stops playback and shows the error text in place of the title.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(0);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals("Unable to play the track", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void atATracksEndTheRepeatAndShuffleModesPickTheNext() {
        // With ONE_TRACK, track 1 plays again after 10 s, on a new MediaPlayer starting from 0.
        host.audioService.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        tap(1);
        MediaPlayer first = player();
        idle(10_000);
        assertPlaying(1, "High tone");
        assertNotSame(first, player());
        assertEquals(0, host.audioService.getCurrentPosition() / 1000);

        host.audioService.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of track 3, the last one, wraps to track 0.
        tap(3);
        idle(10_000);
        assertPlaying(0, "Low tone");

        host.audioService.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the end of the last track stops playback, and the current index stays 3.
        tap(3);
        idle(10_000);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals(3, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        Playlist playlist = host.audioService.getPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Fixed shuffle order 2, 0, 3, 1. Next from 0 goes to 3, and two prev steps from 3 go back
        // through 0 to 2.
        playlist.shuffledItems = Arrays.asList(2, 0, 3, 1);
        tap(0);
        click(R.id.next);
        assertPlaying(3, "Live radio");
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(2, "Stream");
    }

    @Test
    public void modeButtonsAndMenusSwitchTintAndComeBackAfterARestart() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertTint("accentColor", R.id.indicator_shuffle);

        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertTint("accentColor", R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        assertTint("iconColor", R.id.indicator_repeat);

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertTint("iconColor", R.id.indicator_shuffle);

        // A full teardown and a new screen on the same host. The icon and menu checks then reflect
        // the modes the service kept.
        controller.pause().stop().destroy();
        start();
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTint("accentColor", R.id.indicator_repeat);
        assertTint("iconColor", R.id.indicator_shuffle);
        // The options menu is built and prepared by hand, so its checked states come from
        // onPrepareOptionsMenu.
        Menu options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() {
        tap(2);
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // While a track plays, the shared text is "Listening to" followed by its title and uri.
        assertEquals("Listening to Stream " + STREAM, sent.getStringExtra(Intent.EXTRA_TEXT));

        ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
        row(1).createContextMenu(rowMenu);
        for (int i = 0; i < rowMenu.size(); i++) {
            MenuItem item = rowMenu.getItem(i);
            // Group 4 on a row's menu shares that row's track. For asset track 1 the text carries
            // the title only.
            if (item.getGroupId() == 4) {
                screen.onContextItemSelected(item);
            }
        }
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to High tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
