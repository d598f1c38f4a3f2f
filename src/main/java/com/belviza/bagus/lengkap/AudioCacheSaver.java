/*
 * Runs each save request on the IntentService worker thread; the map is looked up by file name
 * when the request is handled, so what gets written is the map's content at that moment, not when
 * the request was sent. notification() is shared with AudioCacheUpdater so both show the same
 * foreground notice.
 */
package com.belviza.bagus.lengkap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files and
 * broadcasts SAVED, or ERROR when there is no such map or the file cannot be written. It is
 * started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() { super("AudioCacheSaver"); }

    /** The foreground notification of the saver and the updater, in AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground is called right in onCreate, as a service started with
        // startForegroundService has to do promptly; the saver and the updater use the same
        // notification id.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        // No registered map means there is nothing to write; that is reported as ERROR and no file
        // is created.
        if (map == null)
            result = "ERROR";
        else {
            try {
                map.save(this, filename);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.belviza.bagus.lengkap.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belviza.bagus.lengkap.extra.FILENAME", filename);
        // Only FILENAME is returned; receivers tell the outcome by the action suffix.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
