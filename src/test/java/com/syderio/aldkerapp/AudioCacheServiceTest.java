/*
 * Tests AudioCacheService under Robolectric, with AppHost starting the services, binding the cache
 * and serving audio bytes over loopback HTTP. Each test gets a fresh host through startProcess,
 * which also collects the cache's local broadcasts into received. The tests drive the cache by
 * direct calls or started intents, then wait on broadcasts or item states. They clear received
 * between phases so that a later await cannot match an earlier broadcast.
 */
package com.syderio.aldkerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, broadcast and extra names are built by appending a suffix such as DOWNLOAD or
     * FROM_URI to these prefixes.
     */
    private static final String ACTION = "com.syderio.aldkerapp.AudioCache.action.";
    private static final String BROADCAST = "com.syderio.aldkerapp.AudioCache.broadcast.";
    private static final String EXTRA = "com.syderio.aldkerapp.extra.";
    /**
     * Four bytes fit in one 64 KB piece, so the server sends the whole body after a single delay.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4};

    private AppHost host;
    private AudioCacheService audioCache;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        startProcess();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Starts the app anew, as a new process: nothing in memory, the app's files kept. */
    private void startProcess() throws Exception {
        // Closing the previous host first destroys its services and stops its HTTP server; nothing
        // deletes the app's files, so saved cache files survive into the new process.
        if (host != null)
            host.close();
        host = new AppHost();
        // Registered before binding so that no broadcast sent during the bind or the first calls
        // is missed.
        received = host.listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "ERROR", "com.syderio.aldkerapp.AudioCacheUpdater.broadcast.SAVED");
        audioCache = host.bindAudioCache();
    }

    private Intent intent(String action, String extra, String value) {
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + extra, value);
    }

    /**
     * Keeps the order of arrival, so a clean download yields QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statusChanges(String url) {
        final List<String> states = new ArrayList<>();
        for (Intent intent : received)
            if (intent.getAction().endsWith("STATUS_CHANGE") && url.equals(intent.getStringExtra(EXTRA + "FILE")))
                states.add(intent.getStringExtra(EXTRA + "STATUS"));
        return states;
    }

    /** Downloads the URL into the current cache file, which is then saved. */
    private void download(String url) {
        assertTrue(audioCache.download(url));
        // Waits for both the download and the save of the cache file that follows it, then clears,
        // so the next await in the test sees only new broadcasts.
        host.await(received, BROADCAST + "DOWNLOADED");
        host.await(received, BROADCAST + "SAVED");
        received.clear();
    }

    @Test
    public void downloadsOnceAndNotWhenOffline() throws Exception {
        audioCache.changeCurrentFile("cache");
        final String url = host.serve("/song.mp3", "audio/mpeg", AUDIO, 0);
        // Starts through an intent rather than a direct call, so the intent path of the service is
        // covered too.
        host.app.startService(intent("DOWNLOAD", "FROM_URI", url));

        final Intent downloaded = host.await(received, BROADCAST + "DOWNLOADED");
        final String path = audioCache.getPath(url);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(path.startsWith(audioCache.getDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(audioCache.isDownloaded(url));
        assertEquals(CacheItem.State.DOWNLOADED, audioCache.getItem(url).state);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(url));

        received.clear();
        // The second request is answered from the cache: ALREADY_IN_CACHE gives the same path, and
        // acceptHeaders staying at 1 shows that no second HTTP request was made.
        assertTrue(audioCache.download(url));
        host.runPending();
        assertEquals(path, AppHost.find(received, BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, host.acceptHeaders.size());
        assertTrue(shadowOf(audioCache).isForegroundStopped());

        // A null active network makes the device look offline; download must then return false,
        // add no entry and leave foreground mode stopped.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final String other = host.serve("/other.mp3", "audio/mpeg", AUDIO, 0);
        assertFalse(audioCache.download(other));
        assertFalse(audioCache.contains(other));
        assertTrue(shadowOf(audioCache).isForegroundStopped());
    }

    @Test
    public void keepsADownloadStartedBeforeTheFirstCacheFile() throws Exception {
        // A 100 ms delay keeps the download running while the first cache file is chosen, so the
        // entry has to survive that switch.
        final String url = host.serve("/early.mp3", "audio/mpeg", AUDIO, 100);
        assertTrue(audioCache.download(url));
        audioCache.changeCurrentFile("cache");
        assertTrue(audioCache.contains(url));
        host.await(received, BROADCAST + "DOWNLOADED");
        assertTrue(audioCache.isDownloaded(url));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        audioCache.changeCurrentFile("cache");
        // 200 pieces of 64 KB, each sent after 20 ms, take at least 4 s, so the cancel arrives
        // mid-download.
        final String url = host.serve("/slow.mp3", "audio/mpeg", new byte[64 * 1024 * 200], 20);
        assertTrue(audioCache.download(url));
        host.runUntil(() -> audioCache.getItem(url).state == CacheItem.State.DOWNLOADING);

        audioCache.cancelDownload(url);
        host.runUntil(() -> audioCache.getItem(url).state == CacheItem.State.CANCELLED);
        assertFalse(audioCache.isDownloaded(url));
    }

    @Test
    public void deletesACachedFile() throws Exception {
        audioCache.changeCurrentFile("cache");
        final String url = host.serve("/song.mp3", "audio/mpeg", AUDIO, 0);
        download(url);
        final String path = audioCache.getPath(url);

        // Deleting through the intent must remove the file and return the entry to READY rather
        // than drop it.
        host.app.startService(intent("DELETE", "FROM_URI", url));
        final Intent deleted = host.await(received, BROADCAST + "DELETED");
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(audioCache.isDownloaded(url));
        assertEquals(CacheItem.State.READY, audioCache.getItem(url).state);
    }

    @Test
    public void savesTheCacheOnlyIfChangedWhenAsked() throws Exception {
        audioCache.changeCurrentFile("cache");
        final String url = host.serve("/song.mp3", "audio/mpeg", AUDIO, 0);
        download(url);
        final File file = host.app.getFileStreamPath("saved");

        // Saving to a new name writes a file that AudioCacheLoader can read back with the download
        // recorded.
        host.app.startService(intent("SAVE_CACHE", "FILENAME", "saved"));
        assertEquals("saved", host.await(received, BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheLoader.read(host.app, "saved").isDownloaded(url));

        assertTrue(file.delete());
        // The file was deleted behind the service's back; with no change since the save,
        // ONLY_IF_CHANGED must write nothing.
        host.app.startService(intent("SAVE_CACHE", "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.runPending();
        // The pause gives the worker thread time to write a file it should not write before the
        // check.
        Thread.sleep(100);
        host.runPending();
        assertFalse(file.exists());
    }

    @Test
    public void switchesFilesSavingTheOldAndLoadingTheNew() throws Exception {
        audioCache.changeCurrentFile("first");
        final String url = host.serve("/song.mp3", "audio/mpeg", AUDIO, 0);
        download(url);
        final String path = audioCache.getPath(url);

        // Switching saves the old file and empties the in-memory map; the new process then loads
        // the old file and finds the same path.
        audioCache.changeCurrentFile("second");
        assertEquals("first", host.await(received, BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(audioCache.contains(url));

        startProcess();
        audioCache.changeCurrentFile("first");
        assertEquals("first", host.await(received, BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(audioCache.isDownloaded(url));
        assertEquals(path, audioCache.getPath(url));
    }

    @Test
    public void mergesAnotherFileAndDeletesIt() throws Exception {
        audioCache.changeCurrentFile("other");
        final String merged = host.serve("/merged.mp3", "audio/mpeg", AUDIO, 0);
        download(merged);
        audioCache.changeCurrentFile("main");
        final String kept = host.serve("/kept.mp3", "audio/mpeg", AUDIO, 0);
        download(kept);
        // A download still running during the merge checks that merging keeps entries that are in
        // progress.
        final String running = host.serve("/running.mp3", "audio/mpeg", new byte[64 * 1024 * 200], 20);
        assertTrue(audioCache.download(running));
        host.runUntil(() -> audioCache.getItem(running).state == CacheItem.State.DOWNLOADING);

        audioCache.mergeAndDelete("other");
        assertEquals("other", host.await(received, BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(audioCache.isDownloaded(merged));
        assertTrue(audioCache.isDownloaded(kept));
        host.runUntil(() -> !host.app.getFileStreamPath("other").exists());
        // the running download is still known, so it can be cancelled
        audioCache.cancelDownload(running);
        host.runUntil(() -> audioCache.getItem(running).state == CacheItem.State.CANCELLED);

        // flagged not found, the file is not asked for again
        audioCache.mergeAndDelete("other");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void recordsADownloadInTheCacheFileThatStartedIt() throws Exception {
        audioCache.changeCurrentFile("first");
        // The 100 ms delay makes the download finish only after the switch to second, so its
        // result must go to first.
        final String url = host.serve("/song.mp3", "audio/mpeg", AUDIO, 100);
        assertTrue(audioCache.download(url));
        audioCache.changeCurrentFile("second");

        // AudioCacheUpdater writes the finished download into the file that started it and reports
        // the key and path it wrote.
        final Intent recorded = host.await(received, "com.syderio.aldkerapp.AudioCacheUpdater.broadcast.SAVED");
        assertEquals(url, recorded.getStringExtra(EXTRA + "KEY"));
        assertEquals(url, host.await(received, BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        final AudioCacheMap first = AudioCacheLoader.read(host.app, "first");
        assertTrue(first.isDownloaded(url));
        assertEquals(recorded.getStringExtra(EXTRA + "PATH"), first.getPath(url));
        assertFalse(audioCache.contains(url));
    }

    @Test
    public void dropsTheLeastRecentlyUsedFilePastTheLimit() throws Exception {
        audioCache.changeCurrentFile("cache");
        final String eldest = host.serve("/eldest.mp3", "audio/mpeg", AUDIO, 0);
        download(eldest);
        final String path = audioCache.getPath(eldest);

        // Adding the default cache size in READY entries on top of eldest puts the map one entry
        // over its limit, so eldest, as the least recently used, is evicted, its file deleted and
        // DELETED broadcast.
        for (int i = 1; i <= AudioCacheService.getDefaultCacheSize(); ++i)
            audioCache.setState("http://127.0.0.1/" + i + ".mp3", CacheItem.State.READY);
        host.runPending();

        assertFalse(audioCache.contains(eldest));
        assertFalse(new File(path).exists());
        assertEquals(eldest, AppHost.find(received, BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void reportsAMissingCacheFileAndAFailedDownload() throws Exception {
        // Choosing a cache file that was never saved must broadcast ERROR rather than fail
        // silently.
        audioCache.changeCurrentFile("missing");
        assertNotNull(host.await(received, BROADCAST + "ERROR"));

        received.clear();
        // A text/html response must be refused, and the error message has to name that type.
        final String url = host.serve("/error.html", "text/html", AUDIO, 0);
        assertTrue(audioCache.download(url));
        final Intent error = host.await(received, BROADCAST + "ERROR");
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.State.ERROR, audioCache.getItem(url).state);
        assertFalse(audioCache.isDownloaded(url));
    }
}
