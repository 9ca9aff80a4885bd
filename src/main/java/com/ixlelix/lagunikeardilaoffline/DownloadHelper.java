/*
 * Runs HTTP GETs that must answer 200, then either saves the body to a file with progress reports
 * or reads a small stream whole as UTF-8 text. download goes through connect, rejects listed
 * content types, announces the length to the Callback, and copies in 8 KB chunks. It reports
 * progress whenever at least the threshold of new bytes has arrived, and once more for any
 * remainder. A true from onProgress ends the copy and deletes the partial file.
 */
package com.ixlelix.lagunikeardilaoffline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP GETs for downloads and small text files.
 */
final class DownloadHelper {
    interface Callback {
        /**
         * Bytes between two progress reports.
         */
        int getUpdateThreshold();

        /**
         * @return true to stop the download
         */
        boolean onProgress(long numBytes);

        /**
         * The size the server announces, or -1 when it announces none.
         */
        void setTotalBytes(long numBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Opens a GET that has answered 200.
     */
    static HttpURLConnection connect(String uri, String acceptHeader) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // Without these timeouts a silent server could block the calling thread indefinitely.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Shoutcast servers serve their status pages to browsers only
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // getResponseCode sends the request, so a non-200 answer fails here, before any body is
        // read.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // The caller never receives this connection, so it is released before throwing.
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + uri);
        }
        return connection;
    }

    /**
     * Saves uri to file. A response whose content type is unacceptable, a failure, or a stop asked
     * for by the callback leaves no file.
     */
    static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         Callback callback) throws IOException {
        HttpURLConnection connection = connect(uri, acceptHeader);
        try {
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + " for " + uri);
            }
            // getContentLength gives -1 when the server announces no length.
            callback.setTotalBytes(connection.getContentLength());
            File dir = file.getParentFile();
            if (dir != null) {
                // A failed mkdirs is not checked here; the FileOutputStream below then throws if
                // the folder is missing.
                dir.mkdirs();
            }
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                boolean stop = false;
                // stop is tested before read, so no further bytes are fetched once the callback
                // asks to stop.
                for (int n; !stop && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With a threshold of 100000 and full 8192-byte reads, the first report comes
                    // at 106496 bytes, after 13 reads.
                    if (done - reported >= callback.getUpdateThreshold()) {
                        reported = done;
                        stop = callback.onProgress(done);
                    }
                }
                // Reports the tail left since the last report, so the final report always equals
                // the bytes written.
                if (!stop && done > reported) {
                    stop = callback.onProgress(done);
                }
                // complete stays false if a read or write throws, so the finally block deletes the
                // partial file.
                complete = !stop;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies in to out and closes both.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * copy closes in, so the caller's stream is closed after this returns.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes);
        return bytes.toString("UTF-8");
    }
}
