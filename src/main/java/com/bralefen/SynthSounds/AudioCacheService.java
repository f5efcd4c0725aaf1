/*
 * Keeps a map of downloaded audio files for the current cache file, and drives four worker
 * services (a downloader, a saver, a loader and an updater) through intents. Requests come in
 * through onStartCommand actions or through bound calls such as downloadFile, saveCache and
 * startLoader. Four inner receivers, registered in onCreate, get the workers' local broadcasts
 * back. They update the current AudioCacheMap, keep pendingDownloads and activeDownloads in step,
 * and rebroadcast AudioCache actions to the app. A static cacheMaps registry, keyed by cache
 * filename, holds the maps handed to the saver and the maps taken back from the loader. A
 * foreground notification lasts while any download counts as active. When the count falls to zero,
 * the current cache is saved if it changed and the notification is removed.
 */
package com.bralefen.SynthSounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCache accessors below pass straight through to cacheMap. Each returns a neutral value
 * ("", false or CacheItem.empty()) once onDestroy has set cacheMap to null.
 */
public class AudioCacheService
	extends Service
	implements AudioCache
{
	/**
	 * Assigned in onCreate, and every broadcast helper sends through it, so no broadcast can be
	 * sent before onCreate. Local broadcasts reach only receivers inside this process.
	 */
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on every map this service makes current. A deletion the map reports becomes a DELETED
	 * broadcast carrying key and path, or an ERROR broadcast whose message has the path formatted
	 * into the string resource.
	 */
	private AudioCacheMap.DeleteListener cacheCallback =
		new AudioCacheMap.DeleteListener()
		{
			@Override
			public final void onFileDeleted(String key, String path, boolean deleted)
			{
				if (deleted)
					broadcastDeleted(key, path);
				else
					broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
			
		};
	
	// map of the current cache file
	AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheCallback);
	
	// maps per cache file
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * There are unsaved changes when the last change is newer than the last save. For example, a
	 * change at 1000 and a save at 900 gives true. lastChangeMillis is stamped on every status
	 * change and after a load or merge. lastSaveMillis takes saveStartMillis, the time the saver
	 * was started, only when a SAVED broadcast matches savingFilename, so a change made while the
	 * save runs still counts as unsaved.
	 */
	private long lastSaveMillis;
	private long lastChangeMillis;
	private long saveStartMillis;
	
	/**
	 * Each downloadFile call that really starts a download increments this once. Terminal
	 * broadcasts for the current file or a pending path decrement it.
	 */
	private int activeDownloads;
	
	/**
	 * Holds source paths (the FROM_URI keys) whose download was started or reported as
	 * downloading. It is an ArraySet, so adding the same path twice keeps one entry. It is created
	 * lazily and set back to null when its last entry is removed, so null means nothing is
	 * pending.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * Name of the cache file the saver was last started for; "" means no save is in progress.
	 * startSaver drops a request for this same name, and the saver receiver ignores broadcasts for
	 * any other name, so a newer save under another name takes over the tracking.
	 */
	private String savingFilename;
	/**
	 * The same as savingFilename, but for the loader. It is cleared by LOADED for the current
	 * file, and by CANCELLED, FILE_NOT_FOUND or ERROR for this name.
	 */
	private String loadingFilename;
	/**
	 * A cache file to load once the running save ends. Each saver outcome starts a loader for it
	 * and clears it. startLoader and the LOADED handler also clear it when they handle that same
	 * name, so the file is never loaded twice.
	 */
	private String pendingFilename = "";
	
	/**
	 * Name of the cache file that cacheMap belongs to; it is "" until switchCache runs. It is the
	 * fallback for SAVE_CACHE and LOAD_CACHE, and it tags each download so FileDownloaderReceiver
	 * can tell results for this file from results for others.
	 */
	String currentFilename = "";
	
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so each PROGRESS update changes the same notification rather than
	 * creating a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Each receiver is created and registered once in onCreate. onDestroy unregisters a receiver
	 * only when it is non-null, then sets it to null.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Optional outside listener, told of each status change after the service's own STATUS_CHANGE
	 * broadcast; null means none.
	 */
	private StatusListener listener;
	/**
	 * Attached to every map made current. Because it stamps lastChangeMillis, any status change at
	 * all, QUEUED or READY included, makes hasUnsavedChanges true until the next successful save.
	 */
	private StatusListener internalListener =
		new StatusListener()
		{
			@Override
			public final void onStatusChanged(String path, CacheItem.Status newStatus)
			{
				lastChangeMillis = System.currentTimeMillis();
				broadcastAudioCacheStatus(newStatus, path);
				
				if (listener != null)
					listener.onStatusChanged(path, newStatus);
			}
		};
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// On API 26 and above a notification needs a channel. The id "audio_cache" must match the
		// one getNotificationBuilder uses. Low importance, hidden on the lock screen, with no
		// badge, lights or vibration, keeps download progress quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			NotificationChannel mChannel = new NotificationChannel(
					channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			
			notificationManager.createNotificationChannel(mChannel);
		}
		
		// The field initializer has already built a map, so a new one is made here only if the
		// field is null or is the shared EMPTY map. The status listener is attached here in either
		// case.
		if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
			this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheCallback);
		
		this.cacheMap.statusListener = internalListener;
		
		// Every receiver is registered for the default category; the four filters cover every
		// action that its onReceive branches on. Since registration happens in onCreate,
		// broadcasts sent before the service exists are not seen.
		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pinewoodsoft.SynthSounds.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.pinewoodsoft.SynthSounds.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.pinewoodsoft.SynthSounds.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.pinewoodsoft.SynthSounds.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.pinewoodsoft.SynthSounds.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
				broadcastManager.registerReceiver(this.downloaderReceiver, filter);
		}
		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pinewoodsoft.SynthSounds.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.pinewoodsoft.SynthSounds.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.pinewoodsoft.SynthSounds.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				broadcastManager.registerReceiver(this.saverReceiver, filter);
				// "" marks no save running. The first startSaver for any non-empty name then
				// passes the same-name check.
				this.savingFilename = "";
			}
		}
		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pinewoodsoft.SynthSounds.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.pinewoodsoft.SynthSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.pinewoodsoft.SynthSounds.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.pinewoodsoft.SynthSounds.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				broadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFilename = "";
			}
		}
		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pinewoodsoft.SynthSounds.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.pinewoodsoft.SynthSounds.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.pinewoodsoft.SynthSounds.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				broadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}
		
	}
	
	/**
	 * Dispatches on the intent action and always returns START_NOT_STICKY, so the system does not
	 * restart the service on its own after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		// START and SET_ITEM do no work here. Starting the service is enough for onCreate to
		// register the receivers and create the map.
		if (action.equals("com.pinewoodsoft.SynthSounds.AudioCache.action.START")) {
			// nothing to do
		}
		else if (action.equals("com.pinewoodsoft.SynthSounds.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFilename; if both are empty,
			// startSaver ignores the request. With ONLY_IF_CHANGED true the save runs only when
			// hasUnsavedChanges; the default of false always saves.
			if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
				filename = this.currentFilename;
			
			// check if it has unsaved changes
			if (!intent.getBooleanExtra("com.pinewoodsoft.SynthSounds.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				saveCache(filename);
		}
		else if (action.equals("com.pinewoodsoft.SynthSounds.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FILENAME");
			// The same fallback as SAVE_CACHE. startLoader then drops the request if that name is
			// already loading.
			if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
				filename = this.currentFilename;
			
			startLoader(filename);
		}
		else if (action.equals("com.pinewoodsoft.SynthSounds.AudioCache.action.SET_ITEM")) {
			// nothing to do
		}
		else if (action.equals("com.pinewoodsoft.SynthSounds.AudioCache.action.DOWNLOAD")) {
			// FROM_URI is the key of the download. If it is missing or empty, downloadFile returns
			// false and nothing starts.
			String fromPath = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.pinewoodsoft.SynthSounds.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.pinewoodsoft.SynthSounds.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.pinewoodsoft.SynthSounds.extra.AUTOPLAY_INTENT");
			
			downloadFile(fromPath, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.pinewoodsoft.SynthSounds.AudioCache.action.DELETE")) {
			// Removes the cached file for the FROM_URI key; the result arrives later as a DELETED
			// or ERROR broadcast.
			String fromPath = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FROM_URI");
			
			deleteCachedFile(fromPath);
		}
		
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * The title always reads "downloading". Only the content text and the progress bar change
	 * later. Ongoing keeps the user from swiping it away, and alert-once stops each progress
	 * update from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (this.notificationBuilder == null) {
			this.notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					// Set required fields, including the small icon and the notification title
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		
		return this.notificationBuilder;
	}
	
	/**
	 * Called once for each download that downloadFile really starts, and each call increments
	 * activeDownloads. The one notification id means a newer notification replaces the older.
	 */
	private void showForegroundNotification(Notification notification)
	{
		++this.activeDownloads;
		
		// Uses the same notification id that the PROGRESS handler passes to notify, so progress
		// updates replace this foreground notification in place.
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Called from onDestroy and whenever the last active download ends. It does nothing when
	 * nothing changed since the last successful save, and startSaver also ignores an empty
	 * currentFilename.
	 */
	private void saveCurrentCache()
	{
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cacheMap);
		}
	}
	
	/**
	 * Unlike saveCurrentCache, this saves whether or not anything changed since the last save.
	 */
	final void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}
	
	/**
	 * The saver intent carries only the filename. putCacheMap runs first, so the map is registered
	 * under that name in cacheMaps before the saver starts. ContextCompat.startForegroundService
	 * uses startForegroundService on API 26 and above, and startService below that.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0) {
			if (cacheMap != null) {
				// A second request for the name already being saved is dropped, and its newer
				// changes wait for a later save. saveStartMillis is stamped at launch, before the
				// saver runs.
				if (!filename.equals(savingFilename)) {
					Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
					
					putCacheMap(filename, cacheMap);
					serviceIntent.putExtra("com.pinewoodsoft.SynthSounds.extra.FILENAME", filename);
					this.savingFilename = filename;
					this.saveStartMillis = System.currentTimeMillis();
					
					ContextCompat.startForegroundService(this, serviceIntent);
				}
			}
		}
	}
	
	/**
	 * Empty names and the name already loading are ignored. Clearing a matching pendingFilename
	 * stops the saver receiver from starting the same load again once the save ends.
	 */
	final void startLoader(String filename)
	{
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(this.loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.pinewoodsoft.SynthSounds.extra.FILENAME", filename);
				this.loadingFilename = filename;
				startService(intent);
				
				if (filename.equals(this.pendingFilename))
					this.pendingFilename = "";
			}
		}
	}
	
	/**
	 * Static, so the registry outlives any one service instance. A null map removes the entry, and
	 * a null or empty name is ignored. The null checks matter because ConcurrentHashMap throws on
	 * a null key or value.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			
			if (cacheMaps != null) {
				if (cacheMap != null)
					cacheMaps.put(filename, cacheMap);
				else
					cacheMaps.remove(filename);
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, for an unknown name, and before any map has been
	 * registered.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap cacheMap = null;
		
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			cacheMap = cacheMaps.get(filename);
		
		return cacheMap;
	}
	
	/**
	 * With no map registered for the name, a fresh map is made current and registered, and a
	 * loader is started. With one registered, it gets this service's listeners, and when deleteOld
	 * is set, merge is called on it with the old current map. For example, moving from "a" to "b"
	 * with "b" registered calls b.merge(a's map), then makes "b" current. currentFilename changes
	 * last in both cases.
	 */
	final void switchCache(String filename, boolean deleteOld)
	{
		AudioCacheMap newCacheMap = getCacheMap(filename);
		if (newCacheMap == null) {
			this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheCallback);
			this.cacheMap.statusListener = internalListener;
			putCacheMap(filename, this.cacheMap);
			
			startLoader(filename);
		}
		else {
			newCacheMap.deleteListener = cacheCallback;
			newCacheMap.statusListener = internalListener;
			if (deleteOld && this.cacheMap != null && newCacheMap != this.cacheMap)
				newCacheMap.merge(this.cacheMap);
			
			this.cacheMap = newCacheMap;
		}
		
		this.currentFilename = filename;
	}
	
	private boolean hasUnsavedChanges()
	{
		// Both stamps start at 0, so a new instance with no status change yet has no unsaved
		// changes.
		return this.lastChangeMillis > this.lastSaveMillis;
	}
	
	/**
	 * Also called for DOWNLOADING broadcasts; because the set keeps one entry per path,
	 * downloadFile's own add and that later one leave a single entry.
	 */
	private void addPendingDownload(String path)
	{
		if (this.pendingDownloads == null)
			this.pendingDownloads = new ArraySet<>();
		
		this.pendingDownloads.add(path);
	}
	
	final boolean isDownloadPending(String path)
	{
		return (this.pendingDownloads != null && path != null && this.pendingDownloads.contains(path));
	}
	
	// download the file if it's not already in cache
	public final boolean downloadIfNeeded(String fromPath)
	{
		return downloadFile(fromPath, false, false, null);
	}
	
	// start the download unless one is pending or, without overwrite, the file is already in cache
	public final boolean downloadFile(String fromPath, boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent)
	{
		// A path already pending counts as success at once. No second download starts and
		// activeDownloads is not incremented again.
		if (isDownloadPending(fromPath))
			return true;
		
		if (this.cacheMap == null)
			return false;
		
		if (fromPath == null || fromPath.length() == 0)
			return false;
		
		// The cache is trusted only if the file still exists. If the entry is recorded but the
		// file is gone, the code falls through and downloads again. On a hit, the status becomes
		// READY and ALREADY_IN_CACHE is broadcast, with no notification and no change to the
		// counter.
		if (!overwrite && this.cacheMap.isCached(fromPath)) {
			String toPath = this.cacheMap.getPath(fromPath);
			
			File file = new File(toPath);
			if (file.exists()) {
				this.cacheMap.setStatus(fromPath, CacheItem.Status.READY);
				
				broadcastAlreadyInCache(fromPath, toPath);
				
				return true;
			}
		}
		
		// Checked before the notification is shown, so a failed start never increments
		// activeDownloads.
		if (NetworkUtils.isAvailable() == false)
			return false;
		
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		
		showForegroundNotification(notification);
		
		// Through internalListener, this stamps lastChangeMillis and broadcasts STATUS_CHANGE
		// before the worker starts.
		this.cacheMap.setStatus(fromPath, CacheItem.Status.QUEUED);
		
		// create the cache dir recursively if needed
		File dir = new File(this.cacheMap.getDirectory());
		// The result of mkdirs is ignored. It also returns false when the directory already
		// exists.
		dir.mkdirs();
		
		// The destination is created and stored in the map first; the TO_PATH extra is then read
		// back from the map, so the worker and the map agree on it.
		String toPath = this.cacheMap.createPath(fromPath);
		this.cacheMap.setPath(fromPath, toPath);
		
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		
		downloadIntent.putExtra("com.pinewoodsoft.SynthSounds.extra.FROM_URI", fromPath);
		downloadIntent.putExtra("com.pinewoodsoft.SynthSounds.extra.TO_PATH", this.cacheMap.getPath(fromPath));
		downloadIntent.putExtra("com.pinewoodsoft.SynthSounds.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.pinewoodsoft.SynthSounds.extra.AUTOPLAY", autoplay);
		// Tags the download with the cache file that was current when it started. If the user
		// switches cache files before it ends, the receiver sees a different name and sends the
		// result to the updater.
		downloadIntent.putExtra("com.pinewoodsoft.SynthSounds.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
		
		downloadIntent.putExtra("com.pinewoodsoft.SynthSounds.extra.TIMESTAMP", System.currentTimeMillis());
		
		if (autoplayIntent != null)
			downloadIntent.putExtra("com.pinewoodsoft.SynthSounds.extra.AUTOPLAY_INTENT", autoplayIntent);
		
		downloadIntent.putExtra("com.pinewoodsoft.SynthSounds.extra.OVERWRITE", overwrite);
		
		ArrayList<String> mimeTypes = new ArrayList<>();
		mimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.pinewoodsoft.SynthSounds.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
		
		startService(downloadIntent);
		
		addPendingDownload(fromPath);
		
		return true;
	}
	
	/**
	 * Returns true whenever the key is cached. That includes an empty stored path, where nothing
	 * is done, and an asynchronous delete whose result is not yet known. When the file is already
	 * gone, the flag and status are reset directly and no DELETED broadcast is sent.
	 */
	public final boolean deleteCachedFile(final String path)
	{
		if (this.cacheMap == null || path == null || path.length() == 0)
			return false;
		
		if (this.cacheMap.isCached(path)) {
			final String filePath = this.cacheMap.getPath(path);
			if (filePath != null && filePath.length() > 0) {
				File file = new File(filePath);
				if (file.exists()) {
					// The callback reads the cacheMap field when it runs and resets the item's
					// downloaded flag and status only when the delete succeeded.
					FileDeleter fileDeleter = new FileDeleter(
							new FileDeleter.FileDeleteCallback()
							{
								@Override
								public final void onDeleteResult(boolean deleted)
								{
									if (deleted) {
										cacheMap.setDownloaded(path, false);
										cacheMap.setStatus(path, CacheItem.Status.READY);
										
										broadcastDeleted(path, filePath);
									}
									else {
										broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, filePath));
									}
								}
								
							});
					fileDeleter.execute(filePath);
				}
				else {
					this.cacheMap.setDownloaded(path, false);
					this.cacheMap.setStatus(path, CacheItem.Status.READY);
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	public final String getCacheDirectory()
	{
		return (this.cacheMap != null) ? cacheMap.getDirectory() : "";
	}
	
	public final CacheItem getItem(String key)
	{
		return (this.cacheMap != null) ? this.cacheMap.getItem(key) : CacheItem.empty();
	}
	
	public final boolean isDownloaded(String key)
	{
		return (this.cacheMap != null) ? this.cacheMap.isDownloaded(key) : false;
	}
	
	public final boolean isCached(String key)
	{
		return (this.cacheMap != null) ? this.cacheMap.isCached(key) : false;
	}
	
	/**
	 * The flag set here is the item's downloaded flag.
	 */
	public final void setItemFlag(String key, boolean flag)
	{
		if (this.cacheMap != null)
			this.cacheMap.setDownloaded(key, flag);
	}
	
	public final void setItemIndex(String key, int newIndex)
	{
		if (this.cacheMap != null)
			this.cacheMap.setIndex(key, newIndex);
	}
	
	public final void setItemStatus(String key, CacheItem.Status newStatus)
	{
		if (this.cacheMap != null)
			this.cacheMap.setStatus(key, newStatus);
	}
	
	public final void setItemStatusAt(String value, int index, CacheItem.Status newStatus)
	{
		if (this.cacheMap != null)
			this.cacheMap.setStatusAt(value, index, newStatus);
	}
	
	public final String getItemPath(String key)
	{
		return (this.cacheMap != null) ? this.cacheMap.getPath(key) : "";
	}
	
	public final String getItemFileName(String key)
	{
		return (this.cacheMap != null) ? this.cacheMap.getFileName(key) : "";
	}
	
	/**
	 * Receivers are unregistered first, so broadcasts from the final save no longer reach this
	 * instance. Clearing savingFilename before saveCurrentCache keeps the final save from being
	 * dropped as a duplicate of one still running.
	 */
	@Override
	public void onDestroy()
	{
		if (this.downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}
		if (this.loaderReceiver != null) {
			broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if (this.updaterReceiver != null) {
			broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		
		saveCurrentCache();
		
		if (this.cacheMap != null) {
			// The map may stay in the static cacheMaps after this instance is gone, so its
			// listeners are detached to stop it calling back into a destroyed service.
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}
		
		this.cacheMap = null;
		
		super.onDestroy();
	}
	
	/**
	 * Returning true asks the system to call onRebind, rather than onBind, when a client binds
	 * again.
	 */
	@Override
	public boolean onUnbind(Intent unbindIntent)
	{
		return true;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	// triggered from the system when it's low on memory (similar to onTrimMemory)
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	/**
	 * Results come tagged with the cache file they were started for. A result for another file is
	 * handled here only when the current map already marks the path as downloaded. The one
	 * exception is DOWNLOADED, which is always handed on to the updater for the other file.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.AUDIO_CACHE_FILENAME");
			// For example, a download started while "a" was current finishes after a switch to
			// "b"; isCurrent is then false.
			boolean isCurrent = (filename != null && filename.equals(AudioCacheService.this.currentFilename));
			
			if ("com.pinewoodsoft.SynthSounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String path = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FROM_URI");
				if (path == null || path.length() == 0)
					return;
				
				if (!isCurrent && AudioCacheService.this.cacheMap.isDownloaded(path) == false)
					return;
				
				String destinationPath = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.TO_PATH");
				
				AudioCacheService.this.cacheMap.setStatus(path, CacheItem.Status.DOWNLOADING);
				// Also records downloads that reach this receiver without first passing through
				// downloadFile in this instance.
				addPendingDownload(path);
				
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.pinewoodsoft.SynthSounds.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.pinewoodsoft.SynthSounds.extra.FROM_URI", path);
				downloadingIntent.putExtra("com.pinewoodsoft.SynthSounds.extra.TO_PATH", destinationPath);
				broadcastManager.sendBroadcast(downloadingIntent);
			}
			else if ("com.pinewoodsoft.SynthSounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String path = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FROM_URI");
				if (path == null || path.length() == 0)
					return;
				
				// Marks the item downloaded, then fires the autoplay PendingIntent if asked. A
				// PendingIntent that was already cancelled is silently ignored.
				if (isCurrent || AudioCacheService.this.cacheMap.isDownloaded(path)) {
					String destinationPath = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.TO_PATH");
					AudioCacheService.this.cacheMap.setDownloaded(path, true);
					AudioCacheService.this.cacheMap.setStatus(path, CacheItem.Status.DOWNLOADED);
					
					boolean autoplay = intent.getBooleanExtra("com.pinewoodsoft.SynthSounds.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.pinewoodsoft.SynthSounds.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException cex) {}
						}
					}
					
					// Must be read before the path is removed below, because after the removal
					// isDownloadPending would return false.
					boolean wasActive = (isCurrent || isDownloadPending(path));
					
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(path);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
					}
					
					broadcastDownloaded(path, destinationPath);
					
					// The clamp to 0 keeps stray extra terminal broadcasts from driving the count
					// below zero. When the last download ends, the current cache is saved if it
					// changed, and stopForeground(true) also removes the notification.
					if (wasActive) {
						--AudioCacheService.this.activeDownloads;
						
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							saveCurrentCache();
							
							stopForeground(true);
						}
					}
				}
				
				// Runs even when the block above also handled the path. The updater gets all of
				// the downloader's extras, AUTOPLAY and AUTOPLAY_INTENT among them, plus the
				// tagged cache filename, KEY and PATH, so the entry can be recorded in that other
				// cache file.
				if (!isCurrent) {
					String toPath = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.TO_PATH");
					
					if (filename != null && !filename.isEmpty() && path != null && !path.isEmpty() && toPath != null && !toPath.isEmpty()) {
						Intent updaterIntent = new Intent("com.pinewoodsoft.SynthSounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.pinewoodsoft.SynthSounds.extra.AUDIO_CACHE_FILENAME", filename);
						updaterIntent.putExtra("com.pinewoodsoft.SynthSounds.extra.KEY", path);
						updaterIntent.putExtra("com.pinewoodsoft.SynthSounds.extra.PATH", toPath);
						
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}
			else if ("com.pinewoodsoft.SynthSounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String path = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FROM_URI");
				if (path == null || path.length() == 0)
					return;
				
				if (!isCurrent && AudioCacheService.this.cacheMap.isDownloaded(path) == false)
					return;
				
				// The destination is cut to its last path segment for display; for example,
				// "/dir/tone.wav" shows as "tone.wav". Backslashes are tried only if there is no
				// slash; with neither, the whole string stays, and null becomes "".
				long progress = intent.getLongExtra("com.pinewoodsoft.SynthSounds.extra.PROGRESS_BYTES", 0);
				long max = intent.getLongExtra("com.pinewoodsoft.SynthSounds.extra.TOTAL_BYTES", 0);
				String filePath = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.TO_PATH");
				if (filePath == null)
					filePath = "";
				int slashIndex = filePath.lastIndexOf('/');
				if (slashIndex < 0)
					slashIndex = filePath.lastIndexOf('\\');
				if (slashIndex >= 0)
					filePath = filePath.substring(slashIndex + 1);
				
				// Set progress amount and set isIndeterminate
				Notification notification = getNotificationBuilder()
					.setContentText(filePath)
					.setProgress((int)max, (int)progress, false)
					.build();
				
				// Uses the foreground notification's id, so this update replaces it in place.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if ("com.pinewoodsoft.SynthSounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String path = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FROM_URI");
				if (path == null || path.length() == 0)
					return;
				
				if (!isCurrent && AudioCacheService.this.cacheMap.isDownloaded(path) == false)
					return;
				
				// Unlike DOWNLOADED, a cancelled download sends no result broadcast of its own and
				// starts no updater. Only the status change and the counter bookkeeping happen.
				AudioCacheService.this.cacheMap.setStatus(path, CacheItem.Status.CANCELLED);
				
				if (isCurrent || isDownloadPending(path)) {
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(path);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
					}
					
					--AudioCacheService.this.activeDownloads;
					
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						saveCurrentCache();
						
						stopForeground(true);
					}
				}
			}
			else if ("com.pinewoodsoft.SynthSounds.FileDownloader.broadcast.ERROR".equals(action)) {
				String path = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FROM_URI");
				if (path == null || path.length() == 0)
					return;
				
				if (!isCurrent && AudioCacheService.this.cacheMap.isDownloaded(path) == false)
					return;
				
				// A message from the downloader is sent in the FILE extra of the ERROR broadcast.
				// Without one, broadcastError sends an empty FILE.
				AudioCacheService.this.cacheMap.setStatus(path, CacheItem.Status.ERROR);
				
				String errorMessage = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.pinewoodsoft.SynthSounds.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.pinewoodsoft.SynthSounds.extra.FILE", errorMessage);
					broadcastManager.sendBroadcast(errorIntent);
				}
				else
					broadcastError();
				
				if (isCurrent || isDownloadPending(path)) {
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(path);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
					}
					
					--AudioCacheService.this.activeDownloads;
					
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						saveCurrentCache();
						
						stopForeground(true);
					}
				}
			}
		}
		
	}
	
	/**
	 * Every outcome is ignored unless it names savingFilename. Each one clears that name and then
	 * starts any load waiting in pendingFilename. Only SAVED moves lastSaveMillis.
	 */
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.pinewoodsoft.SynthSounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FILENAME");
				if (filename == null || !filename.equals(AudioCacheService.this.savingFilename))
					return;
				
				// Only a successful save stamps lastSaveMillis, with the time it started. A
				// cancelled or failed save leaves the changes counted as unsaved.
				AudioCacheService.this.lastSaveMillis = AudioCacheService.this.saveStartMillis;
				
				broadcastSaved(filename);
				
				AudioCacheService.this.savingFilename = "";
				
				if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
					startLoader(AudioCacheService.this.pendingFilename);
					AudioCacheService.this.pendingFilename = "";
				}
			}
			else if ("com.pinewoodsoft.SynthSounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FILENAME");
				if (filename == null || !filename.equals(AudioCacheService.this.savingFilename))
					return;
				
				broadcastCancelled(filename);
				
				AudioCacheService.this.savingFilename = "";
				
				if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
					startLoader(AudioCacheService.this.pendingFilename);
					AudioCacheService.this.pendingFilename = "";
				}
			}
			else if ("com.pinewoodsoft.SynthSounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FILENAME");
				if (filename == null || !filename.equals(AudioCacheService.this.savingFilename))
					return;
				
				broadcastError();
				
				AudioCacheService.this.savingFilename = "";
				
				if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
					startLoader(AudioCacheService.this.pendingFilename);
					AudioCacheService.this.pendingFilename = "";
				}
			}
		}
		
	}
	
	/**
	 * LOADED with MERGE_AND_DELETE folds another cache file into the current one. Its registered
	 * map receives the current map through merge, becomes current under currentFilename, and the
	 * old file is deleted, marked not found and dropped from cacheMaps. A plain LOADED is acted on
	 * only for the current filename.
	 */
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.pinewoodsoft.SynthSounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FILENAME");
				if (filename == null || filename.length() == 0)
					return;
				
				boolean mergeAndDelete = intent.getBooleanExtra("com.pinewoodsoft.SynthSounds.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					boolean merged = false;
					
					if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
						// If no map is registered under the loaded name, nothing is merged and
						// nothing is broadcast.
						AudioCacheMap cacheMap = getCacheMap(filename);
						if (cacheMap != null) {
							cacheMap.deleteListener = AudioCacheService.this.cacheCallback;
							cacheMap.statusListener = AudioCacheService.this.internalListener;
							
							if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
								cacheMap.merge(AudioCacheService.this.cacheMap);
							
							AudioCacheService.this.cacheMap = cacheMap;
							
							// The merged map now stands for the current file, so it is registered
							// under currentFilename; the entry under the absorbed name is removed
							// below.
							AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
							
							// getFileStreamPath resolves the name inside the app's private files
							// directory. The result of the delete is not used.
							File file = getFileStreamPath(filename);
							final String filePath = file.getAbsolutePath();
							if (file.exists()) {
								FileDeleter fileDeleter = new FileDeleter(
									new FileDeleter.FileDeleteCallback()
									{
										@Override
										public final void onDeleteResult(boolean deleted)
										{
											// the result is not needed
										}
										
									});
								fileDeleter.execute(filePath);
							}
							
							AudioCacheService.markNotFound(AudioCacheService.this, filename);
							
							if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null)
								AudioCacheService.cacheMaps.remove(filename);
							
							merged = true;
						}
						
						if (merged) {
							AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
							
							broadcastLoaded(filename);
							
							return;
						}
					}
				}
				else if (filename.equals(AudioCacheService.this.currentFilename)) {
					// Takes whatever map cacheMaps now holds under the current name, calling merge
					// on it with the old map when the two differ. If no map is registered, a fresh
					// one is made and another load is started.
					switchCache(filename, true);
					
					if (filename.equals(AudioCacheService.this.pendingFilename))
						AudioCacheService.this.pendingFilename = "";
					
					AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
					
					broadcastLoaded(filename);
					
					AudioCacheService.this.loadingFilename = "";
				}
			}
			else if ("com.pinewoodsoft.SynthSounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FILENAME");
				if (filename == null || !filename.equals(AudioCacheService.this.loadingFilename))
					return;
				
				broadcastCancelled(filename);
				
				AudioCacheService.this.loadingFilename = "";
			}
			else if ("com.pinewoodsoft.SynthSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FILENAME");
				
				boolean mergeAndDelete = intent.getBooleanExtra("com.pinewoodsoft.SynthSounds.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
					
					return;
				}
				
				if (filename == null || !filename.equals(AudioCacheService.this.loadingFilename))
					return;
				
				broadcastError();
				
				AudioCacheService.this.loadingFilename = "";
			}
			else if ("com.pinewoodsoft.SynthSounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.FILENAME");
				
				boolean mergeAndDelete = intent.getBooleanExtra("com.pinewoodsoft.SynthSounds.extra.MERGE_AND_DELETE", false);
				// A merge load that fails is ignored entirely.
				if (mergeAndDelete)
					return;
				
				if (filename == null || !filename.equals(AudioCacheService.this.loadingFilename))
					return;
				
				broadcastError();
				
				AudioCacheService.this.loadingFilename = "";
			}
		}
		
	}
	
	/**
	 * Finishes downloads that were tagged with a non-current cache file. If the DOWNLOADED handler
	 * skipped them, the path is still pending, and SAVED, CANCELLED or ERROR removes it and
	 * decrements the counter here. If that handler already removed the path, SAVED only sends
	 * DOWNLOADED a second time.
	 */
	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.pinewoodsoft.SynthSounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String path = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.KEY");
				if (path == null || path.length() == 0)
					return;
				
				String destinationPath = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.PATH");
				
				boolean autoplay = intent.getBooleanExtra("com.pinewoodsoft.SynthSounds.extra.AUTOPLAY", false);
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.pinewoodsoft.SynthSounds.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException cex) {}
					}
				}
				
				// Pending means the DOWNLOADED handler left the bookkeeping for this point. The
				// clamp and the final save follow the same steps as in the downloader receiver.
				if (isDownloadPending(path)) {
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(path);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
					}
					
					broadcastDownloaded(path, destinationPath);
					
					--AudioCacheService.this.activeDownloads;
					
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						saveCurrentCache();
						
						stopForeground(true);
					}
				}
				else {
					broadcastDownloaded(path, destinationPath);
				}
			}
			else if ("com.pinewoodsoft.SynthSounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String path = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.KEY");
				if (path == null || path.length() == 0)
					return;
				
				if (isDownloadPending(path)) {
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(path);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
					}
					
					--AudioCacheService.this.activeDownloads;
					
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						saveCurrentCache();
						
						stopForeground(true);
					}
				}
			}
			else if ("com.pinewoodsoft.SynthSounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String path = intent.getStringExtra("com.pinewoodsoft.SynthSounds.extra.KEY");
				if (path == null || path.length() == 0)
					return;
				
				if (isDownloadPending(path)) {
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(path);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
					}
					
					--AudioCacheService.this.activeDownloads;
					
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						saveCurrentCache();
						
						stopForeground(true);
					}
				}
			}
		}
		
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}
	
	/**
	 * LocalBroadcastManager delivers asynchronously on the main thread, so receivers run after the
	 * current handler returns.
	 */
	final void broadcastDownloaded(String path, String destination)
	{
		Intent intent = new Intent();
		intent.setAction("com.pinewoodsoft.SynthSounds.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pinewoodsoft.SynthSounds.extra.FROM_URI", path);
		intent.putExtra("com.pinewoodsoft.SynthSounds.extra.TO_PATH", destination);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String path, String destination)
	{
		Intent intent = new Intent();
		intent.setAction("com.pinewoodsoft.SynthSounds.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pinewoodsoft.SynthSounds.extra.FROM_URI", path);
		intent.putExtra("com.pinewoodsoft.SynthSounds.extra.TO_PATH", destination);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.pinewoodsoft.SynthSounds.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pinewoodsoft.SynthSounds.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.pinewoodsoft.SynthSounds.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pinewoodsoft.SynthSounds.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.pinewoodsoft.SynthSounds.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pinewoodsoft.SynthSounds.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String path, String destination)
	{
		Intent intent = new Intent();
		intent.setAction("com.pinewoodsoft.SynthSounds.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pinewoodsoft.SynthSounds.extra.FROM_URI", path);
		intent.putExtra("com.pinewoodsoft.SynthSounds.extra.TO_PATH", destination);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Carries an empty FILE extra and no ERROR_MESSAGE, so listeners cannot tell which item
	 * failed.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.pinewoodsoft.SynthSounds.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pinewoodsoft.SynthSounds.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Here FILE holds the item key and ERROR_MESSAGE holds the text.
	 */
	final void broadcastErrorMessage(String path, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.pinewoodsoft.SynthSounds.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pinewoodsoft.SynthSounds.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.pinewoodsoft.SynthSounds.extra.FILE", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastAudioCacheStatus(CacheItem.Status status, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.pinewoodsoft.SynthSounds.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so receivers can turn it back with
		// CacheItem.Status.valueOf.
		intent.putExtra("com.pinewoodsoft.SynthSounds.extra.STATUS", status.name());
		intent.putExtra("com.pinewoodsoft.SynthSounds.extra.FILE", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Writes "notfound_" plus the filename as true in the private "AudioCacheService" preferences;
	 * for example, "b.cache" becomes "notfound_b.cache". apply commits in the background. Null or
	 * empty names are ignored.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename == null || filename.length() == 0)
			return;
		
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				
				editor.apply();
			}
		}
	}
	
	/**
	 * Reads the same key that markNotFound writes, and returns false for an empty name or an unset
	 * key.
	 */
	static boolean isNotFound(Context context, String filename)
	{
		boolean isNotFound = false;
		
		if (filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
				isNotFound = preferences.getBoolean("notfound_" + filename, false);
		}
		
		return isNotFound;
	}
	
	/**
	 * Passed as the size argument to every AudioCacheMap this class creates.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}
	
}
