/*
 * Handles one ringtone request at a time on the IntentService worker thread. It reads the track
 * from the app's assets or from its URL and writes it to the chosen public folder under the
 * track's base name. It then replaces the media store row for that path and points the system
 * default of the requested type at the new row. It ends by sending one local broadcast without
 * extras, RINGTONE_SET or ERROR, which receivers match only if their filter lists
 * CATEGORY_DEFAULT.
 */
package com.belviza.bagus.lengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, makes it the default
 * sound of that type and broadcasts RINGTONE_SET; a track it cannot copy or set ends in ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.belviza.bagus.lengkap.SetRingtoneService.";

    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to ringtone; any value other than notification or alarm picks
        // the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "RINGTONE_SET";
        try {
            File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES);
            // The result is not checked: if the folder can't be made, opening the output file
            // throws, and the request ends in ERROR.
            dir.mkdirs();
            // Copying a track with the same base name again overwrites the earlier file.
            File file = new File(dir, AudioItem.baseName(item.uri));
            // Asset tracks sit under the folder extra when one is given: folder sounds and uri
            // a.mp3 open sounds/a.mp3, while a missing or empty folder opens the uri as it is.
            String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            // Non-asset tracks are read straight from their URL.
            try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }

            // The media store holds one entry per file: an earlier copy's entry is replaced.
            String path = file.getAbsolutePath();
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file's extension and is null when the extension is
            // unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // For the three known types exactly one flag is true, matching the folder chosen
            // above, and IS_MUSIC false keeps the file out of music listings.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(contentUri, values);
            // A null row would leave nothing to make the default, so it is treated as a failure.
            if (uri == null)
                throw new IOException("The media store did not take " + path);
            // Writes the system setting for this type; a RuntimeException here, like any other in
            // the try, ends the request in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = PREFIX + "ERROR";
        }
        // The broadcast carries only the outcome, naming neither the track nor the type.
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
