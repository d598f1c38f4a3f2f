package com.belviza.bagus.lengkap;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/** (Skeleton: the track-info issue writes it.) */
class AssetTagsTask extends AsyncTask<AssetFileDescriptor, Void, String[]> implements TrackInfoTask {
    private final TrackTagsTask.Listener listener;

    AssetTagsTask(TrackTagsTask.Listener listener) { this.listener = listener; }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) { return new String[4]; }

    @Override
    protected void onPostExecute(String[] tags) { listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]); }
}
