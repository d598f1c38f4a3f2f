/*
 * Exercises Audio503135_PlaylistManager, a service driven by LOAD, EXPAND, SAVE and CANCEL intents
 * that reports through broadcasts and through a stored status that readStatus returns. setUp
 * records the five broadcast actions into heard. broadcasts() reduces them to strings like
 * "PLAYLIST_NOT_LOADED STALE", so each test compares the whole sequence in order. save() writes a
 * playlist with Playlist.Serializer and then replaces its savedAtMillis, which lets the age tests
 * pick any saved time. The last two tests drive the screen's lifecycle and the player, checking
 * when loads, expands and saves happen and that playback state survives them.
 */
package com.belviza.bagus.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The action prefix includes Audio503135, but the extra prefix below does not; both must match
     * the service's own strings.
     */
    private static final String ACTION = "com.belviza.bagus.lengkap.Audio503135.PlaylistManager.action.";
    private static final String EXTRA = "com.belviza.bagus.lengkap.PlaylistManager.extra.";
    /**
     * The same file name the screen and the player's load intent use, so a list saved here is the
     * one the screen loads.
     */
    private static final String FILE = "Audio503135_playlist.json";
    /**
     * Serves both as the playlist id and as the asset folder that read-back must restore.
     */
    private static final String FOLDER = "Audio503135/playlist_942438_779295_503135";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order for the whole test. Only the last screen test clears it.
     */
    private final List<Intent> heard = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        String broadcast = "com.belviza.bagus.lengkap.Audio503135.PlaylistManager.broadcast.";
        host.listen(heard, broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    /** Each broadcast heard as its action's last word, and its status when it carries one. */
    private List<String> broadcasts() {
        List<String> broadcasts = new ArrayList<>();
        for (Intent intent : heard) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The regex drops everything up to the last dot, so "...broadcast.PLAYLIST_LOADED"
            // becomes "PLAYLIST_LOADED", and a STALE status adds " STALE".
            broadcasts.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
        }
        return broadcasts;
    }

    private static Intent intent(String action) {
        return new Intent(ACTION + action, null, RuntimeEnvironment.getApplication(), Audio503135_PlaylistManager.class);
    }

    private void send(Intent intent) {
        app.startService(intent);
        host.settle();
    }

    /**
     * maxAge is in milliseconds. The age test shows that 0 accepts a file of any age.
     */
    private Intent load(long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Rebuilds the list from the bundled resource arrays and then saves it to FILE.
     */
    private Intent expand() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio503135_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio503135_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio503135_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio503135_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Tracks get loopback URLs and reuse their titles as descriptions. Row 0 is url type and row 1
     * is stream type. The modes, last index and 1500 ms position are all non-default, so a lost
     * field shows up.
     */
    private static Playlist playlist(String... titles) {
        String[] files = new String[titles.length];
        for (int i = 0; i < titles.length; i++)
            files[i] = "http://127.0.0.1/" + i + ".mp3";
        Playlist.Builder builder = new Playlist.Builder(FOLDER, "Saved");
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
        builder.currentIndex = titles.length - 1;
        builder.currentPosition = 1500;
        return builder.addTracks(files, titles, titles, new String[] {"url", "stream"}).build();
    }

    private void save(Playlist playlist, long savedAtMillis) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            new Playlist.Serializer(playlist).writeTo(out);
        }
        File file = new File(app.getFilesDir(), FILE);
        // Re-parses what the serializer wrote and writes it back with the chosen savedAtMillis, so
        // the age seen by LOAD comes from the test, not from the clock at write time.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.put("savedAtMillis", savedAtMillis).toString().getBytes("UTF-8"));
        }
    }

    private PlaylistStatus status() {
        return Audio503135_PlaylistManager.readStatus(app);
    }

    @Test
    public void serializerRoundTripKeepsEveryField() throws Exception {
        Playlist saved = playlist("One", "Two");
        saved.tracks.get(0).album = "Album";
        save(saved, 42L);
        Playlist.Serializer serializer = new Playlist.Serializer();
        serializer.readFrom(app, FILE);
        Playlist read = new Playlist(serializer, app);
        // The 42 set by save() survives the read, which shows the serializer reads the stored time
        // instead of the current one.
        assertEquals(42L, serializer.savedAtMillis);
        assertEquals(saved.tracks, read.tracks);
        assertEquals("Album", read.tracks.get(0).album);
        assertEquals(AudioItem.Type.STREAM, read.tracks.get(1).type);
        assertEquals(saved.shuffleOrder, read.shuffleOrder);
        assertEquals(saved.shuffleSeed, read.shuffleSeed);
        assertTrue(read.isSamePlaylist(saved));
        assertEquals(FOLDER, read.assetFolder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, read.playlistMode);
        // Two titles make the last index 1.
        assertEquals(1, read.getCurrentIndex());
        assertEquals(1500, read.currentPosition);
    }

    @Test
    public void loadKeepsTheAgeRule() throws Exception {
        // One day is 86,400,000 ms.
        long day = 24L * 60 * 60 * 1000;
        // Saved two days ago with a one-day limit, the file is refused as STALE.
        save(playlist("One"), System.currentTimeMillis() - 2 * day);
        send(load(day));
        assertEquals(PlaylistStatus.STALE, status());
        // A save time one day in the future is refused as STALE as well, giving the second
        // NOT_LOADED.
        save(playlist("One"), System.currentTimeMillis() + day);
        send(load(day));
        save(playlist("One"), System.currentTimeMillis() - 2 * day);
        // With maxAge 0 the same two-day-old file loads, and the status becomes FRESH.
        send(load(0L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), broadcasts());
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("One", Audio503135_PlaylistManager.getLastPlaylist().getTrack(0).title);
    }

    @Test
    public void loadReportsMissingAndUnreadableFiles() throws Exception {
        // With no file the result is NOT_FOUND. Bytes that aren't a playlist give ERROR_LOADING.
        send(load(0L));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        send(load(0L));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // A LOAD with no file name is reported on the ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        send(intent("LOAD"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), broadcasts());
    }

    @Test
    public void expandRebuildsTheListKeepingThePlaybackStateAndSaves() throws Exception {
        // An expand with no playlist held fails with ERROR_EXPANDING.
        send(expand());
        assertEquals(List.of("ERROR ERROR_EXPANDING"), broadcasts());

        // The player waits for this playlist, which the expand hands to it.
        Audio503135_PlaylistManager.setLastPlaylist(playlist("One", "Two"));
        // The player holds no playlist with this id. It runs the expand through the PendingIntent
        // and plays row 1 of the result.
        send(new Intent(Host.PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(Host.PREFIX + "extra.TRACK_INDEX", 1).putExtra(Host.PREFIX + "extra.PLAYLIST_ID", FOLDER)
                .putExtra(Host.PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, expand(), 0)));
        Playlist expanded = Audio503135_PlaylistManager.getLastPlaylist();
        // The player holds the very object the manager produced, not a copy.
        assertSame(expanded, host.service(AudioService.class).getPlaylist());
        // The rows come from the three resource tracks, while name, id, modes, index and position
        // come from the list held before.
        assertEquals(3, expanded.getTrackCount());
        assertEquals("Third tone", expanded.getTrack(2).title);
        assertEquals("Saved", expanded.name);
        assertEquals(FOLDER, expanded.id);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, expanded.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, expanded.playlistMode);
        assertEquals(1, expanded.getCurrentIndex());
        assertEquals(1500, expanded.currentPosition);
        assertEquals(List.of("ERROR ERROR_EXPANDING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        // SAVE_AFTER_EXPANDING wrote the rebuilt list, so the file now holds the resource titles.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), "UTF-8").contains("Third tone"));
    }

    @Test
    public void saveNeedsAPlaylistAndAFileName() {
        // Save needs both a playlist and a file name. The first two sends each lack one and fail,
        // and only the third saves.
        send(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        Audio503135_PlaylistManager.setLastPlaylist(playlist("One"));
        send(intent("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        send(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(List.of("ERROR ERROR_SAVING", "ERROR ERROR_SAVING", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void cancelStopsARunningLoadOrExpand() {
        Audio503135_PlaylistManager.setLastPlaylist(playlist("One"));
        for (Intent work : new Intent[] {load(0L), expand()}) {
            // The service is built directly, so its worker looper can be run by hand. LOAD or
            // EXPAND (start id 1) and CANCEL (start id 2) both arrive before the worker runs, and
            // the work then ends as cancelled.
            Audio503135_PlaylistManager manager = Robolectric.buildService(Audio503135_PlaylistManager.class).create().get();
            manager.onStartCommand(work, 0, 1);
            manager.onStartCommand(intent("CANCEL"), 0, 2);
            // The worker looper is read from the private field. Running it performs the queued
            // work, and the main looper then delivers the broadcast.
            Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
            shadowOf(worker).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts());
    }

    @Test
    public void screenLoadsASavedListWithItsStoredModes() throws Exception {
        // A save time of now passes the age check at launch.
        save(playlist("Saved one", "Saved two"), System.currentTimeMillis());
        // The screen's stored modes win over the file's ONE_TRACK and SHUFFLE, as the asserts on
        // the loaded list show.
        app.getSharedPreferences("com.belviza.bagus.lengkap.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SEQUENTIAL").commit();
        host.launch();
        Playlist shown = Audio503135_PlaylistManager.getLastPlaylist();
        assertEquals("Saved two", shown.getTrack(1).title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, shown.playlistMode);
        // Launch loads the file and then saves it again.
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
    }

    @Test
    public void screenRefreshesWithASpinnerAndKeepsItsTrackAcrossStopAndRestart() {
        ActivityController<Audio503135> controller = host.launch();
        Audio503135 activity = controller.get();
        activity.onTrackClick(1);
        // While the refresh runs, the menu item shows an action view as a spinner. Settling
        // finishes the work and removes it.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(1, Audio503135_PlaylistManager.getLastPlaylist().getCurrentIndex());

        // Stopping the screen saves the list, keeping cursor 1 for the restart's load.
        controller.pause().stop();
        host.settle();
        assertEquals(PlaylistStatus.SAVED, status());
        controller.restart().start().resume();
        host.settle();
        assertTrue(broadcasts().contains("PLAYLIST_LOADED"));
        assertEquals(1, Audio503135_PlaylistManager.getLastPlaylist().getCurrentIndex());

        controller.pause().stop();
        host.settle();
        // With the manager's stored status set to EXPANDED, the restart expands and saves instead
        // of loading, and still keeps cursor 1.
        app.getSharedPreferences("com.belviza.bagus.lengkap.Audio503135.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDED").commit();
        heard.clear();
        controller.restart().start().resume();
        host.settle();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(1, Audio503135_PlaylistManager.getLastPlaylist().getCurrentIndex());
    }
}
