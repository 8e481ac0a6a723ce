/*
 * Opens an HTTP connection with timeouts and optional headers, checks its content type against a
 * list, and streams its body into a file. While streaming it reports progress to a listener, which
 * can stop the transfer. The caller opens the connection with openConnection, may inspect the
 * response, then calls download. download always disconnects at the end, whether the transfer
 * finished, was stopped or failed.
 */
package com.mivorio.dev626263.app690063;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Plain HTTP GET of a file, for FileDownloader.
 */
public final class HttpDownloader {
    public interface ProgressListener {
        /** About how many bytes to read between two onProgress calls */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** Bytes read so far; returning true stops the download */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Only configures the request; nothing is sent until the caller reads from the connection. The
     * map's headers are set after Accept, so an Accept entry in the map replaces the accept
     * argument.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /** True when the response's Content-Type is one of the given mime types */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type != null) {
            // Parameters are cut off before the comparison, so "audio/mpeg; charset=x" matches
            // "audio/mpeg".
            type = type.split(";")[0].trim();
            for (String mimeType : mimeTypes) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the response body to file, telling the listener the progress about every
     * getBufferSize() bytes and at the end. A stopped download's file is deleted.
     */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // An unknown length, which the connection reports as -1, is passed on as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            byte[] buffer = new byte[8192];
            long done = 0;
            long reported = 0;
            boolean stop = false;
            for (int n; !stop && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                // Example: with a buffer size of 65536 and full 8192-byte reads, the listener is
                // called every eight reads. The call after the loop covers any bytes read since
                // the last report.
                if (done - reported >= listener.getBufferSize()) {
                    reported = done;
                    stop = listener.onProgress(done);
                }
            }
            if (!stop && done > reported) {
                stop = listener.onProgress(done);
            }
            // The stream is closed before the delete so the file is no longer held open;
            // try-with-resources then closes it a second time.
            if (stop) {
                out.close();
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
