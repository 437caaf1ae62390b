package com.QuariRio.RadioPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP downloads for FileDownloader.
 */
public final class HttpHelper {

    /**
     * Hears a download's progress; reportProgress returns true to stop it.
     */
    public interface ProgressListener {
        int getUpdateThreshold();

        void setTotalBytes(long totalBytes);

        boolean reportProgress(long downloadedBytes);
    }

    private HttpHelper() {
    }

    /**
     * Opens an HTTP connection to url with the given Accept and User-Agent headers (each may be
     * null); null for a url that is not HTTP.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        final URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection))
            return null;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return (HttpURLConnection) connection;
    }

    /**
     * True when the response's MIME type is one of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        final String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        final String mimeType = contentType.split(";")[0].trim();
        for (String type : mimeTypes)
            if (type.equalsIgnoreCase(mimeType))
                return true;
        return false;
    }

    /**
     * Saves the response to file, reporting progress at each threshold and at the end; the total
     * is 0 when the server gives no Content-Length. A download that fails or is stopped leaves no
     * file.
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            final byte[] buffer = new byte[8192];
            long downloaded = 0;
            long reported = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                downloaded += n;
                if (downloaded - reported >= listener.getUpdateThreshold()) {
                    reported = downloaded;
                    if (listener.reportProgress(downloaded))
                        return;
                }
            }
            complete = reported == downloaded || !listener.reportProgress(downloaded);
        } finally {
            connection.disconnect();
            if (!complete)
                file.delete();
        }
    }
}
