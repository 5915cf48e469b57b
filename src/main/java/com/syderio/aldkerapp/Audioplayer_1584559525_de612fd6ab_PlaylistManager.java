package com.syderio.aldkerapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages an audio playlist in another thread.
 */
public class Audioplayer_1584559525_de612fd6ab_PlaylistManager extends IntentService {
    /** Indicates the status of the Playlist. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Sends the status broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /** Indicates if the Service has been cancelled. */
    private volatile boolean cancelled;

    /** Handles loading and saving Playlists. */
    private volatile Playlist.PlaylistFile playlistFile;

    /** Handles expanding Playlists. */
    private volatile Playlist.PlaylistExpander expander;

    /** Holds the current Playlist. */
    private static Playlist currentPlaylist;

    /**
     * Create a new Intent to load a Playlist from a serialised file.
     * @param context Context to create Intent in.
     * @param playlistFileName Name of the file to load the Playlist from.
     * @return Intent to load a Playlist from a serialised file.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(
            Audioplayer_1584559525_de612fd6ab_PlaylistManager.ACTION_LOAD,
            null,
            context,
            Audioplayer_1584559525_de612fd6ab_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME, playlistFileName);
        // 0 turns the age check in loadPlaylist off. Without this extra, onHandleIntent falls back
        // to 86400000 ms (24 h), so loads from this intent accept a file of any age.
        intent.putExtra(PLAYLIST_MAX_AGE_MS, 0L);
        return intent;
    }

    /**
     * Load a Playlist from a serialised file.  The maximum age of the file
     * can be set, objects older than this will not be loaded.  If maxAge is 0 or less
     * it will be ignored.
     * @param playlistFileName The name of the file to load the Playlist from.
     * @param maxAge Maximum age of the file to be loaded in milliseconds.  0 or less
     *               will load files of any age.
     * @return Playlist loaded from the file, or null if there was a problem.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        Playlist playlist = null;

        // Create the file manager.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) return playlist;
        try {
            // Taken before the read so the time spent reading does not add to the file's age.
            long startTime = System.currentTimeMillis();

            // Load the file.
            playlistFile.read(this, playlistFileName);

            // Return now if the file can't be loaded.
            if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistFile.isCancelled() || playlistFile.isFailed()) return playlist;

            // Check the age of the file.
            long age = startTime - playlistFile.timestamp;
            // A negative age means the file's timestamp is later than startTime, and it counts as
            // stale like an old file. Example: maxAge 86400000 and a file written 90000000 ms
            // before startTime give age 90000000 > maxAge, so STALE.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Copy the Playlist if it's not stale.
            playlist = playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Send the playlist to the audio player.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // Must stay ahead of the IOException catch. FileNotFoundException is a subclass of
            // IOException, so a later catch here would never run.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /** The action prefix, used in the broadcast Intents. */
    private static final String ACTION_PREFIX =
        "com.syderio.aldkerapp.Audioplayer_1584559525_de612fd6ab.PlaylistManager";

    /**
     * Gets the action prefix, for use in BroadcastReceivers, etc.
     * @return The ACTION_PREFIX for the PlaylistManager Service, followed by a dot.
     */
    public static String getActionPrefix() {
        // The trailing dot lets receivers match actions by prefix without also matching a longer,
        // unrelated name.
        return ACTION_PREFIX + ".";
    }

    /**
     * Set the current Playlist object.
     * @param playlist Current Playlist object.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** The playlist loaded event broadcast. */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";

    /**
     * Load the playlist with the given filename.
     */
    private static final String ACTION_LOAD =  ACTION_PREFIX + ".action.LOAD";
    /** The playlist not loaded event broadcast. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Expand the current playlist with the tracks given by string array resources.
     */
    private static final String ACTION_EXPAND =  ACTION_PREFIX + ".action.EXPAND";

    /** The playlist expanded event broadcast. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Save the Playlist loaded in memory to the given filename.
     */
    private static final String ACTION_SAVE =  ACTION_PREFIX + ".action.SAVE";

    /** The playlist saved event broadcast. */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

    /** Cancel loading the Playlist. */
    private static final String ACTION_CANCEL =  ACTION_PREFIX + ".action.CANCEL";

    /** The key of the status in {@link SharedPreferences}. */
    private static final String STATUS_NAME = "STATUS";
    /** Set the status and write its name to {@link SharedPreferences}. */
    private void setStatus(PlaylistStatus status) {
        // Kept in the volatile field for this instance's broadcasts and onDestroy. It is also
        // persisted so the static is...() checks can read it without a service instance.
        this.status = status;
        persistStatus(STATUS_NAME, status);
    }

    private void sendErrorBroadcast(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set just before the call, so callers set the error status
        // first.
        intent.putExtra(PLAYLIST_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(PLAYLIST_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendLoadedBroadcast(Playlist playlist, String playlistFilename) {
        if (playlist == null) return;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast so receivers calling getCurrentPlaylist get this playlist. A
        // null playlist sends nothing.
        Audioplayer_1584559525_de612fd6ab_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(PLAYLIST_FILENAME, playlistFilename);
        intent.putExtra(PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNotLoadedBroadcast(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_STATUS, status.name());
        intent.putExtra(PLAYLIST_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the current one, and a later ACTION_SAVE saves it.
        Audioplayer_1584559525_de612fd6ab_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the given Playlist to the given filename.
     * @param playlist Playlist to save.
     * @param playlistFilename Filename to save the Playlist in.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null or empty filename, or no playlist, is reported as ERROR_SAVING and nothing is
        // written.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(playlistFilename, null);
        } else {
            // Set before writing so onDestroy leaves a save in progress alone.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) return;
            try {
                playlistFile.write(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(playlistFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(playlistFilename, null);
            }
        }
    }

    private void persistStatus(String key, PlaylistStatus status) {
        // The preferences file is named by ACTION_PREFIX, and readStatus must open the same name.
        // commit() writes synchronously, so a readStatus after setStatus returns sees the new
        // value.
        SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Read the current status from
     * {@link SharedPreferences SharedPreferences},
     * and return true if it's EXPANDING.
     * @param context Application context.
     * @return True if the current status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return the current Playlist.
     * @return The current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Read the current status from
     * {@link SharedPreferences SharedPreferences},
     * and return true if it's LOADING or EXPANDING.
     * @param context Application context.
     * @return True if the current status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Read the current status from
     * {@link SharedPreferences SharedPreferences},
     * and return true if it's SAVING or EXPANDING.
     * @param context Application context.
     * @return True if the current status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * Read the current status from
     * {@link SharedPreferences SharedPreferences}.
     * @param context Application context.
     * @return The current status, read from SharedPreferences, or UNKNOWN.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS_NAME)) {
            // valueOf throws IllegalArgumentException for a stored name that is not a
            // PlaylistStatus constant. Renaming or removing a constant breaks reading values that
            // were already stored.
            result = PlaylistStatus.valueOf(
                preferences.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public Audioplayer_1584559525_de612fd6ab_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent.
        super(Audioplayer_1584559525_de612fd6ab_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the broadcast manager, used to send the status broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any running load or expansion, but let a save finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
            (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state =
                Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread, while onHandleIntent runs intents one at a
            // time on the worker thread. A queued CANCEL would wait behind the running load or
            // expand, so it is acted on here at once. That is why the shared fields are volatile.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state =
                        Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) expander.cancel();
                // Stops the service, so onDestroy also runs its cancellation checks.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            // Get the playlist filename.
            String playlistFilename = intent.getStringExtra(PLAYLIST_FILENAME);

            // Get the timeout in milliseconds, any file older than this won't be loaded.
            long maxLoadPlaylistAgeMs = intent.getLongExtra(
                PLAYLIST_MAX_AGE_MS,
                86400000L);

            // Load the playlist.
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(playlistFilename, null);
            } else {
                Playlist playlist = loadPlaylist(playlistFilename, maxLoadPlaylistAgeMs);
                // Runs after loadPlaylist, so a cancel that arrived during the read replaces the
                // FRESH status with CANCELLED_LOADING and no loaded broadcast is sent.
                if (cancelled ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(playlistFilename, null);
                    return;
                }
                if (playlist != null) {
                    // Send a broadcast when the file is loaded.
                    sendLoadedBroadcast(playlist, playlistFilename);
                } else {
                    sendNotLoadedBroadcast(playlistFilename);
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Get the current playlist.
            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            // Captured before expanding so the error broadcasts below still carry the id of the
            // playlist that was being expanded.
            String playlistId = currentPlaylist.id;

            Playlist expandedPlaylist = null;

            // Get the track lists.
            int fileResId = intent.getIntExtra(PLAYLIST_FILES_RESID, 0);
            int titleResId = intent.getIntExtra(PLAYLIST_TITLES_RESID, 0);
            int descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RESID, 0);
            int typesResId = intent.getIntExtra(PLAYLIST_TYPES_RESID, 0);
            String playlistFilename =
                intent.getStringExtra(PLAYLIST_FILENAME);
            // A missing filename gives null, and "".equals(null) is false, so the flag can still
            // be true. savePlaylist then rejects the null name with ERROR_SAVING.
            boolean saveAfterExpanding =
                (!"".equals(playlistFilename)) &&
                (intent.getBooleanExtra(
                    Audioplayer_1584559525_de612fd6ab_PlaylistManager.SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(
                    null,
                    currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                // Expand the playlist.
                Resources stringResources = getResources();
                if (stringResources != null) {
                    // Also stored in the field so ACTION_CANCEL and onDestroy, on other threads,
                    // can cancel the running expansion.
                    Playlist.PlaylistExpander expander = this.expander = new Playlist.PlaylistExpander(
                         currentPlaylist.id,
                         currentPlaylist.name);
                    if (expander != null) {
                        String[] fileNames = stringResources.getStringArray(fileResId);
                        String[] titles = stringResources.getStringArray(titleResId);
                        String[] descriptions =
                            stringResources.getStringArray(descriptionsResId);
                        String[] types = stringResources.getStringArray(typesResId);
                        // The expansion uses the random-track and repetition limits of the
                        // playlist being expanded.
                        expander.maxRandomTracks = currentPlaylist.maxRandomTracks;
                        expander.maxRandomPercent = currentPlaylist.maxRandomPercent;
                        expander.minRepetitions = currentPlaylist.minRepetitions;
                        expander.maxRepetitions = currentPlaylist.maxRepetitions;
                        expandedPlaylist = expander
                            .addTracks(fileNames, titles, descriptions, types)
                            .expand();
                    }
                }
            }

            // Checked before the result, so a cancel during expand() reports CANCELLED_EXPANDING
            // even when a playlist was produced.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(
                    null,
                    playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Pass the playlist to AudioService.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Send a broadcast when the file is expanded.
                sendExpandedBroadcast(expandedPlaylist);

                if (saveAfterExpanding) {
                    // Runs after the expanded broadcast, so the status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, playlistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(
                    null,
                    playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Get the current playlist.
            Playlist currentPlaylist = Audioplayer_1584559525_de612fd6ab_PlaylistManager.currentPlaylist;

            // Get the filename to save in.
            String playlistFilename =
                intent.getStringExtra(PLAYLIST_FILENAME);

            // Saves the static currentPlaylist, which is set by load or expand broadcasts or
            // setCurrentPlaylist. If none is set, the save fails with ERROR_SAVING.
            savePlaylist(currentPlaylist, playlistFilename);


        } else if (ACTION_CANCEL.equals(action)) {
            // Do nothing.
        }
    }

    /** If true, also save the Playlist after expanding it. */
    private static final String SAVE_AFTER_EXPANDING =
            "com.syderio.aldkerapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Extra that contains the files string array resource id. */
    private static final String PLAYLIST_FILES_RESID =
          "com.syderio.aldkerapp.PlaylistManager.extra.FILES_RES_ID";
    /** Extra that contains the titles string array resource id. */
    private static final String PLAYLIST_TITLES_RESID =
        "com.syderio.aldkerapp.PlaylistManager.extra.TITLES_RES_ID";
    /** Extra that contains the descriptions string array resource id. */
    private static final String PLAYLIST_DESCRIPTIONS_RESID =
        "com.syderio.aldkerapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Extra that contains the track types string array resource id. */
    private static final String PLAYLIST_TYPES_RESID =
        "com.syderio.aldkerapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** An extra that gives the maximum age in milliseconds of a Playlist file to load. */
    private static final String PLAYLIST_MAX_AGE_MS =
        "com.syderio.aldkerapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An extra that gives the filename of the file that the Playlist was loaded from, or to save the playlist in.
     */
    private static final String PLAYLIST_FILENAME =
          "com.syderio.aldkerapp.PlaylistManager.extra.FILENAME";

    /** An extra that gives the name of the current status. */
    private static final String PLAYLIST_STATUS =
          "com.syderio.aldkerapp.PlaylistManager.extra.STATUS";

    /** An extra that gives the Playlist ID. */
    private static final String PLAYLIST_ID =
          "com.syderio.aldkerapp.PlaylistManager.extra.PLAYLIST_ID";
}
