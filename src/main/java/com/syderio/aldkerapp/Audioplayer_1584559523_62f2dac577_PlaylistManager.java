/*
 * Runs playlist loading, expansion and saving as queued requests on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action to loadPlaylist, expandPlaylist or savePlaylist. Each step records its progress
 * through setStatus, which writes the status both into an instance field and into private shared
 * preferences, so the static isLoading, isExpanding and isSaving queries can read it from any
 * component without an instance. The loaded or expanded playlist is kept in a static field, which
 * the expand and save actions read as their input. Cancel requests are caught in onStartCommand on
 * the main thread, which sets volatile flags that the worker checks after its long steps.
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

public class Audioplayer_1584559523_62f2dac577_PlaylistManager extends IntentService
{
    public static String getPrefix()
    {
        return "com.syderio.aldkerapp.Audioplayer_1584559523_62f2dac577.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.syderio.aldkerapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.syderio.aldkerapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.syderio.aldkerapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.syderio.aldkerapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syderio.aldkerapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syderio.aldkerapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.syderio.aldkerapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syderio.aldkerapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.syderio.aldkerapp.PlaylistManager.extra.STATUS";

    private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Shared by all callers. sendLoadedBroadcast and sendExpandedBroadcast set it before
     * broadcasting, so a receiver that calls getCurrentPlaylist already sees the new playlist.
     */
    private static Playlist currentPlaylist = null;

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise the stored name is turned back
     * into the enum constant, so it must be a name written by saveStatus under the same
     * preferences file name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.syderio.aldkerapp.Audioplayer_1584559523_62f2dac577.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            if(prefs.contains(KEY_STATUS))
            {
                String statusStr = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1584559523_62f2dac577_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Also reused for the write task in savePlaylist, so a cancel request marks a running save as
     * cancelled too, while onDestroy leaves it alone when the status is SAVING.
     */
    private volatile Playlist.PlaylistFile loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1584559523_62f2dac577_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        long maxAgeMillisecs = 0;        // no age limit
        // Stored explicitly because onHandleIntent falls back to one day (86,400,000 ms) when this
        // extra is missing; 0 turns the age check in loadPlaylist off.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }

    public Audioplayer_1584559523_62f2dac577_PlaylistManager()
    {
        super("Audioplayer_1584559523_62f2dac577_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every send method uses this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled, so its file write can finish. A load is only
        // flagged through its state field, while an expansion is stopped through its own cancel
        // method.
        if(status != PlaylistStatus.SAVING)
        {
            if(loadTask != null && (loadTask.isRunning() || loadTask.isPending()))
            {
                loadTask.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if(expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // LOADING is stored first, so isLoading reports true for the whole request,
                // including the validation below.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60 * 60 * 1000);
                // A missing or empty name fails at once, and the error broadcast carries
                // ERROR_LOADING because the status is set before sending.
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel may arrive while loadPlaylist runs. Any of the three flags turns
                    // the result into CANCELLED_LOADING, even when a playlist was read, and no
                    // loaded broadcast is sent.
                    if(cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            sendLoadedBroadcast(filename, playlist);
                        }
                        else
                        {
                            // A null playlist here means the file was stale, missing or
                            // unreadable, and the broadcast carries STALE, NOT_FOUND or
                            // ERROR_LOADING as set by loadPlaylist.
                            sendNotLoadedBroadcast(filename);
                        }
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist kept from an earlier load or expansion; with
                // none kept, the request ends in ERROR_EXPANDING.
                Playlist origPlaylist = getCurrentPlaylist();
                if(origPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
                else
                {
                    // The id is taken before expanding, so error broadcasts name the original
                    // playlist.
                    String playlistId = origPlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename leaves it on, and
                    // savePlaylist then answers with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = expandPlaylist(origPlaylist, filesResId, titlesResId, descsResId, trackTypesResId);
                    // Only the expander's own cancel is checked here. A cancel that came before
                    // expansion started makes expandPlaylist return null after it has already
                    // broadcast the error, which the !cancelled test below keeps from being sent
                    // twice.
                    if(expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else
                    {
                        // didn't get cancelled
                        if(expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service is told first. sendExpandedBroadcast then replaces
                            // the current playlist, and savePlaylist writes the expanded list, not
                            // the original.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if(expandedPlaylist != null)
                            {
                                sendExpandedBroadcast(expandedPlaylist);
                            }
                            if(saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                        }
                        else if(!cancelled)
                        {
                            // a cancel before the expansion was already reported by expandPlaylist
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // get the filename
                // get the playlist (null is allowed)
                setStatus(PlaylistStatus.SAVING);
                // The save action writes whatever playlist is current. A null playlist or a
                // missing filename ends in ERROR_SAVING inside savePlaylist.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file was read, was not cancelled or failed, and is fresh
     * enough. Every other path returns null, and the stored status tells why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        loadTask = new Playlist.PlaylistFile();
        if(loadTask != null)
        {
            try
            {
                // The time is taken before reading, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loadTask.read(this, filename);
                if(loadTask.isCancelled() || loadTask.isFailed())
                {
                    // nothing to read; leave now
                    if(loadTask.isFailed())
                        errorStatus = PlaylistStatus.ERROR_LOADING;
                }
                else
                {
                    long mtime = loadTask.timestamp;
                    long age = now-mtime;
                    // Example: with a limit of 86,400,000 ms and a file written 25 hours ago, the
                    // age is 90,000,000 ms, which is over the limit, so the status becomes STALE
                    // and null is returned. A timestamp in the future gives a negative age and is
                    // also STALE; a limit of 0 skips the check.
                    if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The status becomes FRESH only after toPlaylist() succeeds. An IOException
                        // thrown here leaves the playlist null and sets ERROR_LOADING instead.
                        playlist = loadTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            finally
            {
                // Status is overwritten only when an exception was caught or the read failed.
                // Successful paths have already set FRESH or STALE.
                if(errorStatus != null)
                {
                    setStatus(errorStatus);
                }
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist from the four string-array resources, keeping the original's id, name
     * and random and repetition limits. It returns null when cancelled beforehand or when there is
     * no original playlist.
     */
    private Playlist expandPlaylist(Playlist origPlaylist, int filesResId, int titlesResId, int descsResId, int resTypesResId)
    {
        Playlist expandedPlaylist = null;

        // A cancel that came before expansion started is reported here, with the status and
        // broadcast already sent when this returns null.
        if(cancelled)
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            String playlistId = null;
            if(origPlaylist != null)
                playlistId = origPlaylist.id;
            sendErrorBroadcast(null, playlistId);
        }
        else if(origPlaylist != null)
        {
            Resources res = getResources();
            if (res != null)
            {
                expandTask = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                if (expandTask != null)
                {
                    // Each of the four ids must name a string-array resource.
                    String[] trackFiles = res.getStringArray(filesResId);
                    String[] trackTitles = res.getStringArray(titlesResId);
                    String[] trackDescriptions = res.getStringArray(descsResId);
                    String[] trackTypes = res.getStringArray(resTypesResId);
                    // The original playlist's limits are copied, so the expansion follows the same
                    // random-track and repetition rules.
                    expandTask.maxRandomTracks = origPlaylist.maxRandomTracks;
                    expandTask.maxRandomPercent = origPlaylist.maxRandomPercent;
                    expandTask.minRepetitions = origPlaylist.minRepetitions;
                    expandTask.maxRepetitions = origPlaylist.maxRepetitions;
                    // expandTask holds the expander while expand runs, so a cancel from
                    // onStartCommand or onDestroy can reach it.
                    expandedPlaylist = expandTask.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).expand();
                }
            }
        }
        return expandedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Invalid input is reported at once, without touching any file.
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The write task is stored in loadTask, so the cancel paths and onDestroy see it.
        loadTask = new Playlist.PlaylistFile(playlist);
        if(loadTask == null)
        {
            return;
        }
        try
        {
            loadTask.write(this, filename);
            // On success the method returns early, so the error lines below run only after an
            // IOException.
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
            return;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Status changes must go through here, so that the instance field used in broadcasts and the
     * stored value read by the static queries stay equal.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.syderio.aldkerapp.Audioplayer_1584559523_62f2dac577.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null)
            {
                ed.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast runs.
                ed.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel requests are handled here, before they reach the worker queue
        if(intent != null)
        {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while a request is still running on the worker thread.
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(loadTask != null)
                {
                    loadTask.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if(expandTask != null)
                {
                    expandTask.cancel();
                }
                // The running request sees the flags and reports the cancel itself, and stopSelf
                // asks the service to stop afterwards.
                stopSelf();
            }
        }
        // The superclass still queues the intent, including a cancel one, which onHandleIntent
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendLoadedBroadcast(String filename, Playlist playlist)
    {
        if(playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(Audioplayer_1584559523_62f2dac577_PlaylistManager.ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before the broadcast, so receivers can read it right
            // away.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendNotLoadedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1584559523_62f2dac577_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus stored last, so callers must set it before
        // sending.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedBroadcast(Playlist playlist)
    {
        if(playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(Audioplayer_1584559523_62f2dac577_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendSavedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1584559523_62f2dac577_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1584559523_62f2dac577_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra follows the same rule: it reports the last value passed to setStatus.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
