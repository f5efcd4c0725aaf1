/*
 * Runs FileDownloader under Robolectric against a local SoundServer and checks the broadcasts it
 * sends and the files it writes. request() builds each download intent and adds an extra tag that
 * the downloader must copy onto its result broadcasts. The Broadcasts receiver records
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR in arrival order, and the tests compare
 * that order. Cancels and later requests go to the same controller, so they reach the instance
 * that is already running.
 */
package com.bralefen.SynthSounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Gives each test an empty destination directory that is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    SoundServer server;
    Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        // A new server for each test on a free port; tearDown stops it and releases any slow
        // response it is holding.
        server = new SoundServer();
        broadcasts = new Broadcasts(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        server.close();
    }

    Intent request(String uri, String toPath) {
        // tag is not one of the downloader's own extras; the tests expect it back on the result
        // broadcasts.
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, uri).putExtra(FileDownloader.EXTRA_TO_PATH, toPath).putExtra("tag", "mine");
    }

    ServiceController<FileDownloader> start(Intent intent) {
        // Each start uses startId 1; later commands to the same controller use 2 and 3.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsIntoAFolderUnderTheNameInTheUrl() throws Exception {
        // The destination is a folder, so the file name comes from the URL's last segment,
        // kick.wav.
        start(request(server.uri("kick.wav"), folder.getRoot().getPath()));

        Intent downloaded = broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
        File file = new File(folder.getRoot(), "kick.wav");
        assertEquals(file.getPath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(server.uri("kick.wav"), downloaded.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals("mine", downloaded.getStringExtra("tag"));
        assertArrayEquals(SoundServer.SOUND, Files.readAllBytes(file.toPath()));
        // A 16-byte body gives a single PROGRESS, which reports the full length.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
        assertEquals(SoundServer.SOUND.length, broadcasts.received.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
    }

    @Test
    public void keepsAnExistingFileRefusesUnacceptableTypesAndNeedsADestination() throws Exception {
        File kept = folder.newFile("kept.wav");
        // With OVERWRITE false, the existing file is kept: DOWNLOADED is still sent with its path,
        // and the file stays empty.
        start(request(server.uri("kick.wav"), kept.getPath()).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        assertEquals(kept.getPath(), broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(0, kept.length());

        // The server sends .html names as text/html, which this request lists as unacceptable; the
        // error message names that type and no file is written.
        start(request(server.uri("page.html"), folder.getRoot().getPath() + "/page.html").putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(List.of("text/html"))));
        assertTrue(broadcasts.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(new File(folder.getRoot(), "page.html").exists());

        // Clearing the record makes the next await find the error for the missing destination, so
        // count 2 below must come from the request with no extras.
        broadcasts.received.clear();
        start(request(server.uri("kick.wav"), null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters), broadcasts.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        // a request with no extras at all
        start(new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class));
        broadcasts.await(FileDownloader.BROADCAST_ERROR, 2);
    }

    @Test
    public void aCancelForAnotherUriIsNeitherACancelNorADownload() throws Exception {
        // All three commands reach one instance; the cancel names a URI that is not downloading.
        ServiceController<FileDownloader> controller = start(request(server.uri("kick.wav"), folder.getRoot().getPath()));
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, server.uri("other.wav"))).startCommand(0, 2);
        controller.withIntent(request(server.uri("snare.wav"), folder.getRoot().getPath())).startCommand(0, 3);
        broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED, 2);
        // The cancel added nothing to the sequence, and both downloads ran in full.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
    }

    @Test
    public void aCancelForTheRunningUriEndsItCancelled() throws Exception {
        File file = new File(folder.getRoot(), "slow.wav");
        ServiceController<FileDownloader> controller = start(request(server.uri("slow.wav"), file.getPath()));
        // The slow body pauses after 2.5 MiB, so a PROGRESS arrives while the download is still
        // running.
        broadcasts.await(FileDownloader.BROADCAST_PROGRESS);

        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, server.uri("slow.wav"))).startCommand(0, 2);
        // a cancel with no extras cancels whatever runs
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL)).startCommand(0, 3);
        // Releasing the server lets the held read return, so the worker can stop.
        server.release.countDown();
        // the one CANCELLED comes once the worker has stopped, with the request's extras
        assertEquals("mine", broadcasts.await(FileDownloader.BROADCAST_CANCELLED).getStringExtra("tag"));

        // Two cancels produce only one CANCELLED, and the partly written file is removed.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "CANCELLED"), broadcasts.actions());
        assertFalse(file.exists());
    }
}
