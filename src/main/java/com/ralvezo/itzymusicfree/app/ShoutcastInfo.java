package com.ralvezo.itzymusicfree.app;

/**
 * The status of a Shoutcast (v1) station, as its /7.html page reports it.
 */
public class ShoutcastInfo {
    /** The info shown when the station could not be asked; always the same instance. */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** STREAMSTATUS: 1 while a source is connected (online), 0 otherwise. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Starts as "" so getSongTitle() never returns null, not even for the empty info.
     */
    private String songTitle = "";

    /**
     * Callers get the same shared instance every time, so its public fields must not be changed or
     * every later failure would show the change.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title of the song playing now; "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the status line of a 7.html page, which is wrapped in HTML tags:
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
     * The song title is everything after the sixth comma, as titles may contain commas.
     * Returns null when the page holds no such line.
     */
    static ShoutcastInfo parse(String html) {
        // "<body>3,1,10,100,5,128,A, B</body>" becomes "3,1,10,100,5,128,A, B".
        String line = html.replaceAll("<[^>]*>", "").trim();
        // A limit of 7 keeps later commas in the title: the line above gives the title "A, B".
        String[] fields = line.split(",", 7);
        // Fewer than six commas means this is no status line.
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept as sent and not trimmed, unlike the numbers.
        info.songTitle = fields[6];
        return info;
    }
}
