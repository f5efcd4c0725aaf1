package com.bralefen.SynthSounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The start, run by mvn -B -ntp -Pexample test: Robolectric hosts the app, and this does the part
 * of Android's work that Robolectric leaves out, handing each service intent that the app starts
 * to that service. It starts the audio cache, binds it, switches it to a cache file, downloads two
 * files served on 127.0.0.1, then asks the playlist manager to load a playlist. It prints each
 * local broadcast that the app sends, and the files written.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	static final String PINEWOOD = "com.pinewoodsoft.SynthSounds.";
	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, ServiceController<?>> services = new HashMap<>();
	int startId;
	
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception
	{
		new Broadcasts(actions())
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				System.out.println("broadcast " + describe(intent));
			}
			
		};
		
		try (SoundServer server = new SoundServer()) {
			ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class, new Intent(PINEWOOD + "AudioCache.action.START")).create().startCommand(0, ++startId);
			AudioCacheService service = ((ServiceBinder<AudioCacheService>)cache.get().onBind(new Intent(app, AudioCacheService.class))).getService();
			service.switchCache("example.cache", false);
			handOn();
			
			for (String name : new String[] { "kick.wav", "snare.wav" })
				cache.withIntent(new Intent(PINEWOOD + "AudioCache.action.DOWNLOAD").putExtra(PINEWOOD + "extra.FROM_URI", server.uri(name))).startCommand(0, ++startId);
			handOn();
			
			app.startService(Audio299925_PlaylistManager.loadIntent(app, "playlist.json"));
			handOn();
			
			for (File folder : new File[] { app.getFilesDir(), new File(service.getCacheDirectory()) }) {
				for (File file : folder.listFiles())
					System.out.println("file " + file + " (" + file.length() + " bytes)");
			}
		}
	}
	
	/**
	 * Hands each started service intent to its service, one instance a service as on Android,
	 * until a second passes with nothing new.
	 */
	void handOn() throws Exception
	{
		for (int quiet = 0; quiet < 50; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				++quiet;
				Thread.sleep(20);
				continue;
			}
			quiet = 0;
			System.out.println("start " + describe(intent));
			String name = intent.getComponent().getClassName();
			ServiceController<?> controller = services.get(name);
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>)Class.forName(name), intent).create();
				services.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}
	
	static String[] actions()
	{
		String prefix = Audio299925_PlaylistManager.getPrefix() + "broadcast.";
		return new String[] {
			PINEWOOD + "AudioCache.broadcast.STATUS_CHANGE", PINEWOOD + "AudioCache.broadcast.DOWNLOADING", PINEWOOD + "AudioCache.broadcast.DOWNLOADED",
			PINEWOOD + "AudioCache.broadcast.ALREADY_IN_CACHE", PINEWOOD + "AudioCache.broadcast.LOADED", PINEWOOD + "AudioCache.broadcast.SAVED",
			PINEWOOD + "AudioCache.broadcast.CANCELLED", PINEWOOD + "AudioCache.broadcast.DELETED", PINEWOOD + "AudioCache.broadcast.ERROR",
			FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED,
			FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR,
			PINEWOOD + "AudioCacheSaver.broadcast.SAVED", PINEWOOD + "AudioCacheSaver.broadcast.ERROR",
			PINEWOOD + "AudioCacheLoader.broadcast.LOADED", PINEWOOD + "AudioCacheLoader.broadcast.FILE_NOT_FOUND", PINEWOOD + "AudioCacheLoader.broadcast.ERROR",
			PINEWOOD + "AudioCacheUpdater.broadcast.SAVED", PINEWOOD + "AudioCacheUpdater.broadcast.ERROR",
			prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED", prefix + "PLAYLIST_NOT_LOADED", prefix + "ERROR"
		};
	}
	
	/**
	 * The component or action, then each extra, with the package prefixes left out.
	 */
	static String describe(Intent intent)
	{
		StringBuilder text = new StringBuilder(intent.getAction() != null ? intent.getAction() : "");
		if (intent.getComponent() != null)
			text.append(" to ").append(intent.getComponent().getShortClassName());
		if (intent.getExtras() != null) {
			for (String key : intent.getExtras().keySet())
				text.append(' ').append(key.replaceAll(".*\\.", "")).append('=').append(intent.getExtras().get(key));
		}
		
		return text.toString().replace(PINEWOOD, "").replace("com.bralefen.SynthSounds.", "");
	}
	
}
