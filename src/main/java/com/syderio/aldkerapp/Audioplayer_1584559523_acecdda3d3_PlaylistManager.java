/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. Progress goes both into the in-memory status
 * field and into a private SharedPreferences file, so the static isLoading, isSaving and
 * isExpanding checks work from any context. A loaded or expanded playlist becomes the static
 * currentPlaylist. SAVE writes that playlist and EXPAND builds from it, so both need a prior load
 * or setCurrentPlaylist. A cancel intent is caught in onStartCommand on the main thread and marks
 * the live file handler and expander cancelled, which the worker's later checks turn into a
 * CANCELLED_* status.
 */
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

public class Audioplayer_1584559523_acecdda3d3_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.syderio.aldkerapp.Audioplayer_1584559523_acecdda3d3.PlaylistManager.";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Package-visible, which lets other classes in the package match this service's broadcasts by
     * prefix.
     */
    static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    // Broadcast sent when an error occurs.
    static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX =
            "com.syderio.aldkerapp.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Carries a PlaylistStatus name on error and not-loaded broadcasts.
     */
    static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Key in PREF_FILE under which the status name is stored.
     */
    private static final String STATUS_KEY = "STATUS";

    private static final String PREF_FILE =
            "com.syderio.aldkerapp.Audioplayer_1584559523_acecdda3d3.PlaylistManager";

    /**
     * Static, so it outlives any one service instance. Written by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the main thread (onStartCommand, onDestroy) marks it cancelled while the
     * worker thread reads or writes through it. Replaced on each load and save.
     */
    private volatile Playlist.PlaylistFile fileHandler;

    /**
     * Shared with the main thread for the same reason as fileHandler. Set only by EXPAND.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent on the main thread and checked by LOAD and EXPAND on the worker
     * thread.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last status, read by the broadcast extras and by onDestroy. setStatus
     * keeps it and the preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1584559523_acecdda3d3_PlaylistManager() {
        super("Audioplayer_1584559523_acecdda3d3_PlaylistManager");
    }

    /**
     * Reads the persisted status, so it reflects the last value written even when no instance of
     * the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(STATUS_KEY)) {
                String status = pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                savedStatus = PlaylistStatus.valueOf(status);
            }
        }
        return savedStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as both loading and saving: during an expand, isLoading and isSaving both
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so broadcasts depend on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load handler is marked
        // CANCELLED by setting its state directly.
        if (status != PlaylistStatus.SAVING
                && fileHandler != null
                && (fileHandler.isPending() || fileHandler.isRunning())) {
            fileHandler.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread at once, while
        // onHandleIntent would only see it after the queued work ahead of it.
        boolean cancel = intent != null && ACTION_CANCEL.equals(intent.getAction());
        if (cancel) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service outright, and onDestroy then repeats
            // the cancellation.
            stopSelf();
        }
        // The cancel intent is still queued through super, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Status is set first, so isLoading is true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename gives ERROR_LOADING with an error broadcast.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins even when a playlist came back. A cancelled expander left from
                // an earlier EXPAND in this instance also counts.
                if (cancelled
                        || (fileHandler != null && fileHandler.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        // Status stays FRESH as set in loadPlaylist, and this call also makes the
                        // playlist current.
                        broadcastPlaylistLoaded(playlist, filename);
                        return;
                    }
                    // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken once, so the whole expand works on one playlist even if setCurrentPlaylist
            // replaces it meanwhile.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            Playlist expandedPlaylist = null;
            // A missing id extra gives 0, which getStringArray cannot resolve; it throws
            // Resources.NotFoundException, which is not caught here.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: filename null with the flag true gives saveAfterwards true. savePlaylist
            // then rejects the null and reports ERROR_SAVING.
            boolean saveAfterwards = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Only a cancel that arrived before this point is caught here. A cancel during
            // expansion is seen through expander.isCancelled below.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The random-track and repetition limits are copied from the source
                        // playlist so that the expansion follows its settings.
                        expander.maxRandomTracks = playlist.maxRandomTracks;
                        expander.maxRandomPercent = playlist.maxRandomPercent;
                        expander.minRepetitions = playlist.minRepetitions;
                        expander.maxRepetitions = playlist.maxRepetitions;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).expand();
                    }
                }
            }
            // A cancelled expander is reported even if expand returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist before broadcastPlaylistExpanded
                // makes it the currentPlaylist too.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                // The save runs after the expanded broadcast. savePlaylist moves the status from
                // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                if (saveAfterwards) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
            // savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Already handled in onStartCommand.
        }
    }

    /**
     * The status extra is whatever status holds, so every caller calls setStatus first. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void putStatus(String prefName, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Returns a playlist only when the status becomes FRESH. Otherwise it returns null with STALE,
     * NOT_FOUND or ERROR_LOADING, or with LOADING unchanged when the read was cancelled without
     * failing. The time is taken before the read, so the read's duration doesn't count toward age.
     * Example: maxAge 86400000 and a timestamp two days old give age 172800000, which exceeds
     * maxAge, so the status is STALE. A maxAge of 0 skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before reading, so a cancel intent or onDestroy can reach it
        // mid-read.
        fileHandler = new Playlist.PlaylistFile();
        if (fileHandler != null) {
            try {
                long currentTime = System.currentTimeMillis();
                fileHandler.read(this, filename);
                if (!fileHandler.isCancelled() && !fileHandler.isFailed()) {
                    long age = currentTime - fileHandler.timestamp;
                    // With a positive maxAge, files that are too old or dated in the future are stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileHandler.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before broadcastPlaylistLoaded makes
                        // it current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileHandler.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. Success returns early, and an IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field like a load handler, but onDestroy leaves it alone while the
            // status is SAVING.
            fileHandler = new Playlist.PlaylistFile(playlist);
            if (fileHandler == null) {
                return;
            }
            try {
                fileHandler.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Builds an explicit intent for this service. A maxAge of 0 turns off the staleness check, so
     * any readable file loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1584559523_acecdda3d3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see the
     * expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sets currentPlaylist before sending, so receivers see the new playlist through
     * getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gives code outside this class the prefix behind the action and broadcast names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
