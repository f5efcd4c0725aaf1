package com.bralefen.SynthSounds;

/**
 * The audio cache that AudioCacheService implements.
 */
public interface AudioCache
{
	/**
	 * Hears of every status change. The path is the entry's key, its source URI.
	 */
	interface StatusListener
	{
		void onStatusChanged(String path, CacheItem.Status newStatus);
	}
	
}
