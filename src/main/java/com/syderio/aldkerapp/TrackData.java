package com.syderio.aldkerapp;

import java.io.File;

/**
 * A track whose audio file is on the device.
 */
final class TrackData {

    final File file;

    TrackData(File file) {
        this.file = file;
    }
}
