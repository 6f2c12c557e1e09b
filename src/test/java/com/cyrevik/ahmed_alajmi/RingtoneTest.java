package com.cyrevik.ahmed_alajmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Sets tracks as ringtone, notification and alarm sound from the rows' context menu, through the
 * write-settings and storage permission steps, SetRingtoneService and RingtoneManager.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String PREFIX = "com.cyrevik.ahmed_alajmi.SetRingtoneService.";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private AppHost host;
    private Audio23503 activity;
    private final List<Intent> answers = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaStore as the shadow's recording resolver: Robolectric's FakeMediaProvider follows
        // scoped storage, which refuses the _data column that the service sets.
        ShadowContentResolver.registerProviderInternal("media", null);
        host = new AppHost();
        activity = Robolectric.buildActivity(Audio23503.class).setup().get();
        host.runStartedServices();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // The registry is static: leave no entry pointing at this test's files.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsAndStoragePermission() throws Exception {
        setCanWrite(false);
        ShadowActivity shadow = shadowOf(activity);

        // Back from the settings screen without the grant: nothing follows.
        ShadowActivity.IntentForResult settings = openWriteSettings(1, 0);
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getLastRequestedPermission());

        settings = openWriteSettings(1, 0);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(Uri.parse("package:com.cyrevik.ahmed_alajmi"), settings.intent.getData());
        setCanWrite(true);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{STORAGE}, shadow.getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(host.app).peekNextStartedService());

        shadowOf(host.app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{0});
        Intent started = runStartedService();
        assertEquals("tone_low.wav", ((AudioItem) started.getParcelableExtra(PREFIX + "AUDIO_ITEM")).uri);
        assertEquals(1, started.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        assertTrue(started.hasExtra(PREFIX + "AUDIO_FOLDER"));

        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_low.wav",
                read(activity.getAssets().open("tone_low.wav")));
    }

    @Test
    public void notificationFromTheCacheAndAlarmFromADownload() throws Exception {
        grantAll();
        AudioItem stream = Audio23503_PlaylistManager.getCurrentPlaylist().getItem(2);
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        byte[] cached = "cached stream".getBytes("UTF-8");
        map.setFileName(stream.uri, map.makeFileName(stream.uri));
        map.setDownloaded(stream.uri, true);
        new File(map.getDirectory()).mkdirs();
        Files.write(new File(map.getPath(stream.uri)).toPath(), cached);

        select(2, 2);
        assertEquals(2, runStartedService().getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "stream.wav", cached);

        final byte[] body = "downloaded alarm".getBytes("UTF-8");
        final int[] status = {404};
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status[0], status[0] == 200 ? body.length : -1);
            if (status[0] == 200) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/alarm.wav";

        // A failed download answers ERROR with its message and sets nothing.
        select(3, 2);
        assertEquals(4, runStartedService().getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        Intent error = answers.remove(0);
        assertEquals(PREFIX + "ERROR", error.getAction());
        assertEquals("HTTP 404 for " + stream.uri, error.getStringExtra("com.cyrevik.ahmed_alajmi.extra.ERROR_MESSAGE"));
        assertFalse(target(Environment.DIRECTORY_ALARMS, "alarm.wav").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        status[0] = 200;
        select(3, 2);
        runStartedService();
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "alarm.wav", body);
    }

    @Test
    public void refusalsShowTheirToasts() {
        grantAll();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 0);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select(3, 3);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Without a phone radio only the ringtone is refused.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        select(2, 0);
        assertEquals(2, shadowOf(host.app).getNextStartedService().getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
    }

    /** Picks the group's entry for the track, confirms the dialog and returns the settings screen. */
    private ShadowActivity.IntentForResult openWriteSettings(int group, int track) {
        select(group, track);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, started.requestCode);
        return started;
    }

    private void select(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    private void grantAll() {
        setCanWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
    }

    private void setCanWrite(boolean granted) {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Runs the one service the activity started, which must be SetRingtoneService. */
    private Intent runStartedService() {
        Intent intent = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        host.run(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        return intent;
    }

    /**
     * The service answered RINGTONE_SET, copied the data to the folder, added it to MediaStore
     * with only the type's flag, and that entry is now the type's default.
     */
    private void assertSet(int type, String folder, String name, byte[] data) throws IOException {
        assertEquals(PREFIX + "RINGTONE_SET", answers.remove(0).getAction());
        File file = target(folder, name);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        assertEquals(inserts.get(inserts.size() - 1).getUri(), Uri.parse(uri.toString().replaceFirst("/[0-9]+$", "")));
    }

    private static File target(String folder, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            byte[] data = new byte[in.available()];
            assertEquals(data.length, in.read(data));
            return data;
        } finally {
            in.close();
        }
    }
}
