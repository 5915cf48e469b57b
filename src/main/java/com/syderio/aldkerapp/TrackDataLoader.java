package com.syderio.aldkerapp;

import java.io.File;

/**
 * Gets a track's file through the audio cache: the file already cached, or a download of it.
 */
final class TrackDataLoader implements StatusListener {

    /** Told of the loaded track, or of why none could be loaded. */
    interface ResultListener {
        /** The loaded track, or null when none could be loaded. */
        void onTrackData(TrackData trackData);

        /** A status of a failed load: -1 error, -2 cancelled, -3 offline. */
        void onStatus(String filename, int status);
    }

    private final AudioCacheService audioCache;
    private final String url;
    private final ResultListener listener;

    TrackDataLoader(AudioCacheService audioCache, String url, ResultListener listener) {
        this.audioCache = audioCache;
        this.url = url;
        this.listener = listener;
    }

    void load() {
        audioCache.externalListener = this;
        if (!audioCache.download(url))
            fail(-3);
        else if (audioCache.getItem(url).state == CacheItem.State.READY)
            // download() found the file in the cache and started nothing
            finish();
    }

    @Override
    public void onStatusChanged(String audioSrc, CacheItem.State status) {
        if (!url.equals(audioSrc))
            return;
        if (status == CacheItem.State.DOWNLOADED)
            finish();
        else if (status == CacheItem.State.ERROR)
            fail(-1);
        else if (status == CacheItem.State.CANCELLED)
            fail(-2);
    }

    private void finish() {
        stopListening();
        listener.onTrackData(new TrackData(new File(audioCache.getPath(url))));
    }

    private void fail(int status) {
        stopListening();
        listener.onStatus(url, status);
        listener.onTrackData(null);
    }

    private void stopListening() {
        if (audioCache.externalListener == this)
            audioCache.externalListener = null;
    }
}
