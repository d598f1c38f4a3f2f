/*
 * Each request runs on the worker thread in a fixed order: pick a map, set the file name, mark it
 * offline, set its status, save. Using the registered map when there is one keeps the map other
 * code is reading and the file in step; otherwise the file is read, or a new map is started when
 * the file does not exist yet.
 */
package com.belviza.bagus.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, its file PATH) in the cache file
 * AUDIO_CACHE_FILENAME that was current when it was queued: in the map registered under that
 * name, else in the file's own map, and writes the file. SAVED or ERROR then carries the request's
 * extras back (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It runs in the foreground like the saver.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null one, is dropped without a broadcast.
        if (!"com.belviza.bagus.lengkap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.belviza.bagus.lengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belviza.bagus.lengkap.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a fresh map, which save then creates; a file that
                    // can't be parsed raises IOException instead and ends in ERROR with the file
                    // left as it was.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file's base name is stored, e.g. PATH "/x/audio/a1_song.mp3" gives
            // "a1_song.mp3"; getPath later joins it to the shared cache directory.
            map.setFilename(key, new File(intent.getStringExtra("com.belviza.bagus.lengkap.extra.PATH")).getName());
            // With true, setDownloaded only sets the flag and deletes nothing.
            map.setDownloaded(key, true);
            // A registered map's status listener is called here, on this worker thread, while the
            // map's lock is held.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.belviza.bagus.lengkap.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so receivers get KEY, PATH and the autoplay
        // extras back unchanged.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
