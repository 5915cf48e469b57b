package com.syderio.aldkerapp;

import java.io.Serializable;

/**
 * The cache's entry for one audio URL.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** The downloaded file, once a download recorded it; null until then. */
    String path;
    String tempPath;
    int progress;
    State state = State.READY;
    /** True while the file is downloaded. */
    boolean finished;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
