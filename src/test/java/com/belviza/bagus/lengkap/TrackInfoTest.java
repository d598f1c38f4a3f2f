/*
 * Checks the screen's track info dialog. A long press opens a row's context menu, whose first item
 * starts a lookup, and the dialog shows tags, stream server status and the description, each
 * section hidden when it has no text. AsyncTask work is caught in lookups instead of running, so a
 * test can cancel or recreate the screen before finishLookups runs it. Tags come from
 * ShadowMediaMetadataRetriever, keyed by data source. Stream status comes from a local HttpServer
 * answering /7.html. savePlaylist writes a file the screen loads at launch, with a remote file in
 * row 0 and a stream in row 1.
 */
package com.belviza.bagus.lengkap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String FOLDER = "Audio503135/playlist_942438_779295_503135";
    private static final String REMOTE = "http://127.0.0.1:1/remote.mp3";
    /**
     * AsyncTask work waits here in submission order until finishLookups runs it.
     */
    private final List<Runnable> lookups = new ArrayList<>();
    private HttpServer server;
    private Host host;

    @Before
    public void holdLookups() {
        // Every AsyncTask executed after this adds its runnable to lookups instead of running.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        host = new Host();
    }

    @After
    public void stopServer() {
        // Null when no test server was started, or when a test already stopped it.
        if (server != null)
            server.stop(0);
    }

    @Test
    public void bundledTrackShowsItsTagsAndThePlaylistDescription() throws Exception {
        // The retriever gets the asset's file descriptor; the stand-in knows it by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/track1.wav").getStartOffset();
        // The album is left null, so its section stays hidden.
        tags(DataSource.toDataSource("asset@" + offset), "Tagged tone", "Tone Maker", null, "2020");

        openTrackInfo(start().get(), 0);
        assertEquals("Tagged tone", shown(R.id.title_text));
        assertEquals("Tone Maker", shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertEquals("2020", shown(R.id.year_text));
        // A bundled file has no server status section. The description comes from the playlist,
        // not from tags.
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A 440 Hz tone, two seconds long.", shown(R.id.description_text));
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        // The key pairs the URI with an empty header map, so the retriever must be given the
        // remote URI with empty headers to find these tags.
        tags(DataSource.toDataSource(REMOTE, new HashMap<>()), "Remote song", "Singer", "Album", "1999");
        savePlaylist("http://127.0.0.1:1/");

        openTrackInfo(start().get(), 0);
        assertEquals("Remote song", shown(R.id.title_text));
        assertEquals("Singer", shown(R.id.artist_text));
        assertEquals("Album", shown(R.id.album_text));
        assertEquals("A remote file", shown(R.id.description_text));
    }

    @Test
    public void streamShowsItsServersStatus() throws Exception {
        // Comma fields in order: current listeners 3, status 1, peak 9, maximum 100, unique 2,
        // bitrate 128, then the song title, which keeps its own comma.
        serve("<html><body>3,1,9,100,2,128,Song, with a comma</body></html>");
        // Only /7.html is served, on the stream's host and port; the ";stream.mp3" path is not.
        savePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");

        openTrackInfo(start().get(), 1);
        String eol = System.getProperty("line.separator");
        // The title section shows the track title, a blank line, and then the song from the status
        // line.
        assertEquals("Radio" + eol + eol + "Song, with a comma", shown(R.id.title_text));
        assertEquals("The stream is online." + eol + "Listeners: 3 (2 unique)" + eol + "Peak listeners: 9" + eol
                + "Maximum listeners: 100" + eol + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("A live stream", shown(R.id.description_text));
    }

    @Test
    public void streamWhoseServerDoesNotAnswerStillOpensTheDialog() throws Exception {
        // The server is started only to get a free port and is stopped at once, so the status
        // fetch fails. The dialog still opens, with just the title and the description.
        serve("");
        int port = server.getAddress().getPort();
        server.stop(0);
        server = null;
        savePlaylist("http://127.0.0.1:" + port + "/");

        openTrackInfo(start().get(), 1);
        assertEquals("Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A live stream", shown(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() {
        Audio503135 screen = start().get();
        // The progress dialog is up while the lookup is still held in the queue.
        pickTrackInfo(screen, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(ProgressDialog.class, progress.getClass());
        progress.cancel();
        finishLookups();
        // After the cancel, running the held lookup opens no new dialog, and the progress dialog
        // stays the latest one, now closed.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void turningTheDeviceKeepsTheTrackInfo() {
        ActivityController<Audio503135> controller = start();
        // Row 2's dialog is open before the turn. The dialog shown afterwards is a new object with
        // the same content.
        openTrackInfo(controller.get(), 2);
        Dialog before = ShadowDialog.getLatestDialog();

        controller.recreate();
        host.settle();
        // Robolectric keeps an activity's dialogs apart from the platform's, which would create,
        // prepare and show dialog 2 again from the saved state: that part is done here.
        controller.get().showDialog(2);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals("Third tone", shown(R.id.title_text));
        assertEquals("A 659 Hz tone, two seconds long.", shown(R.id.description_text));
    }

    @Test
    public void aLookupShownAgainAfterATurnWhileTheListReloadsStillRuns() {
        ActivityController<Audio503135> controller = start();
        pickTrackInfo(controller.get(), 0);
        // Marks the manager as expanding, so the recreated screen sees the list still reloading
        // while the dialog comes back.
        RuntimeEnvironment.getApplication().getSharedPreferences(Host.PREFIX + "Audio503135.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        controller.recreate();
        controller.get().showDialog(3);
        // The lookup queued before the turn still completes and fills the dialog with row 0's
        // title.
        finishLookups();
        assertEquals("First tone", shown(R.id.title_text));
    }

    @Test
    public void statusLineParsing() {
        // Text before the body and the trailing newline are dropped. Only the comma-separated body
        // is read.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,0,40,500,7,64,Artist - Title, Part 2</body></html>\n");
        assertEquals("12 0 40 500 7 64 Artist - Title, Part 2", info.currentListeners + " " + info.streamStatus + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
                + " " + info.getSongTitle());
        // An empty seventh field gives an empty title, not a failure.
        assertEquals("", ShoutcastInfo.parse("1,1,1,1,1,128,").getSongTitle());
        // Text that is not seven comma fields, or whose numbers don't parse, gives the shared
        // empty instance.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>404 Not Found</body></html>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("1,1,1,1,1,2"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("a,1,1,1,1,2,Title"));
    }

    private static void tags(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private void serve(String body) throws Exception {
        // Port 0 binds any free port, which the tests read back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** A saved playlist of a remote file and a stream, which the screen's playlist manager loads. */
    private static void savePlaylist(String streamUri) throws Exception {
        JSONArray tracks = new JSONArray()
                .put(new JSONObject().put("uri", REMOTE).put("title", "Remote tone").put("description", "A remote file").put("type", "url"))
                .put(new JSONObject().put("uri", streamUri).put("title", "Radio").put("description", "A live stream").put("type", "stream"));
        JSONObject json = new JSONObject().put("savedAtMillis", System.currentTimeMillis()).put("id", "remote")
                .put("name", "Remote").put("playlistMode", "SEQUENTIAL").put("repeatMode", "OFF")
                .put("shuffleOrder", new JSONArray()).put("tracks", tracks);
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio503135_playlist.json").toPath(),
                json.toString().getBytes(UTF_8));
    }

    private ActivityController<Audio503135> start() {
        return host.launch();
    }

    /** Long-presses the row and picks Track info in its context menu. */
    private void pickTrackInfo(Audio503135 screen, int row) {
        Host.rows(screen).getChildAt(row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.settle();
    }

    private void openTrackInfo(Audio503135 screen, int row) {
        pickTrackInfo(screen, row);
        finishLookups();
    }

    private void finishLookups() {
        // A lookup may queue more work, so the loop runs until the queue is empty, always taking
        // the oldest first.
        while (!lookups.isEmpty())
            lookups.remove(0).run();
        host.settle();
    }

    /** The text of a section of the dialog shown last, or null when the section is hidden. */
    private static String shown(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden sections return null, so asserts can tell hidden from empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}

