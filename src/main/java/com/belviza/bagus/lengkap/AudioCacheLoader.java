/*
 * Handles each request on the IntentService worker thread, one at a time, so loads of different
 * files are queued rather than run at once. The result name becomes the suffix of the broadcast
 * action, so a receiver picks the outcome by registering for the LOADED, FILE_NOT_FOUND or ERROR
 * action.
 */
package com.belviza.bagus.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers its map under that name with
 * AudioCacheService before it broadcasts LOADED; a missing file is FILE_NOT_FOUND, an unreadable
 * one ERROR. Each broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FILENAME");
        String result = "LOADED";
        try {
            // The map is registered before the broadcast is sent, so a receiver of LOADED can
            // already fetch it from AudioCacheService; on failure nothing is registered.
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first;
            // the other order does not compile.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.belviza.bagus.lengkap.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belviza.bagus.lengkap.extra.FILENAME", filename);
        // MERGE_AND_DELETE defaults to false when absent and is only passed through; the receiver
        // decides what it means.
        broadcast.putExtra("com.belviza.bagus.lengkap.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.belviza.bagus.lengkap.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
