/*
 * Keeps one in-memory AudioCacheMap as the current cache for a named cache file. It starts
 * separate saver, loader, updater and downloader services by intent, and four receivers registered
 * in onCreate apply their results to that map. Each download that is started raises a counter that
 * keeps the service in the foreground, and each finish, cancel or failure lowers it. When the
 * counter reaches zero, unsaved changes are written through the saver and the notification is
 * removed. A map counts as changed when lastChangeTime is newer than lastSaveTime. Maps are shared
 * with the other services through a static registry keyed by cache file name.
 */
package com.syderio.aldkerapp;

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

//
// AudioCacheService - keeps the cache maps and download state; loading, saving, updating and downloading
// run in separate services which report back through local broadcasts
//
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Number of started downloads still holding the foreground notification. It is raised once per
     * download handed to the downloader and lowered as each finishes, is cancelled or fails.
     */
    private int foregroundCount;

    /**
     * Each receiver is non-null only while registered: onCreate creates and registers one only
     * when it is null, and onDestroy unregisters it and sets it back to null, so a later onCreate
     * registers it again.
     */
    BroadcastReceiver saverReceiver, loaderReceiver, downloaderReceiver, updaterReceiver;

    /**
     * Gets every status change after the STATUS_CHANGE broadcast has been sent; null means there
     * is no external listener.
     */
    StatusListener externalListener;

    /**
     * Holds URLs handed to the downloader or reported as DOWNLOADING that have not yet finished,
     * been cancelled or failed. Each removal sets the set back to null once it is empty, and
     * isPending treats null as empty.
     */
    private Set<String> pendingUrls;

    /**
     * Name the saver is writing, or "" when idle. startSaver will not start a second save of the
     * same name, and saver broadcasts are acted on only when their FILENAME equals this value.
     */
    private String savingFileName;

    /**
     * Name the loader is reading, or "" when idle. startLoader skips a name already loading, and
     * loader CANCELLED, ERROR and non-merge FILE_NOT_FOUND results are acted on only when they
     * match it.
     */
    private String loadingFileName;
    /**
     * Name under which currentCache is registered and saved; "" until the first changeCurrentFile.
     * Downloads send it as AUDIO_CACHE_FILENAME, so downloader broadcasts can be matched back to
     * this cache.
     */
    private String currentFileName = "";

    /**
     * Millisecond stamps compared by hasUnsavedChanges. For example, a change at 1000 with a save
     * at 900 counts as unsaved; a SAVED result stamped at 1200 makes it count as saved.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * A name waiting to be loaded once the running save reports SAVED, CANCELLED or ERROR; ""
     * means nothing is waiting.
     */
    private String pendingFileName = "";
    /**
     * Static, so maps outlive a single service instance and can be looked up by name from other
     * classes in the same process. It is created lazily by registerCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for both the foreground notification and the
     * progress updates.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Assigned in onCreate. Every broadcast helper and cacheListener go through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Called by AudioCacheMap after it tries to remove a cached file. A successful removal becomes
     * a DELETED broadcast; a failed one becomes an ERROR broadcast whose message names the path.
     */
    private final AudioCacheMap.DeleteListener deleteListener = (url, path, removed) -> {
        if (removed) {
            broadcastDeleted(url, path);
            return;
        }
        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
    };

    /**
     * Field initializers run in textual order, so deleteListener above is already set here.
     * cacheListener is attached later, in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Stamping lastChangeTime first makes the next saveIfChanged write the map. The status is then
     * broadcast by its enum name together with the source, and finally forwarded to
     * externalListener.
     */
    private final StatusListener cacheListener = (audioSrc, status) -> {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.syderio.aldkerapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.syderio.aldkerapp.extra.STATUS", status.name());
            intent.putExtra("com.syderio.aldkerapp.extra.FILE", audioSrc);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null)
                externalListener.onStatusChanged(audioSrc, status);
        };

    /**
     * Every call raises the count by one, so it is called only for a download that is really
     * started. The notification is removed only after the matching finish events bring the count
     * back to zero.
     */
    private void startDownloadForeground(Notification notification) {
        // Every call reuses one notification id, which PROGRESS updates also use, so a new
        // download replaces the shown notification rather than adding another one.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Null or empty names are ignored, and a null cache removes the entry for that name.
     * ConcurrentHashMap does not accept null values, which is why null is handled by removal.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && !fileName.isEmpty()) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(fileName, cache);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String fileName) {
        return fileName != null && !fileName.isEmpty() && cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    /**
     * Reads the boolean "notfound_<name>" from the private preferences "AudioCacheService",
     * defaulting to false. mergeAndDelete uses it to skip files already merged or reported
     * missing.
     */
    private static boolean isNotFound(Context context, String fileName) {
        if (fileName != null && !fileName.isEmpty()) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                return settings.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * apply() writes in the background. Nothing in this class clears the flag, so a marked name
     * stays skipped by mergeAndDelete.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && !fileName.isEmpty()) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, because the intent carries
     * only the name and the map is looked up through the registry. Starting a different name
     * replaces savingFileName, after which results for the earlier name no longer match and are
     * ignored.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && !fileName.isEmpty() && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(fileName, cache);
            intent.putExtra("com.syderio.aldkerapp.extra.FILENAME", fileName);
            savingFileName = fileName;
            // ContextCompat uses startForegroundService on Android O and later and startService
            // before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered for the name, a new map, holding the current entries when merging,
     * is registered as a placeholder and the loader fills it in. If a map exists, its callbacks are
     * redirected to this service.
     */
    private void setCurrentFileName(String fileName, boolean merge) {
        AudioCacheMap cacheMap = getCache(fileName);
        if (cacheMap == null) {
            // The old map is kept so that its entries, including running downloads, can be merged
            // into the replacement.
            final AudioCacheMap previousCache = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            if (merge && previousCache != null)
                currentCache.mergeFrom(previousCache);
            // The new map gets its callbacks and is registered before the loader starts, so that
            // the loader finds it under this name and fills it in.
            currentCache.cacheListener = cacheListener;
            AudioCacheService.registerCache(fileName, currentCache);
            startLoader(fileName);
        }
        else {
            // point the callbacks to this service
            cacheMap.deleteListener = deleteListener;
            cacheMap.cacheListener = cacheListener;

            // merge states of active downloads so running downloads are not disconnected
            if (merge && currentCache != null && cacheMap != currentCache)
                cacheMap.mergeFrom(currentCache);

            currentCache = cacheMap;
        }
        // Set in both branches, so later downloads and saves use the new name.
        currentFileName = fileName;
    }

    /**
     * Saves only the current map under the current name; changes to maps of other names are not
     * covered.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Sent by download when the item is already downloaded and its file exists, so no download is
     * started.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.syderio.aldkerapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syderio.aldkerapp.extra.FROM_URI", fromURI);
        intent.putExtra("com.syderio.aldkerapp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // LocalBinder wraps this service; onUnbind returning true asks the system to call onRebind
        // on the next bind.
        return new LocalBinder<>(this);
    }

    /**
     * Channel used by the notification builder; it is created in onCreate on Android O and later.
     */
    static final String CHANNEL_ID = "audio_cache";

    /**
     * Handles results of AudioCacheUpdater, which records downloads that belong to a cache file
     * other than the current one. SAVED always broadcasts DOWNLOADED, and for a pending URL it
     * also releases the URL and the foreground count. CANCELLED and ERROR only release a pending
     * URL and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.syderio.aldkerapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.syderio.aldkerapp.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    final String toPath = intent.getStringExtra("com.syderio.aldkerapp.extra.PATH");
                    // The autoplay PendingIntent travels with the download's extras and is fired
                    // here, once the updater has recorded the download.
                    if (intent.getBooleanExtra("com.syderio.aldkerapp.extra.AUTOPLAY", false)) {
                        final PendingIntent intentPending =
                                intent.getParcelableExtra("com.syderio.aldkerapp.extra.AUTOPLAY_INTENT");
                        if (intentPending != null)
                            try {
                                intentPending.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone
                            }
                    }
                    // Only a URL still in pendingUrls lowers the count, so a result for a URL that
                    // was already released cannot lower it twice.
                    if (isPending(fromURI)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromURI, toPath);
                        // Clamping at zero keeps extra finish events from making the count
                        // negative. At zero, unsaved changes are saved before stopForeground(true)
                        // removes the notification.
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromURI, toPath);
                    }
                }
            } else if ("com.syderio.aldkerapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String fromURI = intent.getStringExtra("com.syderio.aldkerapp.extra.KEY");
                // A cancel for a URL that is not pending is ignored, and nothing is broadcast for
                // it.
                if (fromURI != null && fromURI.length() > 0 && isPending(fromURI)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(fromURI);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.syderio.aldkerapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String fromURI = intent.getStringExtra("com.syderio.aldkerapp.extra.KEY");
                // Same release steps as CANCELLED; the updater's error is not passed on to
                // listeners.
                if (fromURI != null && fromURI.length() > 0 && isPending(fromURI)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(fromURI);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    private boolean hasUnsavedChanges() {
        // Equal stamps count as saved, so a fresh service with both stamps at 0 has nothing to
        // save.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Results from AudioCacheSaver are ignored unless their FILENAME equals savingFileName. Every
     * outcome clears savingFileName so the same name can be saved again, and then starts any load
     * that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.syderio.aldkerapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String saveFileName = intent.getStringExtra("com.syderio.aldkerapp.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(savingFileName)) {
                    // Stamped when the result arrives, so any change stamped earlier, including
                    // one made while the saver was running, now counts as saved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.syderio.aldkerapp.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.syderio.aldkerapp.extra.FILENAME", saveFileName);
                    // The result is passed on under the AudioCache SAVED action with the file
                    // name.
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // A load that was deferred behind this save starts only now, after the
                        // save has finished.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.syderio.aldkerapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String saveFileName = intent.getStringExtra("com.syderio.aldkerapp.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(savingFileName)) {
                    // A cancelled save is reported with the same CANCELLED action used for a
                    // cancelled load.
                    broadcastCancelled(saveFileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.syderio.aldkerapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String saveFileName = intent.getStringExtra("com.syderio.aldkerapp.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(savingFileName)) {
                    // broadcastError sends an empty FILE, so listeners cannot tell which save
                    // failed.
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader results. Results carrying MERGE_AND_DELETE come from mergeAndDelete
     * and fold another cache file into the current one; plain results apply only to the current
     * name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // NOTE: merge and cleanup (delete) if fileName doesn't match current one
            if ("com.syderio.aldkerapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String loadFileName = intent.getStringExtra("com.syderio.aldkerapp.extra.FILENAME");
                if (loadFileName != null && loadFileName.length() > 0) {
                    // Merge trace: with current "a" and loaded "b", b's map receives a's entries
                    // and becomes currentCache, and it is registered under "a". The file "b" is
                    // deleted and "notfound_b" is set, so mergeAndDelete("b") will not run again.
                    if (intent.getBooleanExtra("com.syderio.aldkerapp.extra.MERGE_AND_DELETE", false)) {
                        boolean loaded = false;
                        if (!loadFileName.equals(currentFileName)) {
                            // The loader is expected to have registered the loaded map under its
                            // own name; if no map is found, nothing happens and nothing is
                            // broadcast.
                            AudioCacheMap otherCache = getCache(loadFileName);
                            if (otherCache != null) {
                                // Callbacks are pointed at this service before the map replaces
                                // currentCache, so status changes and deletes reach this service.
                                otherCache.deleteListener = deleteListener;
                                otherCache.cacheListener = cacheListener;
                                if (otherCache != currentCache && currentCache != null) {
                                    otherCache.mergeFrom(currentCache);
                                }
                                currentCache = otherCache;
                                // The merged map now holds the current name's data, so it is
                                // registered under currentFileName, and the entry for loadFileName
                                // is dropped below.
                                AudioCacheService.registerCache(currentFileName, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs asynchronously and its result
                                // is ignored.
                                final File merged = getFileStreamPath(loadFileName);
                                final String path = merged.getAbsolutePath();
                                if (merged.exists()) {
                                    new FileDeleteTask(deleted -> {
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, loadFileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(loadFileName);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // Stamping a change makes the merged map count as unsaved, so the next
                            // saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadFileName);
                        }
                    } else if (loadFileName.equals(currentFileName)) {
                        // The loader filled the map that setCurrentFileName registered, so this
                        // finds that map and reattaches the callbacks. A merge happens only if
                        // that map is not already currentCache.
                        setCurrentFileName(loadFileName, true);
                        if (loadFileName.equals(pendingFileName))
                            pendingFileName = "";

                        // Stamping after a load makes the next saveIfChanged write the map back
                        // even if nothing else has changed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadFileName);

                        // Clearing the name lets the same file be loaded again.
                        loadingFileName = "";
                    }
                }
            } else if ("com.syderio.aldkerapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String loadFileName = intent.getStringExtra("com.syderio.aldkerapp.extra.FILENAME");
                // Only the load being tracked is reported as cancelled.
                if (loadFileName != null && loadFileName.equals(loadingFileName)) {
                    broadcastCancelled(loadFileName);
                    loadingFileName = "";
                }
            } else if ("com.syderio.aldkerapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                final String loadFileName = intent.getStringExtra("com.syderio.aldkerapp.extra.FILENAME");
                // In merge mode, a missing file is marked so that mergeAndDelete skips it later,
                // whatever is loading; markNotFound ignores a null or empty name.
                if (intent.getBooleanExtra("com.syderio.aldkerapp.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, loadFileName);
                else {
                    if (loadFileName != null && loadFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.syderio.aldkerapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String loadFileName = intent.getStringExtra("com.syderio.aldkerapp.extra.FILENAME");
                // Merge-mode errors are dropped without a broadcast; only the tracked plain load
                // reports an error.
                if (!intent.getBooleanExtra("com.syderio.aldkerapp.extra.MERGE_AND_DELETE", false) && loadFileName != null && loadFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }

    }

    /**
     * Handles FileDownloader broadcasts. An event applies to currentCache when its
     * AUDIO_CACHE_FILENAME equals currentFileName or the map already contains the URL. A
     * DOWNLOADED event tagged with another file name is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            NotificationCompat.Builder builder;

            final String audioCacheFileName = intent.getStringExtra("com.syderio.aldkerapp.extra.AUDIO_CACHE_FILENAME");
            // A null tag never matches, so such events depend only on currentCache containing the
            // URL.
            final boolean isCurrentFile = (audioCacheFileName != null) && audioCacheFileName.equals(currentFileName);

            if ("com.syderio.aldkerapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String fromURI = intent.getStringExtra("com.syderio.aldkerapp.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {

                    if (isCurrentFile || currentCache.contains(fromURI)) {
                        final String toPath = intent.getStringExtra("com.syderio.aldkerapp.extra.TO_PATH");

                        currentCache.setState(fromURI, CacheItem.State.DOWNLOADING);
                        // download already added the URL; ArraySet ignores the duplicate. A
                        // download started elsewhere that matches this cache becomes pending here.
                        addPendingUrl(fromURI);

                        // Downloader progress is passed on under the AudioCache DOWNLOADING action
                        // with the source and target path.
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.syderio.aldkerapp.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.syderio.aldkerapp.extra.FROM_URI", fromURI);
                        downloadingIntent.putExtra("com.syderio.aldkerapp.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }

            }

            if ("com.syderio.aldkerapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromURI = intent.getStringExtra("com.syderio.aldkerapp.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromURI)) {
                        final String toPath = intent.getStringExtra("com.syderio.aldkerapp.extra.TO_PATH");

                        // The item is marked finished before its state changes, so any status
                        // listener reacting to DOWNLOADED already sees it as finished.
                        currentCache.setFinished(fromURI, true);
                        currentCache.setState(fromURI, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.syderio.aldkerapp.extra.AUTOPLAY", false)) {
                            final PendingIntent intentPending =
                                    intent.getParcelableExtra("com.syderio.aldkerapp.extra.AUTOPLAY_INTENT");
                            if (intentPending != null)
                                try {
                                    intentPending.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone
                                }
                        }
                        // Computed before the URL is removed below; once removed, isPending would
                        // return false and the count would not be lowered.
                        boolean removePending = isCurrentFile || isPending(fromURI);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromURI, toPath);

                        // Events for the current file lower the count even when the URL was not
                        // pending; the clamp keeps the count at zero or above.
                        if (removePending) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the event was applied above because currentCache
                    // contains the URL, so such a download is both applied here and forwarded.
                    if (!isCurrentFile) {
                        // the download belongs to another cache file - let the updater record it there
                        final String toPath = intent.getStringExtra("com.syderio.aldkerapp.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                                fromURI != null && !fromURI.isEmpty() &&
                                toPath != null && !toPath.isEmpty()
                        ) {
                            // All extras of the downloader broadcast are copied first, and the
                            // three explicit extras then overwrite any values of the same keys.
                            // The updater reports back with the KEY and PATH extras handled in
                            // AudioCacheUpdaterReceiver.
                            final Intent serviceIntent = new Intent("com.syderio.aldkerapp.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.syderio.aldkerapp.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            serviceIntent.putExtra("com.syderio.aldkerapp.extra.KEY", fromURI);
                            serviceIntent.putExtra("com.syderio.aldkerapp.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.syderio.aldkerapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromURI = intent.getStringExtra("com.syderio.aldkerapp.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isCurrentFile || currentCache.contains(fromURI))) {
                    final long progressBytes = intent.getLongExtra("com.syderio.aldkerapp.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.syderio.aldkerapp.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.syderio.aldkerapp.extra.TO_PATH");
                    String fileName = "";
                    // The shown name is the part after the last '/', or after the last '\\' when
                    // there is no '/'. For example, "/data/audio/x.mp3" gives "x.mp3", a path with
                    // neither separator is shown whole, and a null path shows "".
                    if (toPath != null) {
                        fileName = toPath;
                        int iLast = toPath.lastIndexOf('/');
                        if (iLast < 0)
                            iLast = toPath.lastIndexOf('\\');
                        if (iLast >= 0)
                            fileName = toPath.substring(iLast + 1);
                    }
                    builder = getNotificationBuilder();
                    // The context of the notification is the filename
                    builder.setContentText(fileName);

                    // The shared builder is changed in place and posted under the foreground
                    // notification's id, which replaces that notification's text and bar; both
                    // byte counts are cast to int.
                    builder.setProgress((int) totalBytes, (int) progressBytes, false);
                    final Notification notification = builder.build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.syderio.aldkerapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.syderio.aldkerapp.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isCurrentFile || currentCache.contains(fromURI))) {
                    // The state is set even when the URL is not pending; the pending set and count
                    // are released only for the current file or a pending URL.
                    currentCache.setState(fromURI, CacheItem.State.CANCELLED);
                    boolean removePending = isCurrentFile || isPending(fromURI);
                    if (removePending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.syderio.aldkerapp.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromURI = intent.getStringExtra("com.syderio.aldkerapp.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isCurrentFile || currentCache.contains(fromURI))) {
                    currentCache.setState(fromURI, CacheItem.State.ERROR);
                    final String errorMessage = intent.getStringExtra("com.syderio.aldkerapp.extra.ERROR_MESSAGE");
                    // An error with text is passed on with the message and the URI; otherwise a
                    // generic ERROR with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent audioErrorIntent = new Intent();
                        audioErrorIntent.setAction("com.syderio.aldkerapp.AudioCache.broadcast.ERROR");
                        audioErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        audioErrorIntent.putExtra("com.syderio.aldkerapp.extra.ERROR_MESSAGE", errorMessage);
                        audioErrorIntent.putExtra("com.syderio.aldkerapp.extra.FILE", fromURI);
                        broadcastManager.sendBroadcast(audioErrorIntent);
                    } else
                        broadcastError();
                    // Same release rule as CANCELLED: only current-file events or pending URLs
                    // lower the count.
                    boolean removePending = isCurrentFile || isPending(fromURI);
                    if (removePending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built on first use with the channel id. setOnlyAlertOnce keeps repeated progress posts
        // from alerting again, and setOngoing keeps the notification from being swiped away.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    private void addPendingUrl(String fromURI) {
        // Created lazily because removals set the set back to null once it is empty.
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(fromURI);
    }

    final void startLoader(String fileName) {
        // A null or empty name, or the name already loading, starts nothing. The loader is started
        // with plain startService, not as a foreground service.
        if (fileName != null && !fileName.isEmpty() && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.syderio.aldkerapp.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // The waiting name is cleared once its load has started, so the saver receivers do not
            // start it again.
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: the receivers and cacheListener registered below send through
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Shared statics: ConnectivityChecker gets the application context and every AudioCacheMap
        // gets the "audio" folder under the app's files directory.
        ConnectivityChecker.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getAbsolutePath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. This channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence notificationName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID, notificationName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the shared EMPTY instance is replaced, so the listener attached next is
        // never set on EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

        currentCache.cacheListener = cacheListener;

        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.syderio.aldkerapp.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.syderio.aldkerapp.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.syderio.aldkerapp.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.syderio.aldkerapp.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.syderio.aldkerapp.FileDownloader.broadcast.ERROR");
            // Every broadcast in this class adds CATEGORY_DEFAULT, and an intent matches a filter
            // only if the filter lists each of the intent's categories, so each filter adds it.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.syderio.aldkerapp.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.syderio.aldkerapp.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.syderio.aldkerapp.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Registering the saver receiver also resets the save tracking, so a save started
                // before a restart no longer blocks startSaver.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.syderio.aldkerapp.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.syderio.aldkerapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.syderio.aldkerapp.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.syderio.aldkerapp.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.syderio.aldkerapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.syderio.aldkerapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.syderio.aldkerapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so that no late broadcast changes state while the
        // service is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Because the saver receiver is already unregistered, this service instance does not see
        // the outcome of this final save.
        saveIfChanged();
        if (currentCache != null) {
            // The map can stay in the static registry, so its callbacks are detached to keep it
            // from calling into the destroyed service.
            currentCache.cacheListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only the default behaviour; cached maps are kept.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action drives the dispatch below. START only brings the service up, and SET_ITEM
        // does nothing.
        final String action = intent.getAction();

        if (action.equals("com.syderio.aldkerapp.AudioCache.action.START")) {
            // nothing to do - starting the service is enough

        } else if (action.equals("com.syderio.aldkerapp.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.syderio.aldkerapp.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current name. A different name saves
            // currentCache under that name and registers it there too.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true; without
            // it, it always runs.
            if (!intent.getBooleanExtra("com.syderio.aldkerapp.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveFile(fileName);

        } else if (action.equals("com.syderio.aldkerapp.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.syderio.aldkerapp.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // startLoader ignores an empty name, so with no current name and no extra nothing is
            // loaded.
            startLoader(fileName);
        } else if (action.equals("com.syderio.aldkerapp.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.syderio.aldkerapp.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.syderio.aldkerapp.extra.FROM_URI"),
                    intent.getBooleanExtra("com.syderio.aldkerapp.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.syderio.aldkerapp.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.syderio.aldkerapp.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.syderio.aldkerapp.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.syderio.aldkerapp.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated just to redeliver
        // a null intent.
        return START_NOT_STICKY;
    }

    private void saveFile(String fileName) {
        // Always saves the current map, whatever name is given.
        startSaver(fileName, currentCache);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;

    }
    // ** AUDIO CACHE MANAGER METHODS

    public void setProgress(String key, int progressPc) {
        // These setters forward to currentCache and do nothing once onDestroy has cleared it.
        if (currentCache != null)
            currentCache.setProgress(key, progressPc);
    }

    public void setProgress(String key, int progressPc, CacheItem.State state) {
        if (currentCache != null)
            currentCache.setProgress(key, progressPc, state);
    }

    public void setState(String key, CacheItem.State state) {
        if (currentCache != null)
            currentCache.setState(key, state);
    }

    public void setFinished(String key, boolean finished) {
        if (currentCache != null)
            currentCache.setFinished(key, finished);
    }

    @Override
    public void mergeAndDelete(final String fileName) {
        // fileName must not be null. Names marked as not found and the current name are skipped.
        // The loader runs in merge mode, and its reply is handled in the MERGE_AND_DELETE branch
        // of AudioCacheLoaderReceiver.
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.syderio.aldkerapp.extra.FILENAME", fileName);
            intent.putExtra("com.syderio.aldkerapp.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    boolean isPending(String fileURI) {
        // A null set or a null URI gives false.
        return pendingUrls != null && fileURI != null && pendingUrls.contains(fileURI);
    }

    public boolean download(String fileURI) {
        // No overwrite, no autoplay and no PendingIntent.
        return download(fileURI, false, false, null);
    }

    public boolean download(String fileURI, boolean overwrite, boolean autoplay, PendingIntent intentPending) {
        // A URL already pending returns true without a second download. For example, calling
        // download(u) twice starts one download and leaves the count at 1.
        if (isPending(fileURI))
            return true;

        if (currentCache != null && fileURI != null && fileURI.length() > 0) {
            // already downloaded and no overwrite requested
            if (!overwrite && currentCache.isDownloaded(fileURI)) {
                final String toPath = currentCache.getPath(fileURI);
                // Success if already in cache
                if (new File(toPath).exists()) {
                    currentCache.setState(fileURI, CacheItem.State.READY);
                    broadcastAlreadyInCache(fileURI, toPath);
                    return true;
                }
                // if the file is missing, download again
            }

            // When offline, nothing changes and the method returns false; it also returns false
            // for a null or empty URI or no current map.
            if (ConnectivityChecker.isOnline()) {
                currentCache.setState(fileURI, CacheItem.State.QUEUED);

                final File directory = new File(currentCache.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                directory.mkdirs();

                // The temp path is created and stored on the item before the downloader starts;
                // the TO_PATH extra carries getPath's value.
                final String toPath = currentCache.createTempPath(fileURI);
                currentCache.setTempPath(fileURI, toPath);

                final Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
                fileDownloaderIntent.putExtra("com.syderio.aldkerapp.extra.FROM_URI", fileURI);
                fileDownloaderIntent.putExtra("com.syderio.aldkerapp.extra.TO_PATH", currentCache.getPath(fileURI));
                fileDownloaderIntent.putExtra("com.syderio.aldkerapp.extra.ACCEPT_HEADER", "audio/*");
                fileDownloaderIntent.putExtra("com.syderio.aldkerapp.extra.AUTOPLAY", autoplay);
                // The current name goes with the download, so downloader broadcasts can be matched
                // to this cache even after a switch.
                fileDownloaderIntent.putExtra("com.syderio.aldkerapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                fileDownloaderIntent.putExtra("com.syderio.aldkerapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (intentPending != null)
                    fileDownloaderIntent.putExtra("com.syderio.aldkerapp.extra.AUTOPLAY_INTENT", intentPending);

                fileDownloaderIntent.putExtra("com.syderio.aldkerapp.extra.OVERWRITE", overwrite);

                {
                    final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    fileDownloaderIntent.putStringArrayListExtra("com.syderio.aldkerapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                }

                // The foreground notification and the count increment happen before the downloader
                // starts. Adding the URL to the pending set after startService makes a repeat
                // request return early at the isPending check.
                startDownloadForeground(getNotificationBuilder().setContentText("").build());
                this.startService(fileDownloaderIntent);
                addPendingUrl(fileURI);
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDirectory() {
        // Returns "" once currentCache has been cleared by onDestroy.
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Sent both for downloads recorded by the updater and for those finished in the current map.
     */
    void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.syderio.aldkerapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syderio.aldkerapp.extra.FROM_URI", fromURI);
        intent.putExtra("com.syderio.aldkerapp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from deleteListener and from deleteCachedFile after a successful file removal.
     */
    void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.syderio.aldkerapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syderio.aldkerapp.extra.FROM_URI", fromURI);
        intent.putExtra("com.syderio.aldkerapp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is "", so listeners get no file or URI with this error.
     */
    void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.syderio.aldkerapp.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.syderio.aldkerapp.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but adds the message and the file or URI it
     * concerns.
     */
    void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.syderio.aldkerapp.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.syderio.aldkerapp.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.syderio.aldkerapp.extra.FILE", fileName);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sent after a plain load of the current name and after a successful merge.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.syderio.aldkerapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syderio.aldkerapp.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.syderio.aldkerapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syderio.aldkerapp.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * fileName must not be null. If currentCache is null, the name is switched without saving.
     */
    public void changeCurrentFile(String fileName) {
        // switch to the cache of that file; the previous cache is registered and saved first
        if (fileName.length() > 0) {
            if (currentCache != null) {
                // Switching to the current name does nothing.
                if (fileName.equals(currentFileName))
                    return;
                // The first switch away from "" merges the entries gathered so far, including
                // running downloads, into the new name's map.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFileName(fileName, true);
                    return;
                }
                // Later switches register and save the old map under its own name and do not
                // merge. For example, going from "a" to "b" saves "a" and then loads "b" into a
                // fresh map or reuses the one registered for "b".
                AudioCacheService.registerCache(currentFileName, currentCache);
                saveFile(currentFileName);
            }
            setCurrentFileName(fileName, false);
        }
    }

    @Override
    public boolean contains(String fromURI) {
        // Each query returns false, "" or CacheItem.empty() when currentCache has been cleared by
        // onDestroy.
        return currentCache != null ? currentCache.contains(fromURI) : false;
    }

    @Override
    public boolean isDownloaded(String fromURI) {
        return currentCache != null ? currentCache.isDownloaded(fromURI) : false;
    }

    @Override
    public String getPath(String fromURI) {
        return currentCache != null ? currentCache.getPath(fromURI) : "";
    }

    public String getTempPath(String fromURI) {
        return currentCache != null ? currentCache.getTempPath(fromURI) : "";
    }

    /**
     * Returns false when there is no map, no URI, no connectivity, or the item is not downloaded.
     * Otherwise it returns true once the deletion is under way, before the asynchronous result is
     * known; an empty path also returns true with nothing changed.
     */
    public boolean deleteCachedFile(String fromURI) {
        if (currentCache == null || fromURI == null || fromURI.length() <= 0)
            return false;
        if (!ConnectivityChecker.isOnline() || !currentCache.isDownloaded(fromURI))
            return false;
        final String path = currentCache.getPath(fromURI);
        if (path != null && path.length() > 0) {
            // a missing file is fine - the map is still cleaned up
            if (new File(path).exists()) {
                // On success, the item is reset to not finished and READY and DELETED is
                // broadcast; on failure, an ERROR broadcast with a message naming the path is
                // sent.
                new FileDeleteTask(deleted -> {
                    if (deleted) {
                        currentCache.setFinished(fromURI, false);
                        currentCache.setState(fromURI, CacheItem.State.READY);
                        broadcastDeleted(fromURI, path);
                    } else {
                        broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                    }

                }
                ).execute(path);
            } else
            {
                // When the file is already gone, the entry is reset without any broadcast.
                currentCache.setFinished(fromURI, false);
                currentCache.setState(fromURI, CacheItem.State.READY);
            }
        }
        return true;
    }

    @Override
    public CacheItem getItem(String fileName) {
        // After onDestroy this returns CacheItem.empty() instead of null.
        return currentCache != null ? currentCache.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public void cancelDownload(String fromURI) {
        if (currentCache != null && fromURI != null && fromURI.length() > 0) {
            final CacheItem.State state = currentCache.getState(fromURI);
            // Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast
            // then updates the state and releases the pending URL and the count.
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                final Intent intent = new Intent("com.syderio.aldkerapp.FileDownloader.action.CANCEL",
                        null, // data
                        this.getApplicationContext(), // Context
                        FileDownloader.class); // Class to associate with the Intent
                intent.putExtra("com.syderio.aldkerapp.extra.FROM_URI", fromURI);
                intent.putExtra("com.syderio.aldkerapp.extra.TIMESTAMP", System.currentTimeMillis());
                // The current name goes with the cancel request, so the resulting broadcast
                // matches this cache.
                intent.putExtra("com.syderio.aldkerapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // call FileDownloader service with intent to cancel download
                startService(intent);
            }
        }
    }

}
