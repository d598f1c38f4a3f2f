package com.belviza.bagus.lengkap;

import android.os.AsyncTask;

/** (Skeleton: the track-info issue writes it.) */
class TrackTagsTask extends AsyncTask<String, Void, String[]> implements TrackInfoTask {
    interface Listener { void onTagsLoaded(String title, String artist, String album, String year); }

    private final Listener listener;

    TrackTagsTask(Listener listener) { this.listener = listener; }

    @Override
    protected String[] doInBackground(String... uris) { return new String[4]; }

    @Override
    protected void onPostExecute(String[] tags) { listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]); }
}
