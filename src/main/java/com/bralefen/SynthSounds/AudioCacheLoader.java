package com.bralefen.SynthSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the app's file FILENAME into a map and registers it under that name, then broadcasts
 * LOADED, FILE_NOT_FOUND for a missing file, or ERROR for one it cannot read. The request's
 * extras go back with the result.
 */
public class AudioCacheLoader
	extends IntentService
{
	
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FILENAME");
		Intent result = new Intent("com.pinewoodsoft.SynthSounds.AudioCacheLoader.broadcast.LOADED");
		
		try {
			AudioCacheService.putCacheMap(filename, AudioCacheMap.read(openFileInput(filename)));
		}
		catch (FileNotFoundException ex) {
			result.setAction("com.pinewoodsoft.SynthSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		}
		catch (Exception ex) {
			// an unreadable file can also fail as a RuntimeException, e.g. an unknown status name
			result.setAction("com.pinewoodsoft.SynthSounds.AudioCacheLoader.broadcast.ERROR");
		}
		
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
	
}
