package com.syderio.aldkerapp;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Serializable {

    private static final long serialVersionUID = 1L;

    final String title;
    /** The track's URL. */
    final String path;
    /** The track's MIME type. */
    final String type;
    final String description;

    AudioItem(String title, String path, String type, String description) {
        this.title = title;
        this.path = path;
        this.type = type;
        this.description = description;
    }
}
