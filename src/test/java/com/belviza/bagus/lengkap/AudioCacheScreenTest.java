/*
 * Tests what the screen does with AudioCacheService when it binds it at startup. The screen's own
 * cache file is merged into the service's map and deleted at the first bind only. The sync task
 * clears the offline flag of a track whose file is gone. AsyncTasks run inline and external
 * storage is reported as mounted.
 */
package com.belviza.bagus.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/** What the screen does with the cache service it binds as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every AsyncTask then runs its background work synchronously on the calling thread, so
        // its effects are in place once settle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Gives the URI a file name and marks it downloaded, returning the same map so calls can be
     * chained.
     */
    private static AudioCacheMap offline(AudioCacheMap map, String uri, String fileName) {
        map.setFilename(uri, fileName);
        map.setDownloaded(uri, true);
        return map;
    }

    private void writeScreenCacheFile(String uri) throws Exception {
        // Saves a map holding one offline item under the screen's cache file name in the app's
        // files directory.
        offline(new AudioCacheMap(null), uri, "old.mp3").save(app, "Audio503135_cache.dat");
    }

    @Test
    public void bindingMergesTheScreensCacheFileOnceAndDeletesIt() throws Exception {
        writeScreenCacheFile("http://x/old.mp3");
        Host host = new Host();
        ActivityController<Audio503135> screen = host.launch();
        AudioCacheService service = host.service(AudioCacheService.class);

        assertEquals("audio_cache.dat", service.currentFilename);
        assertTrue(service.isCached("http://x/old.mp3"));
        assertFalse(app.getFileStreamPath("Audio503135_cache.dat").exists());

        writeScreenCacheFile("http://x/later.mp3");
        // A stop and restart makes the screen bind again; this time the newly written file must be
        // neither merged nor deleted.
        screen.pause().stop().restart().start().resume();
        host.settle();
        assertFalse(service.containsItem("http://x/later.mp3"));
        assertTrue(app.getFileStreamPath("Audio503135_cache.dat").exists());
    }

    @Test
    public void cacheSyncTaskDropsTheOfflineFlagOfATrackWhoseFileIsGone() throws Exception {
        // Two offline tracks; only kept.wav is created on disk below.
        AudioCacheMap map = offline(offline(new AudioCacheMap(null), "track1.wav", "kept.wav"), "track2.wav", "gone.wav");
        Host host = new Host();
        // Must follow new Host(), which clears the static cacheMaps; the service then uses this
        // map for audio_cache.dat.
        AudioCacheService.registerMap("audio_cache.dat", map);
        // The cache directory may not exist yet in a fresh sandbox.
        new File(AudioCacheMap.directory).mkdirs();
        assertTrue(new File(AudioCacheMap.directory, "kept.wav").createNewFile());
        ActivityController<Audio503135> screen = host.launch();
        // The list has come; the task runs again when the screen binds the service anew.
        screen.pause().stop().restart().start().resume();
        host.settle();

        AudioCacheService service = host.service(AudioCacheService.class);
        assertTrue(service.getCacheItem("track1.wav").offline);
        assertFalse(service.getCacheItem("track2.wav").offline);
    }
}
