/*
 * Copies a track to public external storage and makes it the device's default ringtone,
 * notification or alarm sound, off the main thread. onHandleIntent reads the item, asset folder
 * and RingtoneManager type from the intent's extras. openTrack picks the source, and copy writes
 * it into the folder chosen by getDirectoryType under the name from getFileName. The file is then
 * added to the MediaStore, and RingtoneManager is pointed at the new row. Every failure, including
 * missing extras, lands in one catch that deletes the copied file and sends the ERROR broadcast.
 */
package com.cyrevik.ahmed_alajmi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An {@link IntentService} that sets a track as the phone's ringtone, notification sound or
 * alarm sound. The track (a bundled asset, the cached file, or else a download of its uri) is
 * copied to the matching public folder of external storage, added to the MediaStore and made the
 * default for its type. Answers with a local broadcast: RINGTONE_SET, or ERROR with an
 * ERROR_MESSAGE extra.
 */

public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.cyrevik.ahmed_alajmi.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.cyrevik.ahmed_alajmi.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.cyrevik.ahmed_alajmi.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.cyrevik.ahmed_alajmi.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.cyrevik.ahmed_alajmi.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.cyrevik.ahmed_alajmi.extra.ERROR_MESSAGE";
    /** The cache map file that Audio23503 keeps its downloads in. */
    private static final String CACHE_MAP_FILE = "audio_cache.dat";
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // There is nothing to set, and no broadcast is sent.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the track becomes the phone's ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        File file = null;
        try {
            if (item == null || item.uri == null) {
                // The catch below turns this into an ERROR broadcast that carries this localized
                // message.
                throw new IllegalArgumentException(getString(R.string.error_invalid_parameters));
            }
            File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
            // The result is ignored: if the folder cannot be made, the failure shows up when copy
            // opens the target file.
            dir.mkdirs();
            // The name comes from the uri alone, so a file of the same name already in the folder
            // is overwritten.
            File target = new File(dir, getFileName(item.uri));
            InputStream in = openTrack(item, folder);
            // Set only once the track could be opened: a file that is there already is kept when
            // opening fails, and a partial copy is removed when a later step fails.
            file = target;
            copy(in, file);

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE,
                    item.title != null && item.title.length() > 0 ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
            // Exactly one of the three flags is true for the three known types; any other type
            // sets all three to false, though it is still stored in the ringtone folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // Picks the media table that matches where path lives; when no match is found, the
            // external audio table is used.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            if (contentUri == null) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            // A row left by an earlier copy of the same file is replaced.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            // A null uri means the row was not added, and this is treated as a failure so the
            // copied file is removed.
            Uri newUri = getContentResolver().insert(contentUri, values);
            if (newUri == null) {
                throw new IOException("Unable to add " + path + " to the media store");
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
            broadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (Exception e) {
            // Any Exception type is handled the same way, including the IllegalArgumentException
            // for a missing item.
            e.printStackTrace();
            if (file != null) {
                file.delete();
            }
            Intent error = new Intent(BROADCAST_ERROR);
            // Some exceptions have no message, so toString at least gives the class name.
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast(error);
        }
    }

    /**
     * The track's data: the asset (under the folder when set), the cached file when the cache
     * holds it, else a download of its uri.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "sounds" and uri "a.mp3" open the asset "sounds/a.mp3"; an empty
            // or null folder opens "a.mp3".
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        // When the cache has no entry, or its file has been deleted, the code falls through to a
        // download.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_MAP_FILE);
        if (cacheMap != null && cacheMap.isCached(item.uri)) {
            String path = cacheMap.getPath(item.uri);
            if (path != null && new File(path).exists()) {
                return new FileInputStream(path);
            }
        }
        // The uri must be a valid URL; otherwise a MalformedURLException reaches the caller's
        // catch.
        HttpURLConnection conn = (HttpURLConnection) new URL(item.uri).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        // getResponseCode performs the request. Any status but 200, redirects included, ends in an
        // error.
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        // The stream is closed by copy; the connection is not disconnected on this path.
        return conn.getInputStream();
    }

    private static void copy(InputStream in, File to) throws IOException {
        // Both streams are closed even when reading or writing fails, out before in.
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // The ringtone folder also covers any type other than notification or alarm.
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The last segment of the uri's path (a.mp3 for sounds/a.mp3 or http://host/a.mp3?x=1).
     */
    private static String getFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // A uri with no path segment, such as a bare host, falls back to URLUtil's guess from the
        // uri.
        return name != null && name.length() > 0 ? name : URLUtil.guessFileName(uri, null, null);
    }

    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // The extension is lower-cased before the lookup, so "A.MP3" and "a.mp3" map alike.
        String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileName.substring(dot + 1).toLowerCase());
        // No dot or an unknown extension gives "audio/mpeg".
        return mimeType != null ? mimeType : "audio/mpeg";
    }

    private void broadcast(Intent intent) {
        // Local broadcasts match filters by category too, so receivers must list CATEGORY_DEFAULT
        // in their IntentFilter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
