package com.bralefen.SynthSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Handles SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME, in its registered map or else in the file, and saves it. Then it
 * broadcasts SAVED, or ERROR, with the request's extras. It is started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater
	extends IntentService
{
	
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		startForeground(R.id.audio_cache_updater_notification,
			new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done).build());
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.KEY");
		Intent result = new Intent("com.pinewoodsoft.SynthSounds.AudioCacheUpdater.broadcast.SAVED");
		
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null)
				cacheMap = AudioCacheMap.read(openFileInput(filename));
			
			cacheMap.setDownloaded(key, true);
			cacheMap.setPath(key, intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.PATH"));
			cacheMap.write(openFileOutput(filename, MODE_PRIVATE));
		}
		catch (Exception ex) {
			// as in AudioCacheLoader, an unreadable file can fail as a RuntimeException
			result.setAction("com.pinewoodsoft.SynthSounds.AudioCacheUpdater.broadcast.ERROR");
		}
		
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
	
}
