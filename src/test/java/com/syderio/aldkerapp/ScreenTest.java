/*
 * Starts the activity Audioplayer_1584559523_acecdda3d3 through Robolectric and checks its track
 * list, the track-info dialog and the error path. start, which Launch reuses, sets the activity up
 * and waits until its RecyclerView has rows. tapServedTrack writes a one-track playlist under the
 * activity's PLAYLIST_FILENAME before start, then taps the row, and awaitTrackInfo polls the
 * activity's showingTrackInfo flag. Every test assigns screen, which tearDown destroys before
 * closing the host.
 */
package com.syderio.aldkerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Broadcast prefix of the de612fd6ab manager, whose expand and load broadcasts the first test
     * counts.
     */
    private static final String PLAYLIST = "com.syderio.aldkerapp.Audioplayer_1584559525_de612fd6ab.PlaylistManager.broadcast.";

    private AppHost host;
    private ActivityController<Audioplayer_1584559523_acecdda3d3> screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // tearDown relies on every test having built screen; the activity is destroyed before the
        // host it runs in is closed.
        screen.destroy();
        host.close();
    }

    /** Starts the screen and waits until it lists tracks; returns their titles. */
    static List<String> start(AppHost host, ActivityController<Audioplayer_1584559523_acecdda3d3> screen) {
        screen.setup();
        final RecyclerView list = screen.get().findViewById(R.id.track_list);
        // Rows appear only after the playlist arrives, so the main loop runs until at least one is
        // laid out.
        host.runUntil(() -> list.getChildCount() > 0);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); ++i)
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        return titles;
    }

    @Test
    public void expandsTheAppsPlaylistOnceThenLoadsIt() throws Exception {
        // Listening starts before the activity is built, so broadcasts sent during setup are
        // caught.
        final List<Intent> received = host.listen(PLAYLIST + "PLAYLIST_EXPANDED", PLAYLIST + "PLAYLIST_LOADED");
        screen = Robolectric.buildActivity(Audioplayer_1584559523_acecdda3d3.class);
        final List<String> titles = Arrays.asList(host.app.getResources().getStringArray(R.array.audioplayer_titles));
        assertEquals(titles, start(host, screen));
        assertTrue(AppHost.find(received, PLAYLIST + "PLAYLIST_EXPANDED") != null);
        // The playlist file can appear after the rows do, so the test polls for it.
        host.runUntil(() -> host.app.getFileStreamPath(Audioplayer_1584559523_acecdda3d3.PLAYLIST_FILENAME).exists());
        // the bound cache chose its file
        assertNotNull(AudioCacheService.getCache(Audioplayer_1584559523_acecdda3d3.AUDIO_CACHE_FILENAME));

        // A second launch with a new host and the file from the first run still present loads the
        // playlist, sends no PLAYLIST_EXPANDED and shows the same titles.
        screen.destroy();
        host.close();
        host = new AppHost();
        final List<Intent> again = host.listen(PLAYLIST + "PLAYLIST_EXPANDED", PLAYLIST + "PLAYLIST_LOADED");
        screen = Robolectric.buildActivity(Audioplayer_1584559523_acecdda3d3.class);
        assertEquals(titles, start(host, screen));
        assertTrue(AppHost.find(again, PLAYLIST + "PLAYLIST_LOADED") != null);
        assertTrue(AppHost.find(again, PLAYLIST + "PLAYLIST_EXPANDED") == null);
    }

    /** Starts the screen on a saved playlist of one track served at the path, and taps the track. */
    private String tapServedTrack(String path, String contentType) throws Exception {
        // Three bytes suffice, since the tags come from the shadow retriever, not from the body.
        final String url = host.serve(path, contentType, new byte[] {1, 2, 3}, 0);
        final Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem("Served", url, contentType, "A served track"));
        // With a playlist file already under the screen's file name, the screen lists this one
        // track rather than the app's arrays.
        new Playlist.PlaylistFile(playlist).write(host.app, Audioplayer_1584559523_acecdda3d3.PLAYLIST_FILENAME);
        screen = Robolectric.buildActivity(Audioplayer_1584559523_acecdda3d3.class);
        assertEquals(List.of("Served"), start(host, screen));

        screen.get().<RecyclerView>findViewById(R.id.track_list).getChildAt(0).performClick();
        // The first dialog only says the info is loading; the test waits for the info dialog
        // separately.
        assertEquals(host.app.getString(R.string.loading_track_info),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        return url;
    }

    private AlertDialog awaitTrackInfo() {
        host.runUntil(() -> screen.get().showingTrackInfo);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Served", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void showsTheTagsOfTheCachedFile() throws Exception {
        // The cache's path for the URL is where the downloaded file will be, so the shadow
        // metadata is keyed to that path before the tap.
        final String path = host.bindAudioCache().getPath(host.serve("/tagged.mp3", "audio/mpeg", new byte[0], 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        final String url = tapServedTrack("/tagged.mp3", "audio/mpeg");

        final String message = shadowOf(awaitTrackInfo()).getMessage().toString();
        // The track_info arguments are artist, album, two empty fields and the URL.
        assertEquals(host.app.getString(R.string.track_info, "The Artist", "The Album", "", "", url), message);

        // tapped again, the track comes from the cache
        screen.get().showingTrackInfo = false;
        screen.get().<RecyclerView>findViewById(R.id.track_list).getChildAt(0).performClick();
        assertEquals(message, shadowOf(awaitTrackInfo()).getMessage().toString());
        // One request over two taps shows the second tap was served from the cache.
        assertEquals(1, host.acceptHeaders.size());
    }

    @Test
    public void showsTitleAndPathOfAFileWithoutReadableTags() throws Exception {
        final String path = host.bindAudioCache().getPath(host.serve("/untagged.mp3", "audio/mpeg", new byte[0], 0));
        // The retriever throws for this data source, and the dialog then shows empty tags with the
        // URL.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        final String url = tapServedTrack("/untagged.mp3", "audio/mpeg");

        final String message = shadowOf(awaitTrackInfo()).getMessage().toString();
        assertEquals(host.app.getString(R.string.track_info, "", "", "", "", url), message);
    }

    @Test
    public void saysSoWhenTheTrackCantBeLoaded() throws Exception {
        // An HTML body ends with the unable_to_get_track_info toast, the URL stored in
        // errorFilename, no dialog created under id 3 and showingTrackInfo still false.
        final String url = tapServedTrack("/error.html", "text/html");

        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(url, screen.get().errorFilename);
        assertEquals(null, shadowOf(screen.get()).getDialogById(3));
        assertFalse(screen.get().showingTrackInfo);
    }
}
