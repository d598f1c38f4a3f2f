/*
 * Fetches a stream server's status page on a background thread and parses it with
 * ShoutcastInfo.parse. The host and port come from the URI passed to execute, and the result
 * reaches the listener on the main thread. Every failure turns into ShoutcastInfo.empty(), so the
 * listener always gets a non-null value, but only if the task finishes uncancelled; AsyncTask
 * skips onPostExecute after cancel.
 */
package com.belviza.bagus.lengkap;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a stream server's status page, http://host:port/7.html, host and port from the stream's URI. */
class ShoutcastInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {
    interface Listener { void onShoutcastInfo(ShoutcastInfo info); }

    private static final int TIMEOUT_MILLIS = 15000;

    private final Listener listener;

    ShoutcastInfoTask(Listener listener) { this.listener = listener; }

    /** Any failure gives ShoutcastInfo.empty(). */
    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            Uri uri = Uri.parse(uris[0]);
            int port = uri.getPort() != -1 ? uri.getPort() : 80;
            connection = (HttpURLConnection) new URL("http", uri.getHost(), port, "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers answer the status page, not the stream, only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 gives empty without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return ShoutcastInfo.empty();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Stops at end of stream, or early once cancel has been called; the partial body
                // is still parsed but is never delivered.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                    body.write(buffer, 0, n);
            }
            return ShoutcastInfo.parse(body.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            // Runs on every path, the early return included, so the connection is always released.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) { listener.onShoutcastInfo(info); }
}
