/*
 * Checks a first launch on a fresh Host: the list shows the three bundled tracks in order. The
 * playlist manager reports SAVED, and its JSON file in the app's files directory holds three
 * tracks.
 */
package com.belviza.bagus.lengkap;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Audio503135Test {
    @Test
    public void firstStartShowsTheBundledTracksThroughThePlaylistManager() throws Exception {
        Host host = new Host();
        Audio503135 activity = host.launch().get();

        // Host.rows lays the list out at 480x800 so all three rows exist as children.
        RecyclerView list = Host.rows(activity);
        String[] titles = {"First tone", "Second tone", "Third tone"};
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(PlaylistStatus.SAVED, Audio503135_PlaylistManager.readStatus(activity));
        // The saved file is read directly, not through the manager, so this checks the stored form
        // itself: a "tracks" array whose entries carry "uri".
        JSONArray tracks = new JSONObject(new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "Audio503135_playlist.json").toPath()), "UTF-8")).getJSONArray("tracks");
        assertEquals(3, tracks.length());
        assertEquals("track2.wav", tracks.getJSONObject(1).getString("uri"));
    }
}
