/*
 * Holds a playlist's tracks and random-play limits, and two tasks that work on a Playlist.
 * PlaylistFile moves one whole Playlist object to or from a private app file through Java
 * serialisation. PlaylistExpander copies preset fields and parallel arrays into a fresh Playlist.
 * Both tasks keep their state in Task, moving from PENDING to RUNNING and then to FINISHED or
 * FAILED through advance, and advance never replaces a CANCELLED state.
 */
package com.syderio.aldkerapp;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named list of tracks, with the limits that random play keeps to.
 */
public class Playlist implements Serializable {

    /**
     * Fixed so that files written before a compatible change of the class still read; a changed
     * value makes read fail with InvalidClassException, an IOException, so the task ends FAILED
     * and the exception is rethrown.
     */
    private static final long serialVersionUID = 1L;

    final String id;
    final String name;
    /**
     * Set directly by whoever builds the playlist; nothing here checks their ranges, or that
     * minRepetitions is at most maxRepetitions.
     */
    int maxRandomTracks;
    int maxRandomPercent;
    int minRepetitions;
    int maxRepetitions;
    /**
     * Serialised with the playlist, so every AudioItem in it must be serialisable, or writeObject
     * throws NotSerializableException and write ends FAILED.
     */
    final ArrayList<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** A step that another thread may cancel while it runs. */
    abstract static class Task {
        /**
         * Volatile so that a CANCELLED written by one thread is seen by the thread running the
         * task at its next advance.
         */
        volatile PlaylistFile.PlaylistFileState state = PlaylistFile.PlaylistFileState.PENDING;

        boolean isPending() {
            return state == PlaylistFile.PlaylistFileState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistFile.PlaylistFileState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistFile.PlaylistFileState.CANCELLED;
        }

        boolean isFailed() {
            return state == PlaylistFile.PlaylistFileState.FAILED;
        }

        /** Moves on to the given state unless the task was cancelled meanwhile. */
        final boolean advance(PlaylistFile.PlaylistFileState next) {
            // Checked before each move, so a task cancelled before or during its run stays
            // CANCELLED, and the false result tells the caller to stop.
            if (isCancelled())
                return false;
            state = next;
            return true;
        }
    }

    /** Reads a playlist from, or writes it to, a private file of the app. */
    static class PlaylistFile extends Task {

        enum PlaylistFileState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /** When the file read was last changed. */
        long timestamp;

        /**
         * Null for a task made with the no-argument constructor until a read succeeds; a failed
         * read leaves it as it was.
         */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        void read(Context context, String fileName) throws IOException {
            if (!advance(PlaylistFileState.RUNNING))
                return;
            final File file = context.getFileStreamPath(fileName);
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
                // Taken only after the file opened, so a missing file leaves the old timestamp in
                // place.
                timestamp = file.lastModified();
                playlist = (Playlist) in.readObject();
                advance(PlaylistFileState.FINISHED);
            } catch (ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
                advance(PlaylistFileState.FAILED);
            } catch (IOException e) {
                advance(PlaylistFileState.FAILED);
                throw e;
            }
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        void write(Context context, String fileName) throws IOException {
            if (!advance(PlaylistFileState.RUNNING))
                return;
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
                out.writeObject(playlist);
                advance(PlaylistFileState.FINISHED);
            } catch (IOException e) {
                advance(PlaylistFileState.FAILED);
                throw e;
            }
        }
    }

    /** Builds a new playlist of the given tracks, with the id, name and limits of the one expanded. */
    static class PlaylistExpander extends Task {

        private final String id;
        private final String name;
        int maxRandomTracks;
        int maxRandomPercent;
        int minRepetitions;
        int maxRepetitions;
        private final ArrayList<AudioItem> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Indexes all four arrays by files.length, so each of the other arrays needs at least
            // that many entries, or an ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length; ++i)
                tracks.add(new AudioItem(titles[i], files[i], types[i], descriptions[i]));
            return this;
        }

        /** Returns the new playlist, or null once cancelled. */
        Playlist expand() {
            if (!advance(PlaylistFile.PlaylistFileState.RUNNING))
                return null;
            final Playlist playlist = new Playlist(id, name);
            playlist.maxRandomTracks = maxRandomTracks;
            playlist.maxRandomPercent = maxRandomPercent;
            playlist.minRepetitions = minRepetitions;
            playlist.maxRepetitions = maxRepetitions;
            playlist.tracks.addAll(tracks);
            // A cancel that arrives while the copy runs makes this return null even though the
            // playlist was built.
            return advance(PlaylistFile.PlaylistFileState.FINISHED) ? playlist : null;
        }

        void cancel() {
            state = PlaylistFile.PlaylistFileState.CANCELLED;
        }
    }
}
