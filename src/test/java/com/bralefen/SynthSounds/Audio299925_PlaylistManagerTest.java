/*
 * Drives the playlist manager service under Robolectric and checks how it loads, expands, saves
 * and cancels playlists, judged by the local broadcasts it sends and the status it stores. setUp
 * clears the static current playlist and the one AudioService holds, listens for the five result
 * broadcasts and writes a fresh playlist file "a". Each test then feeds batches of intents through
 * run and compares the recorded broadcasts, in order, as one string. App files persist between
 * runs within a test, so a later run can load what an earlier one saved.
 */
package com.bralefen.SynthSounds;

import static com.bralefen.SynthSounds.Audio299925_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class Audio299925_PlaylistManagerTest
{
    private static final String P = getPrefix(), X = "com.bralefen.SynthSounds.PlaylistManager.extra.";
    /**
     * These are the id, title and tracks expected after expanding: id and title come from file
     * "a", and the four fields of each track come from the resource arrays that expand names.
     */
    private static final String TRACKS = "p1 T track1.mp3,Track 1,The first track,audio track2.mp3,Track 2,The second track,audio";
    private final Application app = RuntimeEnvironment.getApplication();
    // Each broadcast as "action status filename id"
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // The current playlist and AudioService.playlist are static, so each test starts without
        // one left over from another.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(P + "broadcast." + a);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent i)
            {
                // Dropping ten characters past the prefix removes "broadcast.", leaving the bare
                // action, and missing extras print as null.
                got.add(i.getAction().substring(P.length() + 10) + " " + i.getStringExtra(X + "STATUS") + " " + i.getStringExtra(X + "FILENAME") + " " + i.getStringExtra(X + "PLAYLIST_ID"));
            }
        }, filter);
        write("a", System.currentTimeMillis());
    }

    private void write(String name, long timestamp) throws Exception
    {
        try (OutputStream out = app.openFileOutput(name, 0))
        {
            // The file has no tracks key, so a loaded playlist has no tracks until it is expanded.
            out.write(("{\"id\":\"p1\",\"title\":\"T\",\"timestamp\":" + timestamp + "}").getBytes());
        }
    }

    private static Intent intent(String action, String filename)
    {
        return new Intent(P + "action." + action).putExtra(X + "FILENAME", filename);
    }

    private static Intent expand()
    {
        return intent("EXPAND", "b").putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILES_RES_ID", R.array.audio299925_files).putExtra(X + "TITLES_RES_ID", R.array.audio299925_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.audio299925_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.audio299925_track_types);
    }

    private static String tracks(Playlist p)
    {
        String s = p.id + " " + p.title;
        for (Playlist.Track t : p.tracks) s += " " + t.file + "," + t.title + "," + t.description + "," + t.type;
        return s;
    }

    // Starts a new service with the intents, all queued before its worker takes the first; waits
    // for the worker, then delivers the broadcasts.
    private void run(Intent... intents) throws Exception
    {
        final ServiceController<Audio299925_PlaylistManager> c = Robolectric.buildService(Audio299925_PlaylistManager.class).create();
        // This is the IntentService's private worker looper, reached by reflection.
        final Looper worker = ReflectionHelpers.getField(c.get(), "mServiceLooper");
        final CountDownLatch queued = new CountDownLatch(1);
        // This task blocks the worker until every intent below is queued, so the service receives
        // the whole batch before handling any of it, which the cancel test relies on.
        new Handler(worker).post(() -> { try { queued.await(); } catch (InterruptedException e) { } });
        for (int id = 0; id < intents.length; id++) c.get().onStartCommand(intents[id], 0, id + 1);
        queued.countDown();
        shadowOf(worker).idle();
        c.destroy();
        // LocalBroadcastManager delivers on the main looper, so broadcasts reach got only at this
        // point.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void load() throws Exception
    {
        write("old", System.currentTimeMillis() - 60000);
        // An empty name fails with ERROR_LOADING, "missing" gives NOT_FOUND, and "old", 60000 ms
        // old against a 1000 ms limit, is STALE; both "a" and "old" with no limit load.
        run(loadIntent(app, ""), loadIntent(app, "missing"), intent("LOAD", "old").putExtra(X + "MAX_AGE_MILLISECS", 1000L), intent("LOAD", "a"), loadIntent(app, "old"));
        assertEquals("[ERROR ERROR_LOADING  null, PLAYLIST_NOT_LOADED NOT_FOUND missing null, PLAYLIST_NOT_LOADED STALE old null, PLAYLIST_LOADED null a p1, PLAYLIST_LOADED null old p1]", got.toString());
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
        assertSame(getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void expandAndSave() throws Exception
    {
        // The first expand fails with ERROR_EXPANDING because nothing is loaded yet, while the
        // second, after "a" is loaded, expands and saves to "b".
        run(expand(), loadIntent(app, "a"), expand());
        final Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals(TRACKS, tracks(expanded));
        // A new service instance loading "b" gets the same tracks, so the saved file round-trips.
        run(loadIntent(app, "b"));
        assertEquals(TRACKS, tracks(getCurrentPlaylist()));
        assertEquals("[ERROR ERROR_EXPANDING null null, PLAYLIST_LOADED null a p1, PLAYLIST_EXPANDED null null p1, PLAYLIST_SAVED null b null, PLAYLIST_LOADED null b p1]", got.toString());
    }

    @Test
    public void save() throws Exception
    {
        // Saving fails before anything is loaded and for an empty name, and succeeds to "c" once
        // "a" is loaded.
        run(intent("SAVE", "c"), loadIntent(app, "a"), intent("SAVE", ""), intent("SAVE", "c"), loadIntent(app, "c"));
        assertEquals("[ERROR ERROR_SAVING c null, PLAYLIST_LOADED null a p1, ERROR ERROR_SAVING  null, PLAYLIST_SAVED null c null, PLAYLIST_LOADED null c p1]", got.toString());
    }

    @Test
    public void cancel() throws Exception
    {
        run(loadIntent(app, "a"));
        final Playlist loaded = getCurrentPlaylist();
        // CANCEL comes last in the batch, yet the asserted broadcasts show both the queued load
        // and the expand reported as cancelled.
        run(loadIntent(app, "a"), expand(), new Intent(P + "action.CANCEL"));
        assertEquals("[PLAYLIST_LOADED null a p1, ERROR CANCELLED_LOADING a null, ERROR CANCELLED_EXPANDING null p1]", got.toString());
        // The cancelled run leaves the playlist from the first run in place.
        assertSame(loaded, getCurrentPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app));
    }

    @Test
    public void status()
    {
        String s = getStatus(app).name();
        for (String v : new String[]{"LOADING", "EXPANDING", "SAVING", "SAVED"})
        {
            // getStatus reads the STATUS string of this preferences file, so writing it here sets
            // what the checks below see.
            app.getSharedPreferences("com.bralefen.SynthSounds.Audio299925.PlaylistManager", 0).edit().putString("STATUS", v).commit();
            s += " " + getStatus(app) + (isExpanding(app) ? 1 : 0) + (isLoadingOrExpanding(app) ? 1 : 0) + (isSavingOrExpanding(app) ? 1 : 0);
        }
        // Each digit triple is isExpanding, isLoadingOrExpanding and isSavingOrExpanding: LOADING
        // gives 010, EXPANDING 111, SAVING 001 and SAVED 000, and with nothing stored the status
        // is UNKNOWN.
        assertEquals("UNKNOWN LOADING010 EXPANDING111 SAVING001 SAVED000", s);
    }
}
