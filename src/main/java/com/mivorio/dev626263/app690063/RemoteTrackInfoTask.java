/*
 * Fetches the stream server's status page on the AsyncTask's worker thread and parses its whole
 * body, decoded as UTF-8, into a DownloadResult for the listener.
 */
package com.mivorio.dev626263.app690063;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Track information of a live stream: the status page 7.html of the stream's server. A server
 * that cannot be reached or answers with an error gives DownloadResult.empty().
 */
public class RemoteTrackInfoTask extends TrackInfoLoader {

    public RemoteTrackInfoTask(OnTrackInfoLoadedListener listener) {
        super(listener);
    }

    /** params[0] is the stream uri, e.g. http://host:8000/;stream.mp3 reads http://host:8000/7.html. */
    @Override
    protected DownloadResult doInBackground(Object... params) {
        try {
            // The absolute path replaces the stream's path but keeps its scheme, host and port. A
            // malformed uri throws MalformedURLException, which is an IOException, so it also
            // gives the empty result.
            URL page = new URL(new URL((String) params[0]), "/7.html");
            // The server sends the status page only to a browser, the stream to anything else.
            HttpURLConnection connection = HttpDownloader.openConnection(page.toString(), null,
                    Collections.singletonMap("User-Agent", "Mozilla/5.0"), 30000, 60000);
            // getInputStream throws IOException for an HTTP error status, which is how an error
            // answer ends up empty.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return DownloadResult.parse(body.toString("UTF-8"));
            } finally {
                // Runs after the stream is closed, on success and on failure alike.
                connection.disconnect();
            }
        } catch (IOException e) {
            return DownloadResult.empty();
        }
    }
}
