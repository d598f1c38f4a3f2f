/*
 * Runs tag extraction off the main thread: doInBackground points a MediaMetadataRetriever at the
 * asset's byte range and reads the tags through TrackTagsTask, and onPostExecute hands the four
 * values to the listener on the main thread.
 */
package com.belviza.bagus.lengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads a bundled track's title, artist, album and year, and closes its file; unreadable gives nulls. */
class AssetTagsTask extends AsyncTask<AssetFileDescriptor, Void, String[]> implements TrackInfoTask {
    private final TrackTagsTask.Listener listener;

    AssetTagsTask(TrackTagsTask.Listener listener) { this.listener = listener; }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because a bundled file's descriptor can point into
            // a larger packaged file; only the first descriptor passed is used.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return TrackTagsTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A four-slot array of nulls keeps onPostExecute's indexing valid when the source
            // can't be read.
            return new String[4];
        } finally {
            // Runs on every path, so the retriever is released and the descriptor closed whether
            // reading worked or not.
            TrackTagsTask.release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) { listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]); }
}
