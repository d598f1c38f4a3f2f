/*
 * Each CacheItem records a file name, an offline flag, a status and a progress value, kept by a
 * LinkedHashMap in the order URIs were first added, which is also the order save writes them.
 * Writers go through item(), which creates an entry on demand, while readers use getItem, which
 * returns a fresh empty item without storing it, so a lookup never grows the map. Status changes
 * go to statusListener and file deletions to deleteListener, both called while the map's lock is
 * held.
 */
package com.belviza.bagus.lengkap;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks of one cache file, keyed by URI. Their files lie in one directory, which
 * AudioCacheService sets from its context. The map is read and written by the loader, saver and
 * updater services on their own threads, hence its synchronized methods.
 */
class AudioCacheMap {
    /**
     * Told the URI, the path and whether File.delete succeeded after setDownloaded(false) removed
     * a file.
     */
    interface DeleteListener { void onFileDeleted(String uri, String path, boolean deleted); }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Static, so every map instance, EMPTY and loaded maps included, resolves file names against
     * the same directory.
     */
    static String directory = "";
    StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold the map's lock; an unknown URI gets an empty item inserted so setters can
     * write its fields directly.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /** The other map's entries are put over this map's. */
    void mergeFrom(AudioCacheMap other) {
        // Copies the other map's entries under its lock, then inserts them under this map's lock;
        // the two locks are never held together, so merging a into b while b is merged into a
        // cannot deadlock. The CacheItem objects are shared by reference afterwards, so later
        // field changes through either map show in both.
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        // Setting the same status again changes nothing and does not call the listener.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    }

    synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /** An item no longer kept offline loses its file, if that is still there. */
    synchronized void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = item(uri);
        // The path is read before the flag changes; with true only the flag is recorded and no
        // file is touched.
        String path = getPath(uri);
        item.offline = downloaded;
        // An empty path means no file name was recorded, so nothing is deleted.
        if (!downloaded && path.length() > 0 && new File(path).exists()) {
            boolean deleted = new File(path).delete();
            if (deleteListener != null)
                deleteListener.onFileDeleted(uri, path, deleted);
        }
    }

    synchronized boolean isDownloaded(String uri) {
        return getItem(uri).offline;
    }

    /** The item's file in the cache directory, or "" while it has no file name. */
    synchronized String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    String getDirectory() {
        return directory;
    }

    /** The same name for the same URI: its hash, then its last path segment in safe characters. */
    String createFilename(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Integer.toHexString prints a negative hash as eight unsigned hex digits, so the prefix
        // never has a minus sign. Example: for ".../My%20Song.mp3" the decoded segment "My
        // Song.mp3" becomes "My_Song.mp3"; a URI with no path segment leaves the name ending in
        // "_".
        return Integer.toHexString(uri.hashCode()) + "_" + (name == null ? "" : name.replaceAll("[^\\w.-]", "_"));
    }

    synchronized void setFilename(String uri, String filename) {
        item(uri).fileName = filename;
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets a detached empty item, so changes made to it are not kept; the
        // setters are what store values.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** Writes the items to that file in the app's files as JSON text: an object keyed by URI. */
    synchronized void save(Context context, String filename) throws IOException {
        // Each value is an object with fileName, offline, status (the enum name) and progress;
        // load reads exactly these keys.
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName)
                        .put("offline", item.offline).put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            // JSON errors become IOException so callers handle one failure type.
            throw new IOException(e);
        }
        // The JSON is built completely before the file is opened, so a JSON error leaves the old
        // file as it was; MODE_PRIVATE then replaces the whole content.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A missing file throws FileNotFoundException; an unreadable one IOException. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file, which passes through
        // unwrapped, so callers can tell it apart from an unreadable one.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
        }
        try {
            // A missing key, a wrong type or an unknown status name fails the whole load; valueOf
            // throws IllegalArgumentException for an unknown name, hence the second catch.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                JSONObject entry = json.getJSONObject(uri);
                // item() runs without the lock because no other thread can see this new map yet.
                CacheItem item = map.item(uri);
                item.fileName = entry.getString("fileName");
                item.offline = entry.getBoolean("offline");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
