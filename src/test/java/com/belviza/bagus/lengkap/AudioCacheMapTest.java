/*
 * Tests AudioCacheMap on its own, with no service. The listener hears only changed statuses.
 * mergeFrom lets the other map win on shared URIs and keeps the rest. Clearing an item's
 * downloaded flag deletes its file and reports through the constructor callback.
 */
package com.belviza.bagus.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the cache map the service's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Collects both listener kinds as strings; JUnit makes a new instance per test, so each test
     * starts with an empty list.
     */
    private final List<String> told = new ArrayList<>();

    @Test
    public void onlyAChangedStatusReachesTheListener() {
        // No deletion callback is given; these two tests never delete a file.
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = (uri, status) -> told.add(uri + " " + status);
        map.setStatus("a", CacheItem.Status.QUEUED);
        // The repeated QUEUED is not reported, so told ends with only two entries.
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("a", CacheItem.Status.DOWNLOADING);
        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADING"), told);
    }

    @Test
    public void mergeTakesTheOtherMapsEntriesOverItsOwn() {
        AudioCacheMap map = new AudioCacheMap(null), other = new AudioCacheMap(null);
        // Present only in map, so it must survive the merge untouched.
        map.setDownloaded("kept", true);
        map.setStatus("both", CacheItem.Status.QUEUED);
        other.setStatus("both", CacheItem.Status.DOWNLOADED);
        other.setProgress("new", 5);
        map.mergeFrom(other);
        assertTrue(map.isDownloaded("kept"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("both"));
        assertEquals(5, map.getItem("new").progress);
    }

    @Test
    public void aTrackNoLongerOfflineLosesItsFile() throws Exception {
        // directory is static and must be set first, because getPath joins it with the name
        // createFilename derives from the URL.
        AudioCacheMap.directory = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        AudioCacheMap map = new AudioCacheMap((uri, path, deleted) -> told.add(uri + " " + path + " " + deleted));
        map.setFilename("a", map.createFilename("http://x/a.mp3"));
        map.setDownloaded("a", true);
        File file = new File(map.getPath("a"));
        assertTrue(file.createNewFile());
        map.setDownloaded("a", false);
        assertFalse(file.exists());
        // Exactly one call, with the URI, the full path of the deleted file and true.
        assertEquals(Arrays.asList("a " + file.getPath() + " true"), told);
    }
}
