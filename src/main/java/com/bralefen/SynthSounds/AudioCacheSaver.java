package com.bralefen.SynthSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name, then broadcasts SAVED,
 * or ERROR, with FILENAME. It is started with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheSaver
	extends IntentService
{
	
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		startForeground(R.id.audio_cache_saver_notification,
			new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_upload).build());
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FILENAME");
		Intent result = new Intent("com.pinewoodsoft.SynthSounds.AudioCacheSaver.broadcast.SAVED");
		
		try {
			AudioCacheService.getCacheMap(filename).write(openFileOutput(filename, MODE_PRIVATE));
		}
		catch (IOException ex) {
			result.setAction("com.pinewoodsoft.SynthSounds.AudioCacheSaver.broadcast.ERROR");
		}
		
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.pinewoodsoft.SynthSounds.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
	
}
