package com.syderio.aldkerapp;

/**
 * Told when the download state of an audio file changes.
 */
public interface StatusListener {

    void onStatusChanged(String audioSrc, CacheItem.State status);
}
