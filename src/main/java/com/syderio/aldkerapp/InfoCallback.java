package com.syderio.aldkerapp;

/**
 * Receives a track's tags, on the UI thread.
 */
interface InfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
