/*
 * Shows the playlist's tracks in a one-column list and, when one is tapped, a dialog built from
 * its tags. On creation it listens for the playlist manager's broadcasts, starts and binds the
 * audio cache service, and asks for the saved playlist. If none exists, it expands and saves a
 * default playlist from resources. A tap shows the loading dialog (id 3), fetches the track
 * through TrackDataLoader and reads its tags in a TrackInfoTask; a callback then fills the info
 * fields and shows dialog 2, which onCreateDialog builds from those fields.
 */
package com.syderio.aldkerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks, and shows a track's tags when it is tapped.
 */
public class Audioplayer_1584559523_acecdda3d3 extends Activity {

    /**
     * Used both as the file the playlist is loaded from and saved to, and as the default
     * playlist's name.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Given to the cache service as its current file once the binding connects.
     */
    static final String AUDIO_CACHE_FILENAME = "audio_cache";

    private static final String PLAYLIST_EXTRA = "com.syderio.aldkerapp.PlaylistManager.extra.";

    /** The fields of the track info dialog, 2. */
    String infoTitle, infoArtist, infoAlbum, infoComment, infoDetails, infoPath;
    boolean showingTrackInfo;
    /** The URL of the last track that could not be loaded. */
    String errorFilename;

    /**
     * Null until onServiceConnected runs, and null again after a disconnect.
     */
    AudioCacheService audioCache;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only one tag read runs at a time, because stopTrackInfoTask cancels the previous one before
     * a new one starts.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Non-null only while dialog 2 is built, so updateTrackInfo knows whether there is a dialog to
     * refresh.
     */
    private AlertDialog trackInfoDialog;
    /**
     * Changed only by playlistReceiver on the main thread, and the adapter reads it directly, so
     * each change must be followed by a notify call.
     */
    private final List<AudioItem> tracks = new ArrayList<>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> trackAdapter =
            new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater()
                    .inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The item is captured on each bind, so a recycled row opens the track it currently
            // shows.
            holder.itemView.setOnClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
            audioCache.changeCurrentFile(AUDIO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action in the filter (LOADED or EXPANDED) means the manager's current
            // playlist is ready to copy.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandBasePlaylist();
            } else {
                tracks.clear();
                tracks.addAll(Audioplayer_1584559525_de612fd6ab_PlaylistManager.getCurrentPlaylist().tracks);
                trackAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        final DetachingRecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(trackAdapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        final String broadcast = Audioplayer_1584559525_de612fd6ab_PlaylistManager.getActionPrefix() + "broadcast.";
        final IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below, so the reply to that request cannot arrive
        // unheard.
        broadcastManager.registerReceiver(playlistReceiver, filter);

        final Intent audioCacheIntent = new Intent("com.syderio.aldkerapp.AudioCache.action.START", null,
                this, AudioCacheService.class);
        // Starting the service as well as binding it keeps it running after this activity unbinds
        // in onDestroy.
        startService(audioCacheIntent);
        bindService(audioCacheIntent, audioCacheConnection, BIND_AUTO_CREATE);

        startService(Audioplayer_1584559525_de612fd6ab_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the tag read first stops its onPostExecute from touching the dialogs of a
        // destroyed activity.
        stopTrackInfoTask();
        broadcastManager.unregisterReceiver(playlistReceiver);
        unbindService(audioCacheConnection);
        super.onDestroy();
    }

    /** No playlist is saved yet: expand a new one from the app's track list and save it. */
    private void expandBasePlaylist() {
        // An empty playlist is made current before expansion is requested; the receiver later
        // copies tracks from whatever playlist is current.
        Audioplayer_1584559525_de612fd6ab_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
        final Intent intent = new Intent(Audioplayer_1584559525_de612fd6ab_PlaylistManager.getActionPrefix()
                + "action.EXPAND", null, this, Audioplayer_1584559525_de612fd6ab_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.audioplayer_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.audioplayer_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save the expanded playlist under PLAYLIST_FILENAME, the file that
        // onCreate loads from.
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    void showTrackInfo(AudioItem item) {
        // The loading dialog stays up until a callback or runnable removes dialog 3.
        showDialog(3);
        new TrackDataLoader(audioCache, item.path, new TrackDataListener(this, item)).load();
    }

    /** Reads the loaded track's tags in the background; without data, says so. */
    void onTrackDataLoaded(AudioItem item, TrackData data) {
        // runOnUiThread lets this be called from any thread; when data is null, no tag read
        // starts.
        if (data == null) {
            runOnUiThread(new UnableToGetInfoRunnable(this));
            return;
        }
        // Any earlier read still running is cancelled, so its result cannot overwrite this track's
        // fields.
        stopTrackInfoTask();
        trackInfoTask = new TrackInfoTask(this, item);
        trackInfoTask.execute(data.file.getPath());
    }

    void stopTrackInfoTask() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    /** Puts the info fields into the track info dialog, if it is built. */
    void updateTrackInfo() {
        if (trackInfoDialog != null) {
            trackInfoDialog.setTitle(infoTitle);
            trackInfoDialog.setMessage(trackInfoText());
        }
    }

    /** Drops the track info dialog, so the next showDialog(2) builds it anew. */
    void resetTrackInfoDialog() {
        // removeDialog discards the managed instance, so the next showDialog(2) calls
        // onCreateDialog again with the current fields.
        removeDialog(2);
        trackInfoDialog = null;
    }

    private String trackInfoText() {
        return getString(R.string.track_info, infoArtist, infoAlbum, infoComment, infoDetails, infoPath);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 uses infoTitle as its title and passes the other fields to the track_info
        // format string, in this order: artist, album, comment, details, path.
        if (id == 2) {
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(trackInfoText())
                    .create();
            return trackInfoDialog;
        }
        if (id == 3)
            return new AlertDialog.Builder(this).setMessage(R.string.loading_track_info).create();
        return super.onCreateDialog(id);
    }

    /** Reads a file's tags; gives null when they can't be read. */
    static final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {

        private final Audioplayer_1584559523_acecdda3d3 owner;
        private final AudioItem item;

        TrackInfoTask(Audioplayer_1584559523_acecdda3d3 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Missing tags come back as null and are turned into empty strings, so TrackInfo's fields
         * are never null.
         */
        private static String tag(MediaMetadataRetriever retriever, int key) {
            final String value = retriever.extractMetadata(key);
            return value != null ? value : "";
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A path the retriever cannot open throws a RuntimeException, which is caught
                // below and returned as a null result.
                retriever.setDataSource(paths[0]);
                // MediaMetadataRetriever reads no comment tag
                return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), "");
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    // Released in finally, so the retriever is freed on success and on failure
                    // alike.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            // Runs on the main thread only if the task was not cancelled; a null result, meaning
            // the tags could not be read, goes to the reload runnable instead of the info
            // callback.
            if (trackInfo != null)
                new TrackInfoCallback(owner, item).onTrackInfo(trackInfo);
            else
                new ReloadTrackRunnable(owner, item).run();
        }
    }
}
