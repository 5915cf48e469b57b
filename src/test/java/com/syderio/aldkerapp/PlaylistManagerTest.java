/*
 * Runs one set of tests against each of four playlist manager services, one parameter per run.
 * setUp maps the parameter to the service class and to method references for that class's static
 * members: action prefix, current playlist getter and setter, load intent factory and three status
 * predicates. The test bodies therefore never name a manager. Requests go out as intents with
 * prefix + "action." actions, and results come back as prefix + "broadcast." broadcasts collected
 * in received, whose STATUS extra the tests compare. The current playlist is set through
 * setCurrent before a request, because SAVE and EXPAND work on it rather than on intent data.
 */
package com.syderio.aldkerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Each of the four playlist managers, started by intent as the app starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Unlike the action prefix, which each manager supplies, the extra prefix is the same for all
     * four.
     */
    private static final String EXTRA = "com.syderio.aldkerapp.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row is one constructor argument; the name pattern {0} labels each run with it.
        return Arrays.asList(new Object[][] {{"62f2dac577"}, {"acecdda3d3"}, {"5dac4214db"}, {"de612fd6ab"}});
    }

    private final String manager;
    /**
     * Filled by setUp from the parameter; the tests reach the chosen manager only through these
     * fields.
     */
    private Class<? extends IntentService> type;
    private String prefix;
    private Supplier<Playlist> current;
    private Consumer<Playlist> setCurrent;
    private BiFunction<Context, String, Intent> loadIntent;
    /**
     * For the fourth manager these map to isLoadingOrExpanding and isSavingOrExpanding, which
     * keeps the table in answersFromTheStoredStatus the same for all four.
     */
    private Predicate<ContextWrapper> loading, saving, expanding;

    private AppHost host;
    private List<Intent> received;

    public PlaylistManagerTest(String manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() throws Exception {
        switch (manager) {
            case "62f2dac577":
                type = Audioplayer_1584559523_62f2dac577_PlaylistManager.class;
                prefix = Audioplayer_1584559523_62f2dac577_PlaylistManager.getPrefix();
                current = Audioplayer_1584559523_62f2dac577_PlaylistManager::getCurrentPlaylist;
                setCurrent = Audioplayer_1584559523_62f2dac577_PlaylistManager::setCurrentPlaylist;
                loadIntent = Audioplayer_1584559523_62f2dac577_PlaylistManager::createLoadIntent;
                loading = Audioplayer_1584559523_62f2dac577_PlaylistManager::isLoading;
                saving = Audioplayer_1584559523_62f2dac577_PlaylistManager::isSaving;
                expanding = Audioplayer_1584559523_62f2dac577_PlaylistManager::isExpanding;
                break;
            case "acecdda3d3":
                type = Audioplayer_1584559523_acecdda3d3_PlaylistManager.class;
                prefix = Audioplayer_1584559523_acecdda3d3_PlaylistManager.getActionPrefix();
                current = Audioplayer_1584559523_acecdda3d3_PlaylistManager::getCurrentPlaylist;
                setCurrent = Audioplayer_1584559523_acecdda3d3_PlaylistManager::setCurrentPlaylist;
                loadIntent = Audioplayer_1584559523_acecdda3d3_PlaylistManager::createLoadIntent;
                loading = Audioplayer_1584559523_acecdda3d3_PlaylistManager::isLoading;
                saving = Audioplayer_1584559523_acecdda3d3_PlaylistManager::isSaving;
                expanding = Audioplayer_1584559523_acecdda3d3_PlaylistManager::isExpanding;
                break;
            case "5dac4214db":
                type = Audioplayer_1584559524_5dac4214db_PlaylistManager.class;
                prefix = Audioplayer_1584559524_5dac4214db_PlaylistManager.getPrefix();
                current = Audioplayer_1584559524_5dac4214db_PlaylistManager::getCurrentPlaylist;
                setCurrent = Audioplayer_1584559524_5dac4214db_PlaylistManager::setCurrentPlaylist;
                loadIntent = Audioplayer_1584559524_5dac4214db_PlaylistManager::createLoadIntent;
                loading = Audioplayer_1584559524_5dac4214db_PlaylistManager::isLoading;
                saving = Audioplayer_1584559524_5dac4214db_PlaylistManager::isSaving;
                expanding = Audioplayer_1584559524_5dac4214db_PlaylistManager::isExpanding;
                break;
            // Reached by "de612fd6ab", the only parameter not matched above.
            default:
                type = Audioplayer_1584559525_de612fd6ab_PlaylistManager.class;
                prefix = Audioplayer_1584559525_de612fd6ab_PlaylistManager.getActionPrefix();
                current = Audioplayer_1584559525_de612fd6ab_PlaylistManager::getCurrentPlaylist;
                setCurrent = Audioplayer_1584559525_de612fd6ab_PlaylistManager::setCurrentPlaylist;
                loadIntent = Audioplayer_1584559525_de612fd6ab_PlaylistManager::createLoadIntent;
                loading = Audioplayer_1584559525_de612fd6ab_PlaylistManager::isLoadingOrExpanding;
                saving = Audioplayer_1584559525_de612fd6ab_PlaylistManager::isSavingOrExpanding;
                expanding = Audioplayer_1584559525_de612fd6ab_PlaylistManager::isExpanding;
        }
        host = new AppHost();
        // PLAYLIST_NOT_LOADED and ERROR are separate broadcasts: a stale, missing or unreadable
        // named file arrives on the first, while failed requests arrive on the second.
        received = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent intent(String action) {
        // Explicit intent to the chosen service class, with the action built from its prefix, e.g.
        // prefix + "action.SAVE".
        return new Intent(prefix + "action." + action, null, host.app, type);
    }

    /**
     * Blocks until the named broadcast is received and returns its STATUS extra, e.g. "STALE".
     */
    private String status(String broadcast) {
        return host.await(received, prefix + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    private static List<String> titles(Playlist playlist) {
        final List<String> titles = new ArrayList<>();
        for (AudioItem track : playlist.tracks)
            titles.add(track.title);
        return titles;
    }

    /** Saves a playlist of two tracks in the file, as the current playlist. */
    private Playlist save(String fileName) {
        final Playlist playlist = new Playlist("mix", "Mix");
        playlist.tracks.add(new AudioItem("One", "http://127.0.0.1/1.mp3", "audio/mpeg", "first"));
        playlist.tracks.add(new AudioItem("Two", "http://127.0.0.1/2.mp3", "audio/mpeg", "second"));
        // The SAVE intent carries only a file name, so the playlist written is the one set as
        // current here.
        setCurrent.accept(playlist);
        host.app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", fileName));
        assertEquals(fileName, host.await(received, prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Clearing keeps later awaits from matching this save's PLAYLIST_SAVED.
        received.clear();
        return playlist;
    }

    @Test
    public void savesAPlaylistThatLoadReadsBack() {
        final Playlist saved = save("mix");
        // With the current playlist cleared, the assertions below can only pass on what the load
        // read from the file.
        setCurrent.accept(null);

        host.app.startService(loadIntent.apply(host.app, "mix"));
        final Intent loaded = host.await(received, prefix + "broadcast.PLAYLIST_LOADED");
        assertEquals("mix", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(titles(saved), titles(current.get()));
        assertEquals("Mix", current.get().name);
    }

    @Test
    public void reportsASaveWithoutAPlaylist() {
        // SAVE with no current playlist reports ERROR_SAVING and creates no file.
        setCurrent.accept(null);
        host.app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", "none"));
        assertEquals("ERROR_SAVING", status("ERROR"));
        assertFalse(host.app.getFileStreamPath("none").exists());
    }

    @Test
    public void reportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        save("old");
        final File file = host.app.getFileStreamPath("old");
        // Two days is 2 × 86,400,000 = 172,800,000 ms before now.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        // without a maximum age, a day is the limit
        host.app.startService(intent("LOAD").putExtra(EXTRA + "FILENAME", "old"));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));

        received.clear();
        // A file that does not exist ends as NOT_FOUND on PLAYLIST_NOT_LOADED, not on ERROR.
        host.app.startService(loadIntent.apply(host.app, "missing"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        received.clear();
        // A readable serialized String is not a playlist, so the load fails after opening the file
        // and reports ERROR_LOADING; afterwards the stored status no longer counts as loading.
        try (ObjectOutputStream out = new ObjectOutputStream(host.app.openFileOutput("unreadable", Context.MODE_PRIVATE))) {
            out.writeObject("not a playlist");
        }
        host.app.startService(loadIntent.apply(host.app, "unreadable"));
        assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));
        assertFalse(loading.test(host.app));

        received.clear();
        // LOAD without FILENAME goes to the ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        host.app.startService(intent("LOAD"));
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void expandsFromTheAppsArraysAndSaves() {
        final Playlist base = new Playlist("base", "Base");
        // Set on the base so the assertion below can show that expanding keeps it.
        base.maxRandomTracks = 7;
        setCurrent.accept(base);
        // Each *_RES_ID extra names one of the app's string arrays. The expanded tracks follow the
        // titles array in order, and the first track's path is the files array's first entry.
        host.app.startService(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_types)
                .putExtra(EXTRA + "FILENAME", "expanded")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("base", host.await(received, prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist expanded = current.get();
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.audioplayer_titles)), titles(expanded));
        assertEquals(host.app.getResources().getStringArray(R.array.audioplayer_files)[0], expanded.tracks.get(0).path);
        assertEquals(7, expanded.maxRandomTracks);
        // AudioService.playlist refers to the very same object as the current playlist, not a
        // copy.
        assertSame(expanded, AudioService.playlist);
        // With SAVE_AFTER_EXPANDING set, the save runs after the expansion, so PLAYLIST_SAVED is
        // awaited second and the file then exists.
        host.await(received, prefix + "broadcast.PLAYLIST_SAVED");
        assertTrue(host.app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void reportsAnExpandWithoutAPlaylist() {
        // EXPAND with no current playlist reports ERROR_EXPANDING and leaves the current playlist
        // null.
        setCurrent.accept(null);
        host.app.startService(intent("EXPAND"));
        assertEquals("ERROR_EXPANDING", status("ERROR"));
        assertNull(current.get());
    }

    @Test
    public void cancelsALoadThatWaits() {
        save("mix");
        setCurrent.accept(null);
        // Holding the service until resume lets the CANCEL be started while the LOAD is still
        // waiting. The load then ends as CANCELLED_LOADING on ERROR, with no PLAYLIST_LOADED and
        // the current playlist still null.
        host.hold(type);
        host.app.startService(loadIntent.apply(host.app, "mix"));
        host.runPending();
        host.app.startService(intent("CANCEL"));
        host.runPending();
        host.resume(type);

        assertEquals("CANCELLED_LOADING", status("ERROR"));
        assertNull(AppHost.find(received, prefix + "broadcast.PLAYLIST_LOADED"));
        assertNull(current.get());
    }

    @Test
    public void answersFromTheStoredStatus() {
        // Expected answers of the three predicates for each stored status; EXPANDING counts as all
        // three.
        final String[][] expected = {
                // status, loading, saving, expanding
                {"LOADING", "true", "false", "false"},
                {"SAVING", "false", "true", "false"},
                {"EXPANDING", "true", "true", "true"},
                {"SAVED", "false", "false", "false"}};
        // The preferences name is the prefix minus its trailing character, e.g.
        // "com.syderio.aldkerapp.Audioplayer_1584559525_de612fd6ab.PlaylistManager." gives the
        // same text without the final dot.
        final String preferences = prefix.substring(0, prefix.length() - 1);
        // With no status stored yet, none of the three predicates holds.
        assertFalse(loading.test(host.app) || saving.test(host.app) || expanding.test(host.app));
        for (String[] row : expected) {
            // commit writes synchronously, so the predicates read the new status straight away.
            host.app.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putString("STATUS", row[0]).commit();
            // The status is passed as the assertion message, so a failure names the row.
            assertEquals(row[0], Boolean.parseBoolean(row[1]), loading.test(host.app));
            assertEquals(row[0], Boolean.parseBoolean(row[2]), saving.test(host.app));
            assertEquals(row[0], Boolean.parseBoolean(row[3]), expanding.test(host.app));
        }
    }
}
