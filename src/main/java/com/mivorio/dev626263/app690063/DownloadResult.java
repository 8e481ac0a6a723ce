/*
 * Parses a stream server's status page into seven fields and uses one shared empty instance for
 * any page that does not fit. parse() strips the tags, splits the text into at most seven parts
 * and converts the first six to integers, so only the title may contain commas. A shorter list or
 * a value that is not a number gives empty() instead of an exception.
 */
package com.mivorio.dev626263.app690063;

/**
 * The status line of a stream server's 7.html page: cur,status,peak,max,unique,bitrate,songtitle.
 * empty() is the one marker for "no status", compared by identity.
 */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Not 0 while the stream is online. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    DownloadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads the page's text between its tags. Anything that is not the seven comma separated
     * values (an HTML error page, for one) gives empty(). The song title may hold commas.
     */
    static DownloadResult parse(String page) {
        // Example: "<body>12,1,40,100,33,128,Song, Part 2</body>" gives 12, 1, 40, 100, 33 and
        // 128, with the title "Song, Part 2"; the limit of 7 keeps the commas in the title.
        String[] v = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (v.length < 7) {
            return EMPTY;
        }
        try {
            return new DownloadResult(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
                    Integer.parseInt(v[2].trim()), Integer.parseInt(v[3].trim()),
                    Integer.parseInt(v[4].trim()), Integer.parseInt(v[5].trim()), v[6]);
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
