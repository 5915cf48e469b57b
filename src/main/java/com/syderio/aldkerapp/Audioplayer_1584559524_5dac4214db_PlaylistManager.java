/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onStartCommand sees every intent first,
 * on the main thread, so a cancel request can set the volatile cancelled flag and cancel the
 * running file read or expander while queued work is still in progress. Each step records a
 * PlaylistStatus both in the instance field and in a private SharedPreferences file, so the static
 * isLoading, isSaving and isExpanding helpers can query progress from other components. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which later expand and save requests
 * operate on.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1584559524_5dac4214db_PlaylistManager extends IntentService
{
    /**
     * Request actions; onHandleIntent dispatches on the first three, and ACTION_CANCEL is acted on
     * only in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.syderio.aldkerapp.Audioplayer_1584559524_5dac4214db.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.syderio.aldkerapp.Audioplayer_1584559524_5dac4214db.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.syderio.aldkerapp.Audioplayer_1584559524_5dac4214db.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.syderio.aldkerapp.Audioplayer_1584559524_5dac4214db.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager; every one of them also carries
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.syderio.aldkerapp.Audioplayer_1584559524_5dac4214db.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.syderio.aldkerapp.Audioplayer_1584559524_5dac4214db.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.syderio.aldkerapp.Audioplayer_1584559524_5dac4214db.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.syderio.aldkerapp.Audioplayer_1584559524_5dac4214db.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.syderio.aldkerapp.Audioplayer_1584559524_5dac4214db.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so getPrefix does not describe them.
     */
    private static final String EXTRA_FILENAME = "com.syderio.aldkerapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.syderio.aldkerapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.syderio.aldkerapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.syderio.aldkerapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.syderio.aldkerapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.syderio.aldkerapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syderio.aldkerapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syderio.aldkerapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syderio.aldkerapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
     * thread read it and mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand; nothing in this class resets it, so it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Starts as UNKNOWN; setStatus keeps it in step with the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives the service instance, which IntentService destroys once its
     * queue empties.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1584559524_5dac4214db_PlaylistManager()
    {
        super("Audioplayer_1584559524_5dac4214db_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness test, because it requires maxAgeMillis
     * > 0; the one-day default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584559524_5dac4214db_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * This returns null when the file is stale, missing, unreadable, cancelled or failed. When it
     * is cancelled, the status stays as the caller left it (LOADING); a failed read gives
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis)
    {
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist loadedPlaylist = null;
        if (this.playlistFile != null)
        {
            PlaylistStatus resultStatus;
            try
            {
                // The time is taken before read(). If the file changes during reading, its age
                // comes out negative and is treated as stale.
                long now = System.currentTimeMillis();
                // A cancel from onStartCommand can mark the file CANCELLED during read(); neither
                // branch below then sets a status and null is returned.
                this.playlistFile.read(this, filename);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed())
                {
                    long playlistAgeMillis = now - this.playlistFile.timestamp;
                    // Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 25 hours
                    // before now, the age is 90,000,000, which exceeds the limit, so the result is
                    // STALE and null.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }
                    loadedPlaylist = this.playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, on the worker thread, before onHandleIntent sends
                    // BROADCAST_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                else if (this.playlistFile.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return loadedPlaylist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for NOT_FOUND to be distinguishable from other read errors.
                resultStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                resultStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(resultStatus);
        }
        return loadedPlaylist;
    }
    /**
     * With the trailing dot stripped, this string is the SharedPreferences file name that
     * saveStatus and readStatus share.
     */
    public static String getPrefix()
    {
        return "com.syderio.aldkerapp.Audioplayer_1584559524_5dac4214db.PlaylistManager.";
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * The field serves broadcasts from this instance, and the persisted copy serves the static
     * queries used by other components.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * A null or empty filename, or a null playlist, never reaches write(). It goes straight to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
	{
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // onDestroy checks for SAVING and leaves the file alone, so a write in progress is not
            // marked cancelled.
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null)
            {
                return;
            }
            try
            {
                this.playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached both on invalid input and on a failed write; broadcastError adds the filename
        // only when it is non-null.
        broadcastError(filename, null);
	}
    private void saveStatus(String tag, PlaylistStatus playlistStatus)
    {
        SharedPreferences preferences = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(tag, playlistStatus.name());
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell apart, for example, CANCELLED_LOADING, ERROR_LOADING
        // and ERROR_SAVING, which all use the same action.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * Builds an expander from the base playlist's settings and the four parallel string-array
     * resources, then reports CANCELLED_EXPANDING, EXPANDED or ERROR_EXPANDING, and optionally
     * saves the result.
     */
    private void expandPlaylist(Playlist basePlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding, String filename)
	{
        String basePlaylistId = basePlaylist.id;
        Playlist expandedPlaylist = null;

		// A cancel that arrived before this request ran stops it before any resources are read.
		if (this.cancelled)
		{
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
		}
		else if (basePlaylist != null)
		{
			Resources resources = this.getResources();
			if (resources != null)
			{
				this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                if (this.expander != null)
                {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
					// The random-track limits and repetition bounds are copied from the base
					// playlist, so expansion follows the base playlist's settings.
					this.expander.maxRandomTracks = basePlaylist.maxRandomTracks;
					this.expander.maxRandomPercent = basePlaylist.maxRandomPercent;
					this.expander.minRepetitions = basePlaylist.minRepetitions;
                    this.expander.maxRepetitions = basePlaylist.maxRepetitions;
					expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).expand();
                }
			}
		}

		// Cancellation is tested before the result, so a cancelled expander is reported as
		// CANCELLED_EXPANDING even if expand() returned a playlist.
		if (this.expander != null && this.expander.isCancelled())
		{
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
		}
		else if (expandedPlaylist != null)
		{
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist, which currentPlaylist below becomes too.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(intent);
            }

            // The save runs on the same worker thread, so the status goes from EXPANDED to SAVING,
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
                savePlaylist(expandedPlaylist, filename);
            }
		}
		else
		{
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylistId);
        }
	}

    /**
     * The static queries read the persisted status, so callers need only a Context, not a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    /**
     * EXPANDING also counts as loading, so callers see one busy state for both stages.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING is counted here as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null)
        {
            // When the key was never written, UNKNOWN is returned without a lookup.
            if (preferences.contains("STATUS"))
            {
                String status = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // onCreate runs before any intent reaches onHandleIntent, so every broadcast path can rely
        // on this field.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During SAVING the file is not marked cancelled, so a write can finish even while the
        // service is destroyed.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning()))
            {
                this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }

        // The expander is cancelled regardless of status.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles requests for loading, expanding and saving the playlist, and then
     * broadcasts the result or the failure.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before the filename is checked, so an empty or null name
                // goes from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000 * 60 * 60 * 24 is 86,400,000 ms (one day); createLoadIntent
                // always supplies 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                if (filename != null && !"".equals(filename))
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // loadPlaylist also returns null on cancel, so cancellation is checked first
                    // to keep a cancelled load from being reported as NOT_LOADED.
                    if (cancelled ||
                            (this.playlistFile != null && this.playlistFile.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load; a stale,
                            // missing or failed load keeps the previous playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // The status extra tells receivers why loading failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from whatever the last successful load or expansion
                // stored, so an expand request sent before any load ends in ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    boolean saveAfterExpanding = false;
                    // Missing resource extras default to 0 and are passed on unchanged to
                    // getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra yields null, which passes this test; if saving was
                    // requested, savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId, saveAfterExpanding, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself on valid input, and on invalid input it
                // moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Only cancel is handled here, on the main thread, so it takes effect while the worker
            // thread may still be busy with an earlier intent.
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (this.playlistFile != null)
                {
                    // Marking the file CANCELLED is what loadPlaylist later sees through
                    // isCancelled(), which leads onHandleIntent to report CANCELLED_LOADING.
                    this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                // stopSelf asks the service to stop; onDestroy then applies the same cancellation
                // checks to any pending or running file or expander.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, so it is queued and reaches the empty
        // ACTION_CANCEL branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
