package com.syderio.aldkerapp;

/**
 * What a client of the audio cache asks of it.
 */
public interface AudioCacheManager {

    void mergeAndDelete(String fileName);

    String getDirectory();

    boolean contains(String fromURI);

    boolean isDownloaded(String fromURI);

    String getPath(String fromURI);

    CacheItem getItem(String fromURI);

    void cancelDownload(String fromURI);
}
