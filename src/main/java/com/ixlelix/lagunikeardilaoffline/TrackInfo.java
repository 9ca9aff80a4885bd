package com.ixlelix.lagunikeardilaoffline;

/**
 * A live stream's status as its Shoutcast server reports it on 7.html.
 */
final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    int currentListeners;
    int serverStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The one empty instance, which stands for no info.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a 7.html page, whose body is
     * currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
     *
     * @throws IllegalArgumentException when the page is not of that form
     */
    static TrackInfo parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            throw new IllegalArgumentException("No body in status page");
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Status page has " + fields.length + " fields");
        }
        TrackInfo info = new TrackInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.serverStatus = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }

    String getSongTitle() {
        return songTitle;
    }
}
