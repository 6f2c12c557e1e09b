/*
 * Builds a stream's status page address from its host and port, reads the page as UTF-8 and parses
 * seven figures out of it. The figures come from the page body when there is one. A non-200
 * answer, too few fields or a non-numeric figure all give TrackInfo.empty(). Network errors are
 * thrown to the caller.
 */
package com.cyrevik.ahmed_alajmi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTCAST status page, http://host:port/7.html, whose body holds seven
 * comma-separated figures: currentListeners, status, peakListeners, maxListeners,
 * uniqueListeners, bitrate, songTitle (the title may itself hold commas).
 */

public class LiveStreamInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MS = 5000;

    /**
     * Listener for a live stream's info and the page's raw response.
     */
    public interface PlaylistListener {
        void onTrackInfo(TrackInfo trackInfo);

        void onResponse(String html, int connResponse);
    }

    public LiveStreamInfoTask(TrackInfoCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected TrackInfo load(String uri) throws Exception {
        URL streamUrl = new URL(uri);
        // Example: a stream uri with port 8000 queries port 8000. With no port in the uri, 80 is
        // used whatever the scheme.
        int port = streamUrl.getPort() != -1 ? streamUrl.getPort() : 80;
        URL statusUrl = new URL("http", streamUrl.getHost(), port, "/7.html");

        HttpURLConnection conn = (HttpURLConnection) statusUrl.openConnection();
        String text;
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // SHOUTCAST v1 servers answer /7.html only to a browser's user agent.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A non-200 answer is treated as no info rather than as an error.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackInfo.empty();
            }
            text = readText(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
        return parse(text);
    }

    /**
     * The seven figures of a /7.html page (inside its body when it has one).
     */
    static TrackInfo parse(String text) {
        String lower = text.toLowerCase();
        // Searching the lower-cased copy finds the body tag in any case, while cutting the
        // original text keeps the title's case.
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            start += "<body>".length();
            int end = lower.indexOf("</body>", start);
            text = end >= 0 ? text.substring(start, end) : text.substring(start);
        }
        // A limit of 7 leaves every comma after the sixth in the song title.
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            return TrackInfo.empty();
        }
        try {
            return new TrackInfo(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return TrackInfo.empty();
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole body is decoded as UTF-8 in one step, so a multi-byte character split
            // across reads is not broken.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
