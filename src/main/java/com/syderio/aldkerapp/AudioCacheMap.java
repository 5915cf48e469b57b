package com.syderio.aldkerapp;

import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps audio URLs to their {@link CacheItem}s, least recently used first. Past maxSize entries the
 * least recently used one is dropped and its downloaded file deleted. The saver serialises the map
 * on its own thread, so the methods the service calls hold the map's lock.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {

    private static final long serialVersionUID = 1L;

    /** Told of each downloaded file that the size limit made the map delete. */
    interface DeleteListener {
        void onDelete(String url, String path, boolean removed);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder of the downloaded files: AudioCacheService points it at the app's own storage. */
    static String directory = "";

    private final int maxSize;

    transient DeleteListener deleteListener;

    transient StatusListener cacheListener;

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= maxSize)
            return false;
        if (eldest.getValue().finished) {
            final String path = pathOf(eldest.getKey(), eldest.getValue());
            final boolean removed = new File(path).delete();
            if (deleteListener != null)
                deleteListener.onDelete(eldest.getKey(), path, removed);
        }
        return true;
    }

    private static String pathOf(String url, CacheItem item) {
        if (item != null && item.path != null)
            return item.path;
        // the hash keeps files of the same name from different URLs apart
        return new File(directory, String.format("%08x-%s", url.hashCode(),
                URLUtil.guessFileName(url, null, null))).getPath();
    }

    private CacheItem itemFor(String url) {
        CacheItem item = get(url);
        if (item == null) {
            item = new CacheItem();
            put(url, item);
        }
        return item;
    }

    String getDirectory() {
        return directory;
    }

    synchronized boolean contains(String url) {
        return containsKey(url);
    }

    synchronized boolean isDownloaded(String url) {
        final CacheItem item = get(url);
        return item != null && item.finished;
    }

    synchronized String getPath(String url) {
        return pathOf(url, get(url));
    }

    String createTempPath(String url) {
        return getPath(url) + ".tmp";
    }

    synchronized String getTempPath(String url) {
        final CacheItem item = get(url);
        return item != null && item.tempPath != null ? item.tempPath : "";
    }

    synchronized void setTempPath(String url, String tempPath) {
        itemFor(url).tempPath = tempPath;
    }

    synchronized CacheItem getItem(String url) {
        final CacheItem item = get(url);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.State getState(String url) {
        return getItem(url).state;
    }

    synchronized void setState(String url, CacheItem.State state) {
        final CacheItem item = itemFor(url);
        if (item.state != state) {
            item.state = state;
            if (cacheListener != null)
                cacheListener.onStatusChanged(url, state);
        }
    }

    synchronized void setProgress(String url, int progressPc) {
        itemFor(url).progress = progressPc;
    }

    synchronized void setProgress(String url, int progressPc, CacheItem.State state) {
        setProgress(url, progressPc);
        setState(url, state);
    }

    synchronized void setFinished(String url, boolean finished) {
        itemFor(url).finished = finished;
    }

    /** Records a download that finished while this map was not the service's current one. */
    synchronized void setDownloaded(String url, String path) {
        final CacheItem item = itemFor(url);
        item.path = path;
        item.finished = true;
        item.state = CacheItem.State.DOWNLOADED;
    }

    /** Takes the other map's entries, running downloads included; they replace entries of the same URL. */
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            putAll(other);
        }
    }
}
