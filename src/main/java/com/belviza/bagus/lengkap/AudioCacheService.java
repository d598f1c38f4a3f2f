/*
 * Runs as an Android service that tracks audio downloads for one current cache file, kept as a map
 * from URI to path, status and downloaded flag. It hands work to other services through intents:
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Their local broadcasts
 * come back to four inner receivers, which update the map, the pending-download set, the active
 * counter and the foreground notification, then rebroadcast AudioCache events to the app. A static
 * registry keyed by cache filename is how maps are shared with the saver and loader. Timestamps
 * for the last change and the last confirmed save decide whether a save is needed. onCreate must
 * register the receivers before any work is started, because results arrive only as broadcasts.
 */
package com.belviza.bagus.lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients call it either through the binder or with start intents, and both routes end in the same
 * methods.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Holds the URIs whose downloads were started or reported as downloading. It is reset to null
     * whenever it becomes empty, so null means nothing is pending, and isDownloading treats null
     * as false.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads started by enqueueDownload. The receivers lower it, clamp it at zero, and
     * at zero save the map if it changed and drop the foreground notification.
     */
    private int activeDownloads;
    /**
     * Set whenever the map reports a status change, or a load or merge completes. When it is
     * greater than lastSaveTime, there are unsaved changes.
     */
    private long lastUpdateTime;
    /**
     * Set only when the saver reports SAVED for the file in savingFilename. Both timestamps start
     * at 0, so nothing counts as pending until the first update.
     */
    private long lastSaveTime;
    /**
     * Names the file with a save in flight, or "" when there is none. startSaver refuses a second
     * save of the same name until a saver broadcast for it clears this.
     */
    private String savingFilename;
    /**
     * Names the file with a load in flight. loadCache skips the same name until a loader broadcast
     * for it, or onDestroy, clears this.
     */
    private String loadingFilename;
    String currentFilename = "";
    /**
     * Names a file to load once the current save ends. The saver receiver starts it and clears it,
     * and loadCache clears it when it starts that same name directly.
     */
    private String queuedFilename = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Static, so maps outlive a single service instance. startSaver registers the map before
     * starting AudioCacheSaver, because the intent carries only the filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager localBroadcastManager;
    /**
     * The map that all item operations work on. It is null after onDestroy, and the public
     * accessors return defaults while it is null.
     */
    AudioCacheMap cacheMap;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns map deletions into DELETED broadcasts. A failed deletion becomes an ERROR broadcast
     * carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onFileDeleted(String uri, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Stamps lastUpdateTime first, so that hasPendingUpdate turns true. It then broadcasts
     * STATUS_CHANGE with the enum name and the URI, and finally calls statusListener if one is
     * set.
     */
    private StatusListener cacheItemListener = new StatusListener() {

        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.belviza.bagus.lengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.belviza.bagus.lengkap.extra.STATUS", status.name());
            intent.putExtra("com.belviza.bagus.lengkap.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    };

    /**
     * An optional extra listener, called after the local broadcast. Null means no call.
     */
    private StatusListener statusListener;

    /**
     * A null or empty filename is ignored. A null map removes the entry for that name. The
     * registry is created lazily on the first registration.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the flag written by markNotFound from the private preferences "AudioCacheService".
     * filename must not be null, and an empty name yields false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return notFound;
    }

    /**
     * Saves only the current file, and only if a status changed after the last confirmed save. For
     * example, with lastUpdateTime 5000 and lastSaveTime 4000 a save starts, while with 4000 and
     * 5000 nothing happens.
     */
    private void saveIfChanged() {
        if (hasPendingUpdate()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Skips the save when the name is empty, the map is null, or that same file is already being
     * saved. It uses a foreground-service start so the save can run while the app is in the
     * background.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.belviza.bagus.lengkap.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        else
            return null;
    }

    /**
     * Records that a cache file is gone, so isNotFound and isCacheLoaded report it from then on.
     * apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private boolean hasPendingUpdate() {
        boolean pending = false;
        if (lastUpdateTime > lastSaveTime)
            pending = true;
        return pending;
    }

    /**
     * Builds the notification once and reuses it, so startForeground and the progress updates
     * share one notification on the "audio_cache" channel. onCreate creates that channel on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The set ignores duplicates, so a DOWNLOADING broadcast for a URI that enqueueDownload
     * already added leaves one entry.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(filename);
    }

    /**
     * Sends an ERROR with an empty FILE extra and no message, for failures that have no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.belviza.bagus.lengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belviza.bagus.lengkap.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves the current map, whatever filename it is saved under.
     */
    final void saveCache(String filename) {
        this.startSaver(filename, cacheMap);
    }

    /**
     * Does nothing when no map is set.
     */
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(uri, status);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belviza.bagus.lengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belviza.bagus.lengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.belviza.bagus.lengkap.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If a map is already registered for filename, it rebinds both listeners to this service. When
     * fileChanged is true and the registered map differs from the current one, it calls mergeFrom
     * with the previous map before switching. Otherwise it creates and registers an empty map and
     * starts the loader, which fills it and reports LOADED. currentFilename is set last in both
     * cases.
     */
    final void setCurrentFile(String filename, boolean fileChanged) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheItemListener;
            registerMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = cacheItemListener;
            if (fileChanged && (cacheMap != null && map != cacheMap))
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }

        currentFilename = filename;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download has started. It returns false for a null map, an empty URI, or no network. With
     * overwrite false a cached file is reused instead of being downloaded again.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = true;

        // A URI that is already pending returns true without a second download and without raising
        // the counter again.
        if (this.isDownloading(fromUri)) ;
        else {
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // The downloaded flag alone is not enough. If the file has vanished from disk,
                // control falls through and the URI is downloaded again.
                if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                    String filePath = cacheMap.getPath(fromUri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        Intent cachedIntent = new Intent();
                        cachedIntent.setAction("com.belviza.bagus.lengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
                        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cachedIntent.putExtra("com.belviza.bagus.lengkap.extra.FROM_URI", fromUri);
                        cachedIntent.putExtra("com.belviza.bagus.lengkap.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(cachedIntent);
                        return true;
                    }
                }

                // Without a network no status changes and nothing is counted.
                if (NetworkChecker.isAvailable()) {
                    // The counter and startForeground come first, so the service is in the
                    // foreground before the download service is started.
                    Notification notification = this.getNotificationBuilder().setContentText("").build();
                    // The counter and the foreground notification go up for each download started.
                    // The receivers lower the counter and call stopForeground once it reaches zero.
                    this.activeDownloads++;
                    this.startForeground(R.id.audio_download_notification, notification);
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    // Creates the cache directory so the downloader can write into it. The result
                    // is not checked.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The item gets its new filename before getPath is read for TO_PATH.
                    cacheMap.setFilename(fromUri, cacheMap.createFilename(fromUri));
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.belviza.bagus.lengkap.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.belviza.bagus.lengkap.extra.TO_PATH", cacheMap.getPath(fromUri));
                    downloadIntent.putExtra("com.belviza.bagus.lengkap.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.belviza.bagus.lengkap.extra.AUTOPLAY", autoplay);
                    // FileDownloaderReceiver uses this to tell whether a result belongs to the
                    // current file or must go to AudioCacheUpdater for another cache file.
                    downloadIntent.putExtra("com.belviza.bagus.lengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.belviza.bagus.lengkap.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        downloadIntent.putExtra("com.belviza.bagus.lengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                    downloadIntent.putExtra("com.belviza.bagus.lengkap.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.belviza.bagus.lengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    this.startService(downloadIntent);
                    // Marks the URI pending, so isDownloading returns true for it until a receiver
                    // removes it.
                    this.addPendingDownload(fromUri);
                    return result;
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Skips empty names and a file that is already loading. The loader answers with LOADED,
     * FILE_NOT_FOUND, CANCELLED or ERROR to AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.belviza.bagus.lengkap.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            if (filename.equals(this.queuedFilename))
                this.queuedFilename = "";
        }
    }

    /**
     * Used both by the map listener and by deleteCache.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belviza.bagus.lengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belviza.bagus.lengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.belviza.bagus.lengkap.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Despite the name, this sets the map's downloaded flag for the URI.
     */
    public final void setOfflineFlag(String uri, boolean offline) {
        if (cacheMap != null)
            cacheMap.setDownloaded(uri, offline);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.belviza.bagus.lengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belviza.bagus.lengkap.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.belviza.bagus.lengkap.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null URI or when no downloads are pending.
     */
    final boolean isDownloading(String uri) {
        if (pendingDownloads == null || uri == null || !pendingDownloads.contains(uri))
            return false;
        else
            return true;
    }

    /**
     * A plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String uri) {
        return this.enqueueDownload(uri, false, false, null);
    }

    /**
     * Returns false when there is no map, the URI is empty, there is no network, or the item is
     * not downloaded. Otherwise it returns true before the deletion finishes, and the outcome
     * arrives through the callback as DELETED or an ERROR message. An empty path also returns
     * true, with nothing changed.
     */
    public final boolean deleteCache(final String uri) {
        boolean result = true;

        if (cacheMap == null || uri == null || uri.length() <= 0 || !NetworkChecker.isAvailable() || !cacheMap.isDownloaded(uri))
            result = false;
        else {
            final String path = this.cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // On success the flag is cleared and the status set to READY before DELETED is
                    // broadcast, so listeners see the item already reset.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }

                    }).execute(new String[] {path});
                } else {
                    // When the file is already gone, only the map is reset, and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
        }

        return result;
    }

    /**
     * When no map is set, it returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        else
            return CacheItem.empty();
    }

    /** The path of a file in the current map's cache directory. */
    final String getCacheFilePath(String fileName) {
        return new File(cacheMap.getDirectory(), fileName).getPath();
    }

    /**
     * True once the map of that file is registered, or the file was found missing, so a merge of
     * it is tried only once.
     */
    static boolean isCacheLoaded(AudioCacheService service, String filename) {
        return getCacheMap(filename) != null || isNotFound(service, filename);
    }

    /**
     * Returns false while no map is set.
     */
    public final boolean containsItem(String uri) {
        if (cacheMap != null)
            return cacheMap.contains(uri);
        else
            return false;
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(uri);
        else
            return false;
    }

    /**
     * Returns "" rather than null while no map is set.
     */
    public final String getFilePath(String uri) {
        if (cacheMap != null)
            return cacheMap.getPath(uri);
        else
            return "";
    }

    /**
     * Tells the app which cache file finished loading or merging.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belviza.bagus.lengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belviza.bagus.lengkap.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belviza.bagus.lengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belviza.bagus.lengkap.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These statics must be set before any map or network check is used. The cache directory
        // is "audio_cache" under the app's external files directory.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        NetworkChecker.context = getApplicationContext();
        AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache").getPath();
        // Android O and later require the channel named in the builder. It has low importance and
        // is hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Makes sure an item map exists before any file is set, replacing the shared EMPTY
        // instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.statusListener = cacheItemListener;
        // Each receiver is registered only if it is null, which onDestroy resets, so a receiver is
        // never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belviza.bagus.lengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belviza.bagus.lengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belviza.bagus.lengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belviza.bagus.lengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belviza.bagus.lengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belviza.bagus.lengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belviza.bagus.lengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belviza.bagus.lengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any save marker left from before, so the first startSaver is not blocked.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belviza.bagus.lengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belviza.bagus.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belviza.bagus.lengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belviza.bagus.lengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any load marker, so the first loadCache is not blocked.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belviza.bagus.lengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belviza.bagus.lengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belviza.bagus.lengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no late broadcast reaches a map being torn down.
     * saveIfChanged runs before cacheMap is nulled because it needs both currentFilename and the
     * map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        this.saveIfChanged();
        // The map may stay in the static registry, so its listeners are detached to stop callbacks
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: after the process is killed, the service is not recreated just to
        // receive a null intent. Every start intent must carry an action, since the action is
        // dereferenced below.
        int startMode = START_NOT_STICKY;
        // START and SET_ITEM only start the service. The other actions map to saveCache,
        // loadCache, enqueueDownload and deleteCache.
        String action = intent.getAction();
        if (!action.equals("com.belviza.bagus.lengkap.AudioCache.action.START")) {
            if (action.equals("com.belviza.bagus.lengkap.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FILENAME");
                // An empty FILENAME falls back to the current file.
                if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED false the save always runs. With it true the save runs only
                // when lastUpdateTime is greater than lastSaveTime.
                if (!intent.getBooleanExtra("com.belviza.bagus.lengkap.extra.ONLY_IF_CHANGED", false) || this.hasPendingUpdate())
                    this.saveCache(filename);
            } else if (action.equals("com.belviza.bagus.lengkap.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && (this.currentFilename != null && this.currentFilename.length() > 0))
                    this.loadCache(this.currentFilename);
                else
                    this.loadCache(filename);
            } else {
                if (action.equals("com.belviza.bagus.lengkap.AudioCache.action.SET_ITEM")) {
                    // nothing to do for this action
                } else if (action.equals("com.belviza.bagus.lengkap.AudioCache.action.DOWNLOAD")) {
                    // The result is ignored here, and failures reach the app only as the state
                    // left in the map.
                    this.enqueueDownload(intent.getStringExtra("com.belviza.bagus.lengkap.extra.FROM_URI"),
                            intent.getBooleanExtra("com.belviza.bagus.lengkap.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.belviza.bagus.lengkap.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.belviza.bagus.lengkap.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.belviza.bagus.lengkap.AudioCache.action.DELETE")) {
                    this.deleteCache(intent.getStringExtra("com.belviza.bagus.lengkap.extra.FROM_URI"));
                }
            }
        }

        return startMode;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles AudioCacheUpdater results, which record downloads in a cache file other than the
     * current one. SAVED fires the autoplay intent and broadcasts DOWNLOADED whether or not the
     * URI is pending. SAVED, CANCELLED and ERROR lower the counter only for a URI that is still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belviza.bagus.lengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.belviza.bagus.lengkap.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.belviza.bagus.lengkap.extra.PATH");

                    if (intent.getBooleanExtra("com.belviza.bagus.lengkap.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.belviza.bagus.lengkap.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is skipped, and handling continues.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a URI this service still counts lowers activeDownloads, so the same
                    // finished download cannot lower it twice.
                    if (isDownloading(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);

                        activeDownloads--;
                        // Clamping at zero keeps extra results from driving the counter negative.
                        // Reaching zero triggers a save and removes the foreground state.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(uri, path);
                }
            } else if ("com.belviza.bagus.lengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancellation only releases the pending entry and the counter. It sends no
                // broadcast.
                String uri = intent.getStringExtra("com.belviza.bagus.lengkap.extra.KEY");
                if (uri != null && uri.length() > 0 && isDownloading(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.belviza.bagus.lengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An error here is handled like a cancellation, with no ERROR broadcast sent.
                String uri = intent.getStringExtra("com.belviza.bagus.lengkap.extra.KEY");
                if (uri != null && uri.length() > 0 && isDownloading(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result counts for this map when its
     * AUDIO_CACHE_FILENAME equals currentFilename, or when the current map already contains the
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.belviza.bagus.lengkap.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = false;

            if (audioCacheFilename != null && audioCacheFilename.equals(currentFilename))
                isCurrentFile = true;
            if ("com.belviza.bagus.lengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FROM_URI");
                // Sets the status, records the URI as pending, and rebroadcasts DOWNLOADING under
                // the AudioCache action with the target path.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.contains(fromUri))) {
                    String path = intent.getStringExtra("com.belviza.bagus.lengkap.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.belviza.bagus.lengkap.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.belviza.bagus.lengkap.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.belviza.bagus.lengkap.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // This check is a separate if, but the actions exclude each other, so one intent takes
            // at most one branch.
            if ("com.belviza.bagus.lengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.belviza.bagus.lengkap.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.belviza.bagus.lengkap.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.belviza.bagus.lengkap.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Results for the current file always lower the counter. Results for
                        // another file lower it only while the URI is still pending. For example,
                        // if a download was started for file A, the current file is now B, and B's
                        // map holds the URI, the counter drops only if the URI is pending.
                        boolean decrement = true;
                        if (!isCurrentFile && !isDownloading(fromUri))
                            decrement = false;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the current map was just updated, so the file that started
                    // the download also records it.
                    if (!isCurrentFile) {
                        // the download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra("com.belviza.bagus.lengkap.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    Intent updaterIntent = new Intent("com.belviza.bagus.lengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copying every extra passes AUTOPLAY and AUTOPLAY_INTENT
                                        // on to the updater along with the key and path.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.belviza.bagus.lengkap.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    updaterIntent.putExtra("com.belviza.bagus.lengkap.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.belviza.bagus.lengkap.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.belviza.bagus.lengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates only the notification. Neither the map nor the counter changes.
                String url = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || cacheMap.contains(url))) {
                    long progressBytes = intent.getLongExtra("com.belviza.bagus.lengkap.extra.PROGRESS_BYTES", 0);
                    long downloadSize = intent.getLongExtra("com.belviza.bagus.lengkap.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.belviza.bagus.lengkap.extra.TO_PATH");
                    String fileName = "";

                    if (filePath != null) {
                        fileName = filePath;
                        // Keeps the text after the last '/', or after '\\' when there is no '/'.
                        // For example, "/x/audio_cache/a.mp3" gives "a.mp3", and a name with no
                        // separator is used whole.
                        int separatorIndex = fileName.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = fileName.lastIndexOf('\\');
                        }

                        if (separatorIndex >= 0) {
                            fileName = fileName.substring(separatorIndex + 1);
                        }
                    }

                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder.setContentText(fileName)
                            .setProgress((int) downloadSize, (int) progressBytes, false).build();
                    // Using the same id as startForeground replaces the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.belviza.bagus.lengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FROM_URI");
                // Sets CANCELLED and applies the same counter rule as DOWNLOADED, but sends no
                // broadcast.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean decrement = true;
                    if (!isCurrentFile && !isDownloading(fromUri))
                        decrement = false;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.belviza.bagus.lengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                boolean decrement;
                String fromUri = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FROM_URI");
                // Sets ERROR and broadcasts the downloader's message, or a generic error when the
                // message is empty. The counter rule matches the other branches.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.belviza.bagus.lengkap.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(fromUri, errorMessage);
                    else
                        broadcastError();
                    decrement = true;
                    if (!isCurrentFile)
                        if (isDownloading(fromUri)) ;
                        else
                            decrement = false;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A normal LOADED counts only for currentFilename. With
     * MERGE_AND_DELETE the loaded file's map absorbs the current map and takes its place, and the
     * loaded file is then retired.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belviza.bagus.lengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.belviza.bagus.lengkap.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded map into the current one and drop the loaded file
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The branch acts only once the loader has registered the map for that
                            // filename.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.statusListener = cacheItemListener;
                                    if (map != cacheMap && cacheMap != null)
                                        map.mergeFrom(cacheMap);
                                    cacheMap = map;
                                    // The merged map is registered under the current name, so
                                    // later saves write it to the current file.
                                    registerMap(currentFilename, cacheMap);
                                }

                                // Removes the merged file from app-private storage. The delete
                                // result is not used.
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists())
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                                        @Override
                                        public final void onResult(boolean deleted) {
                                        }

                                    }).execute(new String[]{cacheFilePath});
                                // Marks the file as not found and drops it from the registry, so
                                // isCacheLoaded stays true and the merge is not repeated.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // The new timestamp makes hasPendingUpdate true, so the next
                                // saveIfChanged writes the merged map.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With fileChanged true the freshly loaded map picks up items from the map
                        // used before the load. LOADED for a non-current file without the merge
                        // flag is ignored.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.belviza.bagus.lengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FILENAME");
                // Broadcasts are ignored unless they match the load in flight.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.belviza.bagus.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FILENAME");
                // In merge mode a missing file is only marked as not found, so it is not tried
                // again. Otherwise the load in flight fails with a generic error.
                if (intent.getBooleanExtra("com.belviza.bagus.lengkap.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.belviza.bagus.lengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FILENAME");
                // Errors during a merge load are dropped. Only the load in flight reports ERROR.
                if (intent.getBooleanExtra("com.belviza.bagus.lengkap.extra.MERGE_AND_DELETE", false))
                        ;
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for savingFilename. Each outcome clears it and then starts the queued
     * load, if there is one, so a load waits until the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belviza.bagus.lengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // Recording the save time makes hasPendingUpdate false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.belviza.bagus.lengkap.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.belviza.bagus.lengkap.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if ("com.belviza.bagus.lengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime as it was, so the changes still count
                    // as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if ("com.belviza.bagus.lengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belviza.bagus.lengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save is reported without a message and, like a cancellation, still
                    // counts as unsaved.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

}
