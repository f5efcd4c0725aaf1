package com.bralefen.SynthSounds;

/**
 * One entry of the audio cache: the path of its file, whether that file was downloaded, its
 * status and its index.
 */
public class CacheItem
{
	public enum Status
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}
	
	public String path = "";
	public boolean downloaded;
	public Status status = Status.READY;
	public int index = -1;
	
	/**
	 * A new entry with no path, not downloaded, READY and at no index.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
	
}
