package com.belviza.bagus.lengkap;

import android.os.AsyncTask;

/** (Skeleton: the track-info issue writes it.) */
class ShoutcastInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {
    interface Listener { void onShoutcastInfo(ShoutcastInfo info); }

    private final Listener listener;

    ShoutcastInfoTask(Listener listener) { this.listener = listener; }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) { return ShoutcastInfo.empty(); }

    @Override
    protected void onPostExecute(ShoutcastInfo info) { listener.onShoutcastInfo(info); }
}
