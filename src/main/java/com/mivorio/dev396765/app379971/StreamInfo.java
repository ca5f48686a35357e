package com.mivorio.dev396765.app379971;

/**
 * A Shoutcast server's status, as its 7.html page gives it: listeners, whether the stream is up,
 * its bitrate and the song it plays.
 */
public class StreamInfo {

    /**
     * Shared instance: callers detect a missing status by identity with empty(), so it must never
     * be modified.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    /** 1 while the stream is up, 0 when it is down. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one empty status, compared by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page: its body holds "current,status,peak,max,unique,bitrate,song title".
     * Returns null for a page that is not such a status.
     */
    static StreamInfo parse(String html) {
        // Tags are found case-insensitively; the offsets found in the lowercase copy cut the
        // original text.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) return null;
        // Limit 7 keeps commas inside the song title: "12,1,40,100,9,128,Artist, Song" gives the
        // title "Artist, Song".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) return null;
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            // Any non-number in the first six fields makes the whole page not a status.
            return null;
        }
    }
}
