/*
 * Reads a remote track's title, artist, album and year on a background thread with
 * MediaMetadataRetriever. The four tags reach the listener on the main thread in that order. Any
 * runtime failure gives four nulls, and the retriever is released on every path.
 */
package com.belviza.bagus.lengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote track's title, artist, album and year; a source that cannot be read gives nulls. */
class TrackTagsTask extends AsyncTask<String, Void, String[]> implements TrackInfoTask {
    interface Listener { void onTagsLoaded(String title, String artist, String album, String year); }

    private final Listener listener;

    TrackTagsTask(Listener listener) { this.listener = listener; }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map sends no extra request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A four-slot array of nulls, so onPostExecute can still read indices 0 to 3.
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    /** Title, artist, album and year, in the order onTagsLoaded takes them. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }

    static void release(MediaMetadataRetriever retriever) {
        // Errors from release are only printed; thrown from the finally block, they would replace
        // the tags being returned.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(String[] tags) { listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]); }
}
