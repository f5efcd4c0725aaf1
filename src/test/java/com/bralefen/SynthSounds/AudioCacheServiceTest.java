/*
 * Drives the audio cache service under Robolectric and checks what it does through its local
 * broadcasts, the files it writes and the helper services it starts. setUp creates a new service
 * for each test and registers a Broadcasts receiver for the cache's broadcast names. Work the
 * service hands to AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater or FileDownloader is run
 * by hand with run(), which takes the next started-service intent and runs that service on it.
 * Results come back as broadcasts that await() takes one at a time in arrival order. The last test
 * works on AudioCacheMap alone.
 */
package com.bralefen.SynthSounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bralefen.SynthSounds.CacheItem.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * X is the prefix for extra keys and A is the prefix for action names; the tests append the
	 * bare name, so a wrong prefix makes getStringExtra return null instead of the value.
	 */
	static final String X = "com.pinewoodsoft.SynthSounds.extra.", A = "com.pinewoodsoft.SynthSounds.AudioCache.action.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Records all eight cache broadcast names; take() removes each broadcast it returns, so
	 * repeated awaits of one name step through them in order.
	 */
	Broadcasts got;
	ServiceController<AudioCacheService> sc;
	AudioCacheService svc;
	
	@Before
	public void setUp()
	{
		// The receiver is registered before the service is created, so any broadcast sent during
		// creation is also recorded.
		got = new Broadcasts(Arrays.stream("STATUS_CHANGE LOADED SAVED DELETED DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR".split(" "))
			.map(a -> "com.pinewoodsoft.SynthSounds.AudioCache.broadcast." + a).toArray(String[]::new));
		// create() runs only onCreate; commands arrive later through command(), which reuses this
		// same controller and instance.
		sc = Robolectric.buildService(AudioCacheService.class).create();
		svc = sc.get();
	}
	
	// LocalBroadcastManager outlives the test, so the receivers go
	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(got);
		// Destroying the service ends its lifecycle, so the next test starts from a new instance.
		sc.destroy();
	}
	
	// waits for the service's broadcast of that name and takes it
	Intent await(String name) throws InterruptedException
	{
		return got.take("com.pinewoodsoft.SynthSounds.AudioCache.broadcast." + name);
	}
	
	// runs the next service that was started, on the intent it was started with
	void run(Class<? extends Service> cls)
	{
		// getNextStartedService removes the intent from Robolectric's queue, so each call takes
		// the next one; if nothing was started it returns null and the component check below
		// throws.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// A new instance of the started service runs synchronously on its own intent, always with
		// startId 1.
		Robolectric.buildService(cls, intent).create().startCommand(0, 1);
	}
	
	void command(Intent intent)
	{
		// withIntent swaps the controller's intent, so each command reaches the same instance the
		// tests query directly.
		sc.withIntent(intent).startCommand(0, 1);
	}
	
	/**
	 * Creates an empty file in the app's cache directory, truncating it if it already exists, so a
	 * delete can be checked on disk.
	 */
	File file(String name) throws Exception
	{
		File file = new File(app.getCacheDir(), name);
		new FileOutputStream(file).close();
		return file;
	}
	
	@Test
	@SuppressWarnings("unchecked")
	public void bindGivesServiceWhoseItemCallsUseCurrentMap() throws Exception
	{
		// onBind is called directly instead of through a ServiceConnection; the cast assumes the
		// binder is a ServiceBinder of this service.
		AudioCacheService s = ((ServiceBinder<AudioCacheService>)svc.onBind(new Intent(app, AudioCacheService.class))).getService();
		assertSame(svc, s);
		// Each item setter works on the service's current cacheMap; setItemFlag(u, true) is what
		// makes isDownloaded(u) true below, and w is never touched, so it is not cached.
		s.setItemStatus("u", Status.QUEUED);
		s.setItemStatusAt("v", 3, Status.DOWNLOADING);
		s.setItemFlag("u", true);
		s.setItemIndex("u", 2);
		s.cacheMap.setPath("u", s.cacheMap.createPath("u"));
		assertTrue(s.isCached("u") && s.isDownloaded("u") && !s.isDownloaded("v") && !s.isCached("w"));
		assertEquals(Status.QUEUED, s.getItem("u").status);
		assertEquals(2, s.getItem("u").index);
		assertEquals(Status.DOWNLOADING, s.getItem("v").status);
		assertEquals(3, s.getItem("v").index);
		// The item path must sit directly in the cache directory, and its last segment must equal
		// what getItemFileName returns.
		File path = new File(s.getItemPath("u"));
		assertEquals(s.getCacheDirectory(), path.getParent());
		assertEquals(path.getName(), s.getItemFileName("u"));
		// Two URIs must get different paths, or their cached files would overwrite each other.
		assertNotEquals(s.cacheMap.createPath("u"), s.cacheMap.createPath("v"));
		// The two status setters each send STATUS_CHANGE in call order; take removes u's
		// broadcast, so the second await gets v's.
		assertEquals("u", await("STATUS_CHANGE").getStringExtra(X + "FILE"));
		Intent v = await("STATUS_CHANGE");
		assertEquals("v", v.getStringExtra(X + "FILE"));
		assertEquals("DOWNLOADING", v.getStringExtra(X + "STATUS"));
	}
	
	@Test
	public void switchCacheLoadsFileMergedWithWhatCameMeanwhile() throws Exception
	{
		// Capacity 8; the map is written to the app-private file t2 so the loader has something to
		// read.
		AudioCacheMap saved = new AudioCacheMap(8, null);
		saved.setDownloaded("a", true);
		saved.setStatus("b", Status.ERROR);
		saved.write(app.openFileOutput("t2", 0));
		// switchCache does not read the file itself: it starts AudioCacheLoader, and until that
		// runs the map is empty, as the isCached check shows.
		svc.switchCache("t2", false);
		// This change is made before the load runs and is still QUEUED after LOADED, so the loaded
		// map is merged under changes made in the meantime and does not replace them.
		svc.setItemStatus("b", Status.QUEUED);
		assertFalse(svc.isCached("a"));
		run(AudioCacheLoader.class);
		assertEquals("t2", await("LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(svc.isDownloaded("a"));
		assertEquals(Status.QUEUED, svc.getItem("b").status);
		// a missing file, then one that cannot be read
		Files.write(app.getFileStreamPath("bad").toPath(), new byte[] { 0, 0, 0, 8, 0, 0, 0, 1, 0, 1, 'a', 0, 0, 0, 0, 1, 'x' });
		// Both names must end in ERROR: none because the file does not exist, and bad because its
		// contents cannot be read as a map.
		for (String name : new String[] { "none", "bad" }) {
			svc.switchCache(name, false);
			run(AudioCacheLoader.class);
			await("ERROR");
		}
	}
	
	@Test
	public void saveCacheWritesFileOnlyIfChangedAndLoadCacheReadsItBack() throws Exception
	{
		// t3 has no file yet, so this first load ends in ERROR.
		svc.switchCache("t3", false);
		// the load of the missing file must end before LOAD_CACHE of that file is taken
		run(AudioCacheLoader.class);
		await("ERROR");
		// One intent is reused for every save; ONLY_IF_CHANGED makes the service skip the save
		// when nothing changed since the last one.
		Intent save = new Intent(A + "SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true);
		command(save);
		// Nothing changed since the failed load, so no AudioCacheSaver was started.
		assertNull(shadowOf(app).getNextStartedService());
		svc.setItemFlag("k", true);
		svc.setItemStatus("k", Status.DOWNLOADED);
		command(save);
		// a change while the save runs is still unsaved after it
		Thread.sleep(2);
		svc.setItemStatus("k", Status.READY);
		run(AudioCacheSaver.class);
		assertEquals("t3", await("SAVED").getStringExtra(X + "FILENAME"));
		// The saved file records k as downloaded, even though k's status was set to READY after
		// the save began.
		assertTrue(AudioCacheMap.read(app.openFileInput("t3")).isDownloaded("k"));
		// The READY set during the previous save still counts as unsaved, so this save is not
		// skipped and run() finds a saver.
		command(save);
		run(AudioCacheSaver.class);
		await("SAVED");
		// Kept so the test can show that LOAD_CACHE replaces the map object instead of updating it
		// in place.
		AudioCacheMap before = svc.cacheMap;
		command(new Intent(A + "LOAD_CACHE").putExtra(X + "FILENAME", "t3"));
		run(AudioCacheLoader.class);
		await("LOADED");
		assertNotSame(before, svc.cacheMap);
		assertTrue(svc.isDownloaded("k"));
	}
	
	@Test
	public void deleteOfDownloadedEntryDeletesItsFile() throws Exception
	{
		File file = file("d");
		svc.cacheMap.setPath("u", file.getPath());
		svc.setItemFlag("u", true);
		// DELETE is keyed by the entry's URI in FROM_URI; DELETED reports the removed file's path
		// in TO_PATH.
		command(new Intent(A + "DELETE").putExtra(X + "FROM_URI", "u"));
		assertEquals(file.getPath(), await("DELETED").getStringExtra(X + "TO_PATH"));
		assertFalse(file.exists() || svc.isDownloaded("u"));
		// The entry stays in the map, reset to READY and no longer downloaded.
		assertEquals(Status.READY, svc.getItem("u").status);
	}
	
	@Test
	public void entryPastSizeDeletesOldestFile() throws Exception
	{
		File file = file("o");
		// Capacity 1, so adding any second entry evicts old.
		AudioCacheMap small = new AudioCacheMap(1, null);
		small.setPath("old", file.getPath());
		// putCacheMap registers the map under t5, so switching to t5 makes it the current map
		// without running a loader first.
		AudioCacheService.putCacheMap("t5", small);
		svc.switchCache("t5", false);
		// Adding new past capacity 1 evicts old; because old has a path, its file is deleted and
		// DELETED names old in FROM_URI.
		svc.setItemStatus("new", Status.QUEUED);
		assertEquals("old", await("DELETED").getStringExtra(X + "FROM_URI"));
		assertFalse(file.exists() || svc.isCached("old"));
		// a file that cannot be deleted, a folder with a file in it, gives an error
		svc.cacheMap.setPath("new", file("n").getParent());
		// newer evicts new; the failed delete sends an ERROR whose message is
		// unable_to_delete_file formatted with the directory's path.
		svc.setItemStatus("newer", Status.QUEUED);
		assertEquals(app.getString(R.string.unable_to_delete_file, app.getCacheDir().getPath()), await("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
	}
	
	@Test
	public void downloadForOtherCacheFileIsRecordedThere() throws Exception
	{
		// An empty cache file o6, separate from the service's current cache.
		new AudioCacheMap(8, null).write(app.openFileOutput("o6", 0));
		// A FileDownloader DOWNLOADED broadcast that names o6 in AUDIO_CACHE_FILENAME, so the
		// record belongs to that file and not to the current map.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pinewoodsoft.SynthSounds.FileDownloader.broadcast.DOWNLOADED")
			.putExtra(X + "FROM_URI", "u").putExtra(X + "TO_PATH", "/p").putExtra(X + "AUDIO_CACHE_FILENAME", "o6"));
		// LocalBroadcastManager delivers through the main looper, so the looper must be idled
		// before the service reacts and starts AudioCacheUpdater.
		shadowOf(Looper.getMainLooper()).idle();
		run(AudioCacheUpdater.class);
		assertEquals("/p", await("DOWNLOADED").getStringExtra(X + "TO_PATH"));
		AudioCacheMap other = AudioCacheMap.read(app.openFileInput("o6"));
		assertTrue(other.isDownloaded("u"));
		assertEquals("/p", other.getPath("u"));
		// Only o6 records u; the service's current map never gets it.
		assertFalse(svc.isCached("u"));
	}
	
	@Test
	public void mergeLoadOfMissingFileMarksItNotFound() throws Exception
	{
		// The loader is built directly, not through switchCache, with MERGE_AND_DELETE set and a
		// file name that does not exist.
		Intent load = new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "t7").putExtra(X + "MERGE_AND_DELETE", true);
		assertFalse(AudioCacheService.isNotFound(app, "t7"));
		Robolectric.buildService(AudioCacheLoader.class, load).create().startCommand(0, 1);
		// The result may not be ready right after startCommand, so the test polls isNotFound while
		// idling the looper.
		Broadcasts.until(() -> AudioCacheService.isNotFound(app, "t7"));
	}
	
	@Test
	public void downloadRunsThroughFileDownloaderIntoTheCacheUnderANotification() throws Exception
	{
		// Closing the server at the end also releases any slow response it is holding.
		try (SoundServer server = new SoundServer()) {
			String a = server.uri("a.wav"), b = server.uri("b.wav"), missing = server.uri("missing.wav");
			// t9 has no file, so its load ends in ERROR before any download starts.
			svc.switchCache("t9", false);
			run(AudioCacheLoader.class);
			await("ERROR");
			// After a's download the service must send this broadcast; it is checked as the first
			// broadcast the app sent.
			PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
			// a is asked for first with autoplay, then b; b stays QUEUED until a's FileDownloader
			// run ends.
			command(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", a).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
			command(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", b));
			assertEquals(Status.QUEUED, svc.getItem(b).status);
			run(FileDownloader.class);
			assertEquals(a, await("DOWNLOADING").getStringExtra(X + "FROM_URI"));
			Intent downloaded = await("DOWNLOADED");
			assertEquals(a, downloaded.getStringExtra(X + "FROM_URI"));
			assertArrayEquals(SoundServer.SOUND, Files.readAllBytes(new File(downloaded.getStringExtra(X + "TO_PATH")).toPath()));
			assertTrue(svc.isDownloaded(a));
			assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
			NotificationManager notifications = app.getSystemService(NotificationManager.class);
			// With b still queued, the notification remains and shows a's file name as its text.
			assertEquals(svc.getItemFileName(a), shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)).getContentText());
			// b's run empties the queue, so the service leaves the foreground and the notification
			// is removed.
			run(FileDownloader.class);
			assertEquals(b, await("DOWNLOADED").getStringExtra(X + "FROM_URI"));
			assertTrue(shadowOf(svc).isForegroundStopped());
			assertEquals(0, shadowOf(notifications).size());
			// The end of the queue starts a save of t9, which records b as downloaded.
			run(AudioCacheSaver.class);
			await("SAVED");
			assertTrue(AudioCacheMap.read(app.openFileInput("t9")).isDownloaded(b));
			// a is already downloaded, so the answer is ALREADY_IN_CACHE with the cached path.
			command(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", a));
			assertEquals(svc.getItemPath(a), await("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
			// a cache hit shows no notification, so the next download's end still stops it and saves
			assertTrue(shadowOf(svc).isForegroundStopped());
			// with OVERWRITE a stale cached file is downloaded again
			Files.write(new File(svc.getItemPath(a)).toPath(), new byte[1]);
			command(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", a).putExtra(X + "OVERWRITE", true));
			run(FileDownloader.class);
			assertArrayEquals(SoundServer.SOUND, Files.readAllBytes(new File(await("DOWNLOADED").getStringExtra(X + "TO_PATH")).toPath()));
			run(AudioCacheSaver.class);
			await("SAVED");
			// The server answers missing.wav with 404; the item ends in ERROR, and the service
			// still leaves the foreground and saves.
			command(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", missing));
			run(FileDownloader.class);
			assertTrue(await("ERROR").getStringExtra(X + "FILE").contains("404"));
			assertEquals(Status.ERROR, svc.getItem(missing).status);
			assertTrue(shadowOf(svc).isForegroundStopped());
			run(AudioCacheSaver.class);
			await("SAVED");
		}
	}
	
	// a read counts as a use; a written map reads back with its size and order
	@Test
	public void mapEvictsLeastRecentlyUsedMergeLetsOtherWinAndReadKeepsBoth() throws Exception
	{
		// Two maps with capacity 2 each.
		AudioCacheMap map = new AudioCacheMap(2, null), other = new AudioCacheMap(2, null);
		map.setIndex("a", 1);
		map.setIndex("b", 1);
		// a is now more recent than b, so adding c evicts b.
		map.getItem("a");
		map.setIndex("c", 1);
		assertFalse(map.isCached("b"));
		other.setIndex("a", 9);
		// The merge sets a's index to 9, the other map's value winning over 1, and also counts as
		// a use of a.
		map.merge(other);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		map.write(bytes);
		map = AudioCacheMap.read(new ByteArrayInputStream(bytes.toByteArray()));
		// The read-back map holds c and a with a newer, so d evicts c; this shows the capacity and
		// the order both survived the write.
		map.setIndex("d", 1);
		assertFalse(map.isCached("c"));
		assertEquals(9, map.getItem("a").index);
	}
}
