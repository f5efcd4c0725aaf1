package com.bralefen.SynthSounds;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps a source URI (the key) to its CacheItem. It holds at most size entries: past that, the
 * least recently used entry is dropped, and its file, if there is one, is deleted, which
 * deleteListener hears of. Reading or setting an entry counts as a use. The methods are
 * synchronized because AudioCacheSaver and AudioCacheUpdater use a map on their worker threads
 * while the service uses it on the main thread.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onFileDeleted(String key, String path, boolean deleted);
	}
	
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	AudioCache.StatusListener statusListener;
	DeleteListener deleteListener;
	
	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items =
		new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				if (size() <= AudioCacheMap.this.maxSize)
					return false;
				
				deleteFile(eldest.getKey(), eldest.getValue().path);
				
				return true;
			}
			
		};
	
	public AudioCacheMap(int size, DeleteListener deleteListener)
	{
		this.maxSize = size;
		this.deleteListener = deleteListener;
	}
	
	private void deleteFile(final String key, final String path)
	{
		if (new File(path).exists()) {
			FileDeleter fileDeleter = new FileDeleter(
				new FileDeleter.FileDeleteCallback()
				{
					@Override
					public final void onDeleteResult(boolean deleted)
					{
						// A map read by a service, or left behind by onDestroy, has no listener.
						if (deleteListener != null)
							deleteListener.onFileDeleted(key, path, deleted);
					}
					
				});
			fileDeleter.execute(path);
		}
	}
	
	/**
	 * A missing entry is created.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			this.items.put(key, item);
		}
		
		return item;
	}
	
	public synchronized boolean isCached(String key)
	{
		return this.items.containsKey(key);
	}
	
	public synchronized boolean isDownloaded(String key)
	{
		return getItem(key).downloaded;
	}
	
	/**
	 * A missing entry gives CacheItem.empty() and is not created.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = this.items.get(key);
		
		return (item != null) ? item : CacheItem.empty();
	}
	
	public synchronized String getPath(String key)
	{
		return getItem(key).path;
	}
	
	public synchronized void setPath(String key, String path)
	{
		item(key).path = path;
	}
	
	/**
	 * The file is named by the name-based UUID of the URI, so distinct URIs give distinct files.
	 */
	public String createPath(String key)
	{
		return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
	}
	
	/**
	 * The last part of the entry's path, or empty when it has none.
	 */
	public synchronized String getFileName(String key)
	{
		return new File(getPath(key)).getName();
	}
	
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "SynthSounds/AudioCache").getPath();
	}
	
	public synchronized void setStatus(String key, CacheItem.Status status)
	{
		item(key).status = status;
		
		if (this.statusListener != null)
			this.statusListener.onStatusChanged(key, status);
	}
	
	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		item(key).downloaded = downloaded;
	}
	
	public synchronized void setIndex(String key, int index)
	{
		item(key).index = index;
	}
	
	/**
	 * Sets the status of the entry for value, which stands at index.
	 */
	public synchronized void setStatusAt(String value, int index, CacheItem.Status status)
	{
		item(value).index = index;
		setStatus(value, status);
	}
	
	/**
	 * Takes in other's entries as the most recently used. Where both hold a key, other's entry
	 * wins.
	 */
	public synchronized void merge(AudioCacheMap other)
	{
		synchronized (other) {
			this.items.putAll(other.items);
		}
	}
	
	/**
	 * Writes the size and the entries, least recently used first, and closes the stream.
	 */
	public synchronized void write(OutputStream stream) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream))) {
			out.writeInt(this.maxSize);
			out.writeInt(this.items.size());
			for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.status.name());
				out.writeInt(item.index);
			}
		}
	}
	
	/**
	 * Reads a map that write wrote, with no listeners, and closes the stream.
	 */
	public static AudioCacheMap read(InputStream stream) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(stream))) {
			AudioCacheMap cacheMap = new AudioCacheMap(in.readInt(), null);
			for (int count = in.readInt(); count > 0; --count) {
				CacheItem item = cacheMap.item(in.readUTF());
				item.path = in.readUTF();
				item.downloaded = in.readBoolean();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.index = in.readInt();
			}
			
			return cacheMap;
		}
	}
	
}
