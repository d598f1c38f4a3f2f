/*
 * Checks SetRingtoneService, which copies a bundled track from its asset folder into public
 * storage, inserts it into the media store and makes it the default sound for one ringtone type.
 * It reports RINGTONE_SET or ERROR as broadcasts. Media is registered under the "media" authority,
 * so each insert is recorded by the shadow resolver and returns a numbered row URI that can become
 * the default sound. setTrackAs sends the same three extras for every test.
 */
package com.belviza.bagus.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * One prefix for both the service's extras and its broadcast actions.
     */
    private static final String P = "com.belviza.bagus.lengkap.SetRingtoneService.";
    private static final String FOLDER = "Audio503135/playlist_942438_779295_503135";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    private Host host;

    @Before
    public void listen() {
        host = new Host();
        // Registered before any service starts, so inserts under MediaStore URIs reach Media.
        Robolectric.setupContentProvider(Media.class, "media");
        host.listen(heard, P + "RINGTONE_SET", P + "ERROR");
    }

    @Test
    public void bundledTrackBecomesTheRingtoneAndTheAlarm() throws Exception {
        // The asset's bytes are the reference for the copy check.
        byte[] track = read(app.getAssets().open(FOLDER + "/track1.wav"));
        ShadowContentResolver media = shadowOf(app.getContentResolver());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS};
        // Ringtone runs first and alarm second, so insert i and broadcast i both belong to
        // types[i].
        for (int i = 0; i < types.length; i++) {
            setTrackAs("track1.wav", types[i]);

            // Each copy goes into the public folder that matches its type, under the asset's own
            // file name.
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track1.wav");
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            ContentValues entry = media.getInsertStatements().get(i).getContentValues();
            assertEquals(copy.getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("First tone", entry.getAsString(MediaStore.MediaColumns.TITLE));
            // IS_ALARM is true only for the alarm type.
            assertEquals(types[i] == RingtoneManager.TYPE_ALARM, entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The default sound is set to the inserted row's URI, so it starts with the external
            // audio content URI.
            assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
            assertEquals(P + "RINGTONE_SET", heard.get(i).getAction());
        }
    }

    @Test
    public void trackThatCannotBeCopiedEndsInError() {
        // A missing asset sends exactly one ERROR and leaves the notification default unset.
        setTrackAs("missing.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(1, heard.size());
        assertEquals(P + "ERROR", heard.get(0).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** Starts the service as the screen's setTrackAs does. */
    private void setTrackAs(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "First tone", "A 440 Hz tone.", AudioItem.Type.FILE));
        intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        app.startService(intent);
        host.settle();
    }

    /** The device's media store, as far as the service needs it: each insert gets a row. */
    public static class Media extends ContentProvider {
        /**
         * Counts inserts so the first row gets id 1, the second id 2, and so on.
         */
        private int rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is appended to the URI the insert was made on.
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Reads the stream to its end into memory.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
