package com.belviza.bagus.lengkap;

import android.app.IntentService;
import android.content.Intent;

/** (Skeleton: the audio cache issue writes it.) */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() { super("AudioCacheSaver"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
