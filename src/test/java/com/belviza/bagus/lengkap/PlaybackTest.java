/*
 * Drives the Audio503135 screen under Robolectric and checks playback through AudioService, by
 * tapping rows, buttons and menu items, moving the main looper's clock, and then reading the
 * service's state, playlist cursor and the screen's views. start() runs before each test and gets
 * a fresh Host and the service, and the tests read state from that one service instance. launch()
 * must run before any view helper, because those helpers read the screen field that launch() sets.
 * Every interaction helper ends with host.settle(), so queued work has run before the asserts.
 * ShadowMediaPlayer's info provider decides how long each source lasts or whether it fails, and
 * some tests swap it partway through.
 */
package com.belviza.bagus.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The screen's playback jobs, each from the app's start; every bundled track lasts 2 s. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Replaced before each test, so no screen or pending work carries over between tests; every
     * helper below settles through it.
     */
    private Host host;
    /**
     * Set only by launch(). The auto-play test builds its own controller and so uses only the
     * service-based checks.
     */
    private Audio503135 screen;
    /**
     * Taken before any screen exists. All playback checks read this instance.
     */
    private AudioService service;

    /**
     * The screen's private preference file. Repeat and playlist modes are checked here as the
     * stored enum names.
     */
    private SharedPreferences prefs;

    @Before
    public void start() {
        // Every source prepares with no delay and lasts 2000 ms. Idling 2000 ms therefore runs a
        // track exactly to its end, and the total time reads "0:02".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2000, 0));
        host = new Host();
        service = host.service(AudioService.class);
    }

    /**
     * host.launch() hands back an ActivityController; get() takes the activity it built.
     */
    private void launch() {
        screen = host.launch().get();
        prefs = screen.getSharedPreferences(Host.PREFIX + "AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The index is a child position in the screen's row list, which matches the playlist index in
     * these tests.
     */
    private void tapRow(int index) {
        Host.rows(screen).getChildAt(index).performClick();
        host.settle();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    /**
     * Advances the main looper's clock by millis, running every delayed post that falls due in
     * that window, such as track completion and the paused-time blink.
     */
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

    /**
     * A row counts as the cursor when its row_indicator view is visible.
     */
    private boolean marked(int index) {
        return Host.rows(screen).getChildAt(index).findViewById(R.id.row_indicator).getVisibility() == View.VISIBLE;
    }

    /**
     * State, cursor and current item must all agree, so a stale item left from an earlier track
     * fails here even when the index is right.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getTrack(index), service.getCurrentItem());
    }

    @Test
    public void tappingARowPlaysIt() {
        launch();
        tapRow(1);
        assertPlaying(1);
        assertEquals("Second tone", text(R.id.track_title));
        // The 2000 ms duration is shown as minutes and seconds.
        assertEquals("0:02", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The bar's range is the duration in milliseconds, so progress maps one to one onto the
        // player position.
        assertEquals(2000, seekBar.getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(marked(1));
    }

    @Test
    public void anAutoPlayTrackStartsOnceAndATurnDoesNotRestartIt() {
        // The AutoPlayTrack extra makes the screen start row 1 on creation, with no tap.
        ActivityController<Audio503135> controller = Robolectric.buildActivity(Audio503135.class,
                new Intent(RuntimeEnvironment.getApplication(), Audio503135.class).putExtra("AutoPlayTrack", 1)).setup();
        host.settle();
        assertPlaying(1);
        idle(500);
        // Recreating the activity is a device turn. The position staying at 500 ms or more shows
        // the new screen did not start track 1 again from zero.
        controller.recreate();
        host.settle();
        assertPlaying(1);
        assertTrue(service.getCurrentPosition() >= 500);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        launch();
        tapRow(0);
        idle(500);
        // Pausing after 500 ms keeps the position, which the resume check at the end compares
        // against.
        tap(R.id.pause);
        int position = service.getCurrentPosition();
        assertTrue(position >= 500);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
        idle(500);
        // While paused, the current time is hidden 500 ms later and shown again after another 500
        // ms.
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
        tap(R.id.play);
        assertPlaying(0);
        // Play resumes from the paused position instead of restarting the track.
        assertTrue(service.getCurrentPosition() >= position);
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void stopInTheOptionsMenu() {
        launch();
        tapRow(0);
        idle(1000);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stop releases the prepared player, not just pausing it, and the time display resets to
        // 0:00.
        assertFalse(service.isPrepared());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void previousAndNextMoveTheCursorAndPlayOnlyWhilePlaying() {
        launch();
        // While stopped, two nexts from a fresh launch leave the marker on row 1, and prev moves
        // it back to 0. Nothing is loaded, so the current item stays null.
        tap(R.id.next);
        tap(R.id.next);
        assertTrue(marked(1));
        tap(R.id.prev);
        assertTrue(marked(0));
        assertEquals(AudioService.State.Stopped, service.getState());
        assertNull(service.getCurrentItem());

        tap(R.id.next);
        tap(R.id.play);
        assertPlaying(1);
        // Once playing, each move starts the new row. From row 0, one more prev wraps to the last
        // row (index 2) of the three.
        tap(R.id.next);
        assertPlaying(2);
        tap(R.id.prev);
        tap(R.id.prev);
        assertPlaying(0);
        tap(R.id.prev);
        assertPlaying(2);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch();
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 1500 ms would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals(1500, seekBar.getProgress());
        // At 1500 ms the display shows whole seconds, "0:01".
        assertEquals("0:01", text(R.id.time_current));
        // 1500 + 500 reaches the 2000 ms end, so the default mode moves on to row 1.
        idle(500);
        assertPlaying(1);
    }

    @Test
    public void repeatModesFromIndicatorAndMenuRuleTheTrackEnd() {
        launch();
        tapRow(0);
        // With the starting mode, the end of row 0 advances to row 1.
        idle(2000);
        assertPlaying(1);

        // One tap on the repeat indicator selects ONE_TRACK and stores it, so row 1 plays again at
        // its end.
        tap(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        idle(2000);
        assertPlaying(1);

        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // Under ALL_TRACKS, the end of the last row (2) wraps to row 0.
        tapRow(2);
        idle(2000);
        assertPlaying(0);

        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // Under OFF, the end of row 2 stops playback and leaves the cursor on 2.
        tapRow(2);
        idle(2000);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        launch();
        tap(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The service's shuffle order must be a permutation of the three row indexes.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        assertEquals(Arrays.asList(0, 1, 2), order.stream().sorted().collect(Collectors.toList()));
        // Re-selects shuffle until the order differs from 0, 1, 2, so that a pass through
        // sequential order can't satisfy the checks below.
        while (order.equals(Arrays.asList(0, 1, 2))) {
            menu(R.id.shuffle_mode_on);
            order = service.getPlaylist().shuffleOrder;
        }
        // Playback starts at the first shuffled row and then follows the order at each 2000 ms
        // end. After the third row the list is exhausted and playback stops.
        tapRow(order.get(0));
        idle(2000);
        assertPlaying(order.get(1));
        idle(2000);
        assertPlaying(order.get(2));
        idle(2000);
        assertEquals(AudioService.State.Stopped, service.getState());

        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // Back in sequential mode, row 1 is followed by row 2.
        tapRow(1);
        idle(2000);
        assertPlaying(2);
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheRow() {
        launch();
        tapRow(0);
        // Sharing from the options menu sends the now-playing title as a plain ACTION_SEND text.
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to First tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        // A context item with id 2 and group 4 goes straight to the handler. The sent text names
        // the third row, index 2, not the row that is playing.
        RoboMenuItem share = new RoboMenuItem(2);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        assertEquals("Listening to Third tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackThatCannotBeOpenedOrFailsGivesErrorAndStops() {
        launch();
        // A null MediaInfo makes the player unable to open the source, so the tap ends at once in
        // Stopped with the error shown in the title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tapRow(0);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play First tone.", text(R.id.track_title));

        MediaInfo failing = new MediaInfo(2000, 0);
        // This source plays and then raises an error 500 ms in. The test sees Playing first and
        // then Stopped with the message.
        failing.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        tapRow(1);
        assertPlaying(1);
        idle(500);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Second tone.", text(R.id.track_title));
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItThenPlaysTheRemoteTrack() {
        Application app = RuntimeEnvironment.getApplication();
        String uri = "http://127.0.0.1:9/remote.mp3";
        // Builds a two-row playlist with id "remote", with row 0 as a file and row 1 as a URL, and
        // saves it to the file the load intent names.
        Audio503135_PlaylistManager.setLastPlaylist(new Playlist.Builder("remote", "Remote")
                .addTracks(new String[]{"a.wav", uri}, new String[]{"A", "Remote tone"}, null, new String[]{"file", "url"}).build());
        app.startService(new Intent(Host.PREFIX + "Audio503135.PlaylistManager.action.SAVE", null, app, Audio503135_PlaylistManager.class)
                .putExtra(Host.PREFIX + "PlaylistManager.extra.FILENAME", "Audio503135_playlist.json"));
        host.settle();
        // Only the remote URI gets media info, so a player that opened any other row would fail.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(uri)) ? new MediaInfo(2000, 0) : null);

        // The play request names a playlist the service doesn't hold. It carries a PendingIntent
        // that loads the saved file, and index 1 is played once that list arrives.
        app.startService(new Intent(service.getActionPlay(), null, app, AudioService.class)
                .putExtra(Host.PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(Host.PREFIX + "extra.PLAYLIST_ID", "remote")
                .putExtra(Host.PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio503135_PlaylistManager.createLoadIntent(app, "Audio503135_playlist.json"), 0)));
        host.settle();
        assertEquals("remote", service.getPlaylist().id);
        assertPlaying(1);
        // A url-type row plays as a stream, and the now-playing text is its title alone.
        assertTrue(service.isStreaming());
        assertEquals("Remote tone", service.getNowPlayingText());
    }
}
