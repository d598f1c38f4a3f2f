/*
 * Downloads files one at a time on the IntentService worker thread and reports each stage by local
 * broadcast. onStartCommand runs on the main thread and records CANCEL requests in cancels before
 * the intent joins the queue. onHandleIntent runs on the worker and checks that map before
 * connecting and before every buffer read. A download sends DOWNLOADING, then PROGRESS for each
 * buffer, then CANCELLED, DOWNLOADED or ERROR, all built by send so they carry the request's
 * extras.
 */
package com.belviza.bagus.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request after another. Each broadcast carries the
 * request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...). The
 * CANCEL action is taken on arrival, so it stops the download that is running.
 */
public class FileDownloader extends IntentService {
    /** The time of the last CANCEL for each URI; it stops a download queued before it. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() { super("FileDownloader"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent, so a cancel takes effect at once instead of
        // waiting behind the download it targets.
        if (intent != null && "com.belviza.bagus.lengkap.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FROM_URI");
            // With no TIMESTAMP extra the mark is Long.MAX_VALUE, which is at least every
            // request's timestamp, so it stops the next download of that URI whenever that
            // download was queued.
            if (fromUri != null)
                cancels.put(fromUri, intent.getLongExtra("com.belviza.bagus.lengkap.extra.TIMESTAMP", Long.MAX_VALUE));
        }
        // The CANCEL intent is still queued, and onHandleIntent drops it because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    /** A CANCEL stops one download: its mark is dropped once it has stopped one. */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelledAt = cancels.get(fromUri);
        // A request is stopped only if it is no newer than the cancel: a cancel at 2000 stops a
        // request stamped 1500 or 2000, but not one stamped 2500, and the mark is then kept.
        if (cancelledAt == null || cancelledAt < timestamp)
            return false;
        // Once the mark is removed, a later download of the same URI runs even if its timestamp is
        // older.
        cancels.remove(fromUri);
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads, so CANCEL and any other action are
        // skipped.
        if (intent == null || intent.getAction() != null)
            return;
        String fromUri = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FROM_URI");
        // TO_PATH is required; the file is only created or truncated once the response passes both
        // checks below.
        File file = new File(intent.getStringExtra("com.belviza.bagus.lengkap.extra.TO_PATH"));
        // A request with no TIMESTAMP counts as 0, so any cancel mark for its URI stops it.
        long timestamp = intent.getLongExtra("com.belviza.bagus.lengkap.extra.TIMESTAMP", 0);
        // A cancel that arrived while this request waited in the queue ends it before any
        // connection is opened.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.belviza.bagus.lengkap.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode performs the request, so a network failure throws here before
            // writing is set, and no file is deleted.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Parameters and case are dropped, so a header of "Audio/MPEG; charset=x" is compared
            // as "audio/mpeg".
            type = type == null ? "" : type.replaceAll(";.*$", "").trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.belviza.bagus.lengkap.extra.UNACCEPTABLE_MIME_TYPES");
            // Any 2xx passes: 200 / 100 and 206 / 100 give 2, while 304 gives 3 and 404 gives 4.
            if (code / 100 != 2) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The type is compared after parameters are stripped, so the list must hold bare
            // lower-case types.
            if (unacceptable != null && unacceptable.contains(type)) {
                error(intent, "Unacceptable content type " + type);
                return;
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // From here on, a failure may leave a partial file, which the catch deletes.
            writing = true;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                // The cancel check runs before each read, so a cancel stops the copy within one 64
                // KiB buffer; cancelled records which of the two conditions ended the loop.
                for (int n; !(cancelled = isCancelled(fromUri, timestamp)) && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS broadcast goes out per buffer read, carrying the running byte
                    // count.
                    Intent progress = new Intent("com.belviza.bagus.lengkap.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.belviza.bagus.lengkap.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.belviza.bagus.lengkap.extra.TOTAL_BYTES", total);
                    send(intent, progress);
                }
            }
            // A cancelled download leaves no partial file behind.
            if (cancelled) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else
                broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Failures before the streams opened leave any existing file at that path alone.
            if (writing)
                file.delete();
            error(intent, e.toString());
        } finally {
            // Runs on every path, including the early returns for a bad status or content type.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void error(Intent request, String message) {
        Intent error = new Intent("com.belviza.bagus.lengkap.FileDownloader.broadcast.ERROR");
        error.putExtra("com.belviza.bagus.lengkap.extra.ERROR_MESSAGE", message);
        send(request, error);
    }

    private void broadcast(Intent request, String name) {
        send(request, new Intent("com.belviza.bagus.lengkap.FileDownloader.broadcast." + name));
    }

    /** The broadcast's own extras win over the request's of the same name. */
    private void send(Intent request, Intent broadcast) {
        // Request extras are copied first and the broadcast's second, so PROGRESS_BYTES or
        // ERROR_MESSAGE replace any request extra of the same name, while FROM_URI and TO_PATH
        // reach every receiver.
        Intent intent = new Intent(broadcast.getAction()).putExtras(request).putExtras(broadcast);
        // A filter matches only if it holds all of the intent's categories, so receivers must list
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
