package com.belviza.bagus.lengkap;

import android.app.IntentService;
import android.content.Intent;

/** (Skeleton: the audio cache issue writes it.) */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
