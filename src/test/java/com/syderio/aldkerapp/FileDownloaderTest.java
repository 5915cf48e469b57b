/*
 * Drives the FileDownloader service through start intents and judges it only by the broadcasts it
 * sends and the files it leaves behind. setUp creates a host, registers for the five broadcast
 * actions under PREFIX and keeps the list they are collected into as received. Each test serves a
 * body over HTTP with host.serve, starts a download or a cancel, then blocks on received with
 * host.await. A test that makes a second request clears received first, so await and find see only
 * that request's broadcasts. tearDown closes the host after every test.
 */
package com.syderio.aldkerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Every listened action is this prefix plus a suffix such as DOWNLOADED or PROGRESS.
     */
    private static final String PREFIX = "com.syderio.aldkerapp.FileDownloader.broadcast.";
    /**
     * Prefix of every extra name, used both on the start intent and when reading the broadcasts.
     */
    private static final String EXTRA = "com.syderio.aldkerapp.extra.";

    private AppHost host;
    private List<Intent> received;
    private File directory;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        received = host.listen(PREFIX + "DOWNLOADING", PREFIX + "DOWNLOADED", PREFIX + "PROGRESS",
                PREFIX + "CANCELLED", PREFIX + "ERROR");
        directory = host.app.getFilesDir();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Byte i is i cast to byte, so the content repeats every 256 bytes, e.g. body(300)[257] is 1.
     * A shifted, truncated or padded write therefore fails assertArrayEquals.
     */
    private static byte[] body(int size) {
        final byte[] body = new byte[size];
        for (int i = 0; i < size; ++i)
            body[i] = (byte) i;
        return body;
    }

    private void download(String fromUri, String toPath, Boolean overwrite, String... unacceptable) {
        final Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        if (overwrite != null)
            intent.putExtra(EXTRA + "OVERWRITE", overwrite);
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList(unacceptable)));
        host.app.startService(intent);
    }

    @Test
    public void downloadsToAFileWithTheAcceptHeaderAndReportsProgress() throws Exception {
        // 5 MiB is 5,242,880 bytes, enough for the progress assertion below to require 2 MiB
        // already done.
        final byte[] body = body(5 * 1024 * 1024);
        final String url = host.serve("/long.mp3", "audio/mpeg", body, 0);
        final File file = new File(directory, "long.mp3");
        download(url, file.getPath(), null);

        final Intent downloaded = host.await(received, PREFIX + "DOWNLOADED");
        // The broadcast carries the absolute path, even though the request gave file.getPath().
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", host.acceptHeaders.get(0));
        assertTrue(AppHost.find(received, PREFIX + "DOWNLOADING") != null);
        final Intent progress = AppHost.find(received, PREFIX + "PROGRESS");
        assertEquals(body.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // The progress broadcast reports the full length as total and at least 2,097,152 bytes as
        // done.
        assertTrue(progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0) >= 2 * 1024 * 1024);
    }

    @Test
    public void guessesTheFileNameForADirectory() throws Exception {
        final String url = host.serve("/music/song.mp3", "audio/mpeg", body(100), 0);
        // The target is the directory itself, and the service names the file after the URL's last
        // segment, song.mp3.
        download(url, directory.getPath(), null);

        final Intent downloaded = host.await(received, PREFIX + "DOWNLOADED");
        final File file = new File(directory, "song.mp3");
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(body(100), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void keepsAnExistingFileUnlessToldToOverwrite() throws Exception {
        final String url = host.serve("/kept.mp3", "audio/mpeg", body(10), 0);
        final File file = new File(directory, "kept.mp3");
        // A one-byte file holding 42 makes it visible whether the download replaced it.
        Files.write(file.toPath(), new byte[] {42});

        // With overwrite false the service still broadcasts DOWNLOADED, yet the file keeps its
        // byte and the server receives no request, so acceptHeaders stays empty.
        download(url, file.getPath(), false);
        host.await(received, PREFIX + "DOWNLOADED");
        assertArrayEquals(new byte[] {42}, Files.readAllBytes(file.toPath()));
        assertTrue(host.acceptHeaders.isEmpty());

        // Without clearing, await would return the first download's DOWNLOADED at once.
        received.clear();
        // With OVERWRITE absent the existing file is replaced, so replacing is the default.
        download(url, file.getPath(), null);
        host.await(received, PREFIX + "DOWNLOADED");
        assertArrayEquals(body(10), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void refusesAnUnacceptableMimeType() throws Exception {
        // The served type has a charset parameter, yet the bare text/html in the unacceptable list
        // still matches it; the error names the type and no file is created.
        final String url = host.serve("/error.html", "text/html; charset=utf-8", body(10), 0);
        final File file = new File(directory, "error.mp3");
        download(url, file.getPath(), null, "text/html");

        final Intent error = host.await(received, PREFIX + "ERROR");
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(file.exists());
        assertTrue(AppHost.find(received, PREFIX + "DOWNLOADED") == null);
    }

    @Test
    public void reportsMissingParameters() {
        // A missing FROM_URI ends in ERROR carrying the app's invalid-parameters string.
        download(null, directory.getPath(), null);

        final Intent error = host.await(received, PREFIX + "ERROR");
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelsTheRunningDownload() throws Exception {
        // 200 blocks of 64 KiB make 13,107,200 bytes, served with a last argument of 20 rather
        // than 0, so the download is still running when the cancel is sent.
        final String url = host.serve("/slow.mp3", "audio/mpeg", body(64 * 1024 * 200), 20);
        final File file = new File(directory, "slow.mp3");
        download(url, file.getPath(), null);
        // Waiting for DOWNLOADING makes the cancel hit a running download rather than one not yet
        // started.
        host.await(received, PREFIX + "DOWNLOADING");

        host.app.startService(cancel().putExtra(EXTRA + "FROM_URI", url));

        assertEquals(url, host.await(received, PREFIX + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        // The partial file is gone after cancelling; runUntil polls because the deletion need not
        // be finished when CANCELLED arrives.
        host.runUntil(() -> !file.exists());
        assertTrue(AppHost.find(received, PREFIX + "DOWNLOADED") == null);
    }

    @Test
    public void cancelsAnyDownloadWithoutExtrasAndIgnoresACancelOfAnother() throws Exception {
        final String other = host.serve("/other.mp3", "audio/mpeg", body(10), 0);
        // A cancel naming a URL that is not being downloaded must neither raise ERROR nor stop the
        // download started after it.
        host.app.startService(cancel().putExtra(EXTRA + "FROM_URI", "http://127.0.0.1/none.mp3"));
        download(other, new File(directory, "other.mp3").getPath(), null);
        host.await(received, PREFIX + "DOWNLOADED");
        assertTrue(AppHost.find(received, PREFIX + "ERROR") == null);

        received.clear();
        final String url = host.serve("/slow.mp3", "audio/mpeg", body(64 * 1024 * 200), 20);
        download(url, new File(directory, "slow.mp3").getPath(), null);
        host.await(received, PREFIX + "DOWNLOADING");
        // A cancel without FROM_URI stops the running download, and CANCELLED still names that
        // download's URL.
        host.app.startService(cancel());
        assertEquals(url, host.await(received, PREFIX + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
    }

    /**
     * Explicit intent to the same service class with the CANCEL action; callers may add FROM_URI
     * to limit it to one download.
     */
    private Intent cancel() {
        return new Intent("com.syderio.aldkerapp.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
    }
}
