/*
 * Streams one HTTP response into a file, with no state kept between calls. download checks the
 * status and content type before touching the disk, then copies into a ".part" file. The listener
 * gets the announced length, chooses the buffer size and is told the running total after each full
 * buffer. The finally block always disconnects and deletes the ".part" file unless the rename
 * finished.
 */
package com.cyrevik.ahmed_alajmi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a uri to a file over HttpURLConnection.
 */
public final class Downloader {

    /**
     * Follows and steers a download.
     */
    public interface DownloadListener {
        /**
         * Bytes read before each onProgress call. Asked once, after setTotalBytes.
         */
        int getBufferSize();

        /**
         * Bytes downloaded so far. Returning true stops the download.
         */
        boolean onProgress(long progress);

        /**
         * The length the server announced, -1 when it announced none.
         */
        void setTotalBytes(long totalBytes);
    }

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private Downloader() {
    }

    /**
     * Downloads fromUri to toFile, sending acceptHeader (when not null) as the Accept header. A
     * response other than 200, or a content type listed in unacceptableMimeTypes (for example an
     * HTML error page), throws an IOException. The data goes to toFile plus ".part" and is renamed
     * to toFile once complete, so toFile never holds a partial download; a download stopped by the
     * listener leaves no file and returns normally.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // The part file sits next to the target, so the final rename stays in one directory.
        File partFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (acceptHeader != null && acceptHeader.length() > 0)
                connection.setRequestProperty("Accept", acceptHeader);

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage()
                        + ": " + fromUri);

            // The type is compared without its parameters: "text/html; charset=utf-8" is text/html.
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Example: "text/html; charset=utf-8" becomes "text/html", which an unacceptable
                // entry "TEXT/HTML" also matches.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable content type " + mimeType + ": "
                                + fromUri);
                }
            }

            listener.setTotalBytes(connection.getContentLength());
            // The buffer size is fixed for the whole download. A size of 0 would make the inner
            // loop read nothing and the outer loop never end.
            byte[] buffer = new byte[listener.getBufferSize()];
            long total = 0;

            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partFile);
                try {
                    int n = 0;
                    while (n != -1) {
                        // Fill the buffer (or reach the end) before reporting progress.
                        int filled = 0;
                        // Example: with an 8192-byte buffer and a 20000-byte body, onProgress is
                        // called with 8192, 16384 and 20000, however the reads split up.
                        while (filled < buffer.length
                                && (n = in.read(buffer, filled, buffer.length - filled)) != -1)
                            filled += n;
                        if (filled > 0) {
                            out.write(buffer, 0, filled);
                            total += filled;
                            // Returning here leaves complete false, so the finally block deletes
                            // the part file and toFile is left as it was.
                            if (listener.onProgress(total))
                                return;
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // An existing target is deleted first, because renameTo may not overwrite on every
            // platform.
            if (toFile.exists() && !toFile.delete())
                throw new IOException("Unable to replace " + toFile);
            if (!partFile.renameTo(toFile))
                throw new IOException("Unable to rename " + partFile + " to " + toFile);
            complete = true;
        } finally {
            connection.disconnect();
            // Runs after any throw or early return, so no ".part" file is left behind.
            if (!complete)
                partFile.delete();
        }
    }
}
