package com.belviza.bagus.lengkap;

import android.app.IntentService;
import android.content.Intent;

/** (Skeleton: the audio cache issue writes it.) */
public class FileDownloader extends IntentService {
    public FileDownloader() { super("FileDownloader"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
