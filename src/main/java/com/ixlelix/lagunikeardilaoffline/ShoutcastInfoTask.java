/*
 * Fetches /7.html in the background from the same protocol, host and port as a stream URL, and
 * parses it into a TrackInfo for a listener on the main thread. On failure, onPath first reports
 * the URL and a failure code, and then onResult receives the shared empty TrackInfo.
 */
package com.ixlelix.lagunikeardilaoffline;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from 7.html on the stream's Shoutcast server.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final PlaybackResolver.ResultListener listener;
    private String url;
    private int failure;

    ShoutcastInfoTask(PlaybackResolver.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = DownloadHelper.connect(
                    new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString(), null);
            page = DownloadHelper.readText(connection.getInputStream());
        } catch (IOException e) {
            // -1 marks a failed fetch and -3 a page that would not parse. The code is kept in a
            // field so onPostExecute can report it.
            failure = -1;
            return null;
        }
        // A non-numeric field throws NumberFormatException, which is an IllegalArgumentException,
        // so it also gives -3.
        try {
            return TrackInfo.parse(page);
        } catch (IllegalArgumentException e) {
            failure = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfo == null) {
            listener.onPath(url, failure);
        }
        // onResult runs on every path, after onPath when there was a failure.
        listener.onResult((trackInfo != null) ? trackInfo : TrackInfo.empty());
    }
}
