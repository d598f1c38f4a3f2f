package com.belviza.bagus.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;

/** The screen's playback jobs, each from the app's start; every bundled track lasts 2 s. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio503135 screen;
    private AudioService service;

    @Before
    public void start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2000, 0));
        host = new Host();
        screen = Robolectric.buildActivity(Audio503135.class).setup().get();
        host.settle();
        service = host.service(AudioService.class);
    }

    private void tapRow(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(index).performClick();
        host.settle();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void assertPlaying(int index) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getTrack(index), service.getCurrentItem());
    }

    @Test
    public void tappingARowPlaysIt() {
        tapRow(1);
        assertPlaying(1);
        assertEquals("Second tone", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(2000, seekBar.getMax());
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
    }
}
