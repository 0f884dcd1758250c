/*
 * Holds the numbers of one status page and is filled only by parse, which strips the HTML tags and
 * splits what is left into the seven values. The shared empty instance keeps every number at 0 and
 * the title empty.
 */
package com.mivorio.dev614087.app1011310;

/**
 * The values of a Shoutcast server's status page (its /7.html). {@link #empty()} is the one
 * instance that stands for no values; callers compare against it by identity.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 1 while the stream is up, 0 when the server has no source. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private String songTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song playing now, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page: HTML around seven comma-separated values, which are current listeners,
     * status, peak listeners, max listeners, unique listeners, bitrate and the current song. The
     * song comes last and may itself hold commas. Null when the page does not hold them.
     */
    static ShoutcastInfo parse(String page) {
        // Example: <html><body>12,1,40,100,9,128,Artist - Song</body></html> becomes
        // 12,1,40,100,9,128,Artist - Song; the limit of 7 keeps a title such as A, B whole in the
        // last piece.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // An empty page splits into one piece, so it returns null too.
        if (values.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is not checked, so any text is accepted.
        info.songTitle = values[6].trim();
        return info;
    }
}
