package com.bralefen.SynthSounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the callback on the main thread whether it was
 * deleted.
 */
public class FileDeleter
	extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onDeleteResult(boolean deleted);
	}
	
	private final FileDeleteCallback callback;
	
	public FileDeleter(FileDeleteCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean deleted)
	{
		this.callback.onDeleteResult(deleted);
	}
	
}
