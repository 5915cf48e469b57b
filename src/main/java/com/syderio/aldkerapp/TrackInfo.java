/*
 * Carries four tag strings that never change after construction, passed in the order title,
 * artist, album, comment.
 */
package com.syderio.aldkerapp;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String comment;

    TrackInfo(String title, String artist, String album, String comment) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.comment = comment;
    }
}
