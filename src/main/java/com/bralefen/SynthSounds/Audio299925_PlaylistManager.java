/*
 * Runs playlist loading, expansion and saving as queued requests on the IntentService worker
 * thread, and keeps one static current playlist that expansion and saving read. Callers send
 * ACTION_LOAD (built by loadIntent), ACTION_EXPAND or ACTION_SAVE; onHandleIntent routes each to
 * load, the Playlist.PlaylistExpander build, or save, and reports the result as a local broadcast
 * carrying a filename, playlist id or status name. Each status change is also written to private
 * shared preferences, so the static helpers such as isLoadingOrExpanding can read progress from
 * any context. ACTION_CANCEL is acted on in onStartCommand on the main thread, setting flags that
 * the worker checks after loading or expanding.
 */
package com.bralefen.SynthSounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio299925_PlaylistManager extends IntentService
{
    //
    private static Playlist currentPlaylist = null;

    // Actions the IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /**
     * Actions are built from getPrefix during class initialization, so that method must stay a
     * static constant return.
     */
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    /**
     * CANCEL is acted on in onStartCommand as soon as it arrives, not when the worker reaches it
     * in the queue.
     */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    // IntentService can broadcast
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    /**
     * Sent when a load ends without a playlist and without cancellation, for example STALE,
     * NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported FAILED.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    // Intent extras:
    static private final String EXTRA_FILENAME = "com.bralefen.SynthSounds.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys are literal strings, not built from getPrefix, so receivers must use these exact
     * keys.
     */
    static private final String EXTRA_PLAYLIST_ID = "com.bralefen.SynthSounds.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns off the staleness check in load; when the extra is absent,
     * onHandleIntent uses 86400000 ms, which is 24 hours.
     */
    static private final String EXTRA_MAX_AGE_MILLISECS = "com.bralefen.SynthSounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Read only when the filename extra is not the empty string.
     */
    static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.bralefen.SynthSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These four resource ids default to 0 when absent and go straight to
     * Resources.getStringArray, so callers must supply valid array ids.
     */
    static private final String EXTRA_FILES_RES_ID = "com.bralefen.SynthSounds.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = "com.bralefen.SynthSounds.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.bralefen.SynthSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = "com.bralefen.SynthSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries the PlaylistStatus name in error and not-loaded broadcasts.
     */
    static private final String EXTRA_STATUS = "com.bralefen.SynthSounds.PlaylistManager.extra.STATUS";
    // Name of the shared preferences holding the status
    private static final String PREFERENCES_NAME = "com.bralefen.SynthSounds.Audio299925.PlaylistManager";
    // A LocalBroadcastManager to broadcast LOADED, EXPANDED, SAVED or ERROR messages
    private LocalBroadcastManager broadcastManager;
    // Loads and saves playlist files
    private volatile Playlist.PlaylistLoader loader = null;
    // Builds the expanded playlist
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * mirrors the value stored in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never reset, so every later LOAD or EXPAND handled by this
     * service instance reports a cancellation.
     */
    private volatile boolean cancelled = false;
    // =========================
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Static and unsynchronized; notifyLoaded and notifyExpanded call it after a successful
        // load or expansion.
        currentPlaylist = playlist;
    }

    // =========================
    static Playlist getCurrentPlaylist()
    {
        // Returns null until a playlist has been loaded, expanded or set, and in that case EXPAND
        // and SAVE fail with an error broadcast.
        return currentPlaylist;
    }

    // =========================
    public Audio299925_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audio299925_PlaylistManager.class.getSimpleName());
    }

    // =========================

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate()
    {
        // The broadcast helpers depend on this manager, which is why it is created before any
        // intent is handled.
        super.onCreate();
        //
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // =====================

    @Override
    public void onDestroy()
    {
        // A loader that is still pending or running is marked cancelled. During SAVING the loader
        // field holds the writer created by save, so it is left alone; an unfinished expander is
        // cancelled too.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
        {
            expander.cancel();
        }
        //
        super.onDestroy();
    }

    // =====================

    // {@inheritDoc}
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread right away, whereas onHandleIntent would wait behind the
        // request already running.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                // Cancelling the loader and expander lets the running worker request notice the
                // cancellation and report a CANCELLED status.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf leads to onDestroy, which checks the loader and expander again.
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // =====================

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away; see
     *               {@link android.app.Service#onStartCommand}
     *               for details.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before any work so isLoadingOrExpanding returns true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                //
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // loadIntent always puts 0 here, so loads started through it accept a playlist of
                // any age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // A null or empty filename skips loading and broadcasts ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = load(filename, maxAgeMillisecs);
                    // Any cancel flag wins even when a playlist was built. By then load has
                    // already set FRESH and passed the playlist to AudioService, but the status is
                    // overwritten with CANCELLED_LOADING and no LOADED broadcast follows.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError reads the status field, so setStatus must come first.
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                        notifyLoaded(playlist, filename);
                    else
                        notifyNotLoaded(filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion always starts from the current static playlist, not from a file named
                // in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                //
                Playlist playlist = null;
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    // Captured here so every later error broadcast can name the playlist.
                    final String currentPlaylistId = currentPlaylist.id;
                    // get resource IDs
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // get filename and save-to-file flag
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveToFile = false;
                    // A null filename passes this test, so the flag can be true; save then rejects
                    // the null name and broadcasts ERROR_SAVING after EXPANDED.
                    if (!"".equals(filename)) saveToFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // expand
                    if (cancelled)
                    {
                        // A cancel that arrived before expansion starts stops the request before
                        // any resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while the build is running.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.language);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                //
                                expander.path = currentPlaylist.path;
                                expander.title = currentPlaylist.title;
                                expander.name = currentPlaylist.name;
                                expander.version = currentPlaylist.version;
                                playlist = expander.withTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    //
                    if (expander != null && expander.isCancelled())
                    {
                        // Checked after build, so a finished playlist is discarded when the
                        // expander was cancelled during the build.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (playlist != null)
                    {
                        // Order matters here: AudioService gets the playlist first, notifyExpanded
                        // then makes it current and broadcasts, and the optional save runs last. A
                        // saved playlist therefore ends with status SAVED or ERROR_SAVING, with
                        // the SAVED or error broadcast following EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which notifyExpanded makes current.
                        AudioService.onPlaylistExpanded(playlist);
                        notifyExpanded(playlist);
                        if (saveToFile) save(playlist, filename);
                    }
                    else
                    {
                        // build returned null without a cancellation.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current; a null current playlist or an empty filename
                // leads to ERROR_SAVING in save.
                setStatus(PlaylistStatus.SAVING);
                //
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                save(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // do nothing here
                // the action in cancel happens in onStartCommand()
            }
        }
    }

    // =====================

    private Playlist load(final String filename, final long maxAgeMillisecs)
    {
        // A new loader for each call, kept in the field so cancel requests and onDestroy can reach
        // it.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            try
            {
                // Taken before loading, so age is measured from the moment the load began.
                final long now = System.currentTimeMillis();
                // load
                loader.load(this, filename);
                // When the loader was cancelled or reports FAILED, the status stays LOADING and
                // null is returned, so onHandleIntent sends either a cancel error or NOT_LOADED
                // carrying LOADING.
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED)
                {
                    // make sure playlist isn't already stale
                    final long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
                    // which is above the limit, so the result is STALE and null. A timestamp in
                    // the future gives a negative age and is also STALE; with maxAge 0 any age is
                    // accepted.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) setStatus(PlaylistStatus.STALE);
                    else
                    {
                        // create playlist
                        playlist = new Playlist(loader, this, (byte) 0);
                        // FRESH is set and AudioService is told before onHandleIntent checks for
                        // cancellation.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                // Caught before IOException because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                // Other read failures return null, so the caller broadcasts NOT_LOADED with this
                // status.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // =====================

    private void save(final Playlist playlist, final String filename)
    {
        // A null playlist, a null filename or an empty filename all fall through to the error path
        // below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            //
            loader = new Playlist.PlaylistLoader(playlist);
            // The loader field now holds a writer built from the playlist, which is why onDestroy
            // does not cancel the loader while the status is SAVING.
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The early return keeps a successful save from reaching the error broadcast
                // below.
                broadcastSaved(filename);
                return;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments or a failed write; the filename extra is left out when it
        // is null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // =====================

    private void setStatus(final PlaylistStatus status)
    {
        // The field feeds the broadcasts, and the preference feeds the static queries, so both are
        // updated together.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously. This runs on the worker thread, so status queries
                // made afterwards see the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; stored strings come from status.name(), so
     * valueOf maps them back.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        //
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        //
        return status;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        // Reads the stored status, so the answer holds across service instances within the same
        // app data.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        // True while a load or an expansion is in progress, as recorded in preferences.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        // True while a save or an expansion is in progress, as recorded in preferences.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent loadIntent(final Context context, final String filename)
    {
        // Builds an explicit intent for this service with a max age of 0, so the staleness check
        // is skipped.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio299925_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // =====================

    private void notifyLoaded(final Playlist playlist, final String filename)
    {
        // The current playlist is set before the broadcast, so receivers calling
        // getCurrentPlaylist see the new playlist.
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //
            setCurrentPlaylist(playlist);
            //
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    // =====================

    private void notifyExpanded(final Playlist playlist)
    {
        // As in notifyLoaded, the expanded playlist becomes current before receivers hear about
        // it.
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //
            setCurrentPlaylist(playlist);
            //
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    // =====================

    private void notifyNotLoaded(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // =====================

    private void broadcastSaved(final String filename)
    {
        // Carries only the filename; the saved playlist is the current one, or the one just
        // expanded.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // =====================

    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    // =====================

    public static String getPrefix()
    {
        // Called from the static field initializers above, so it must not depend on any instance
        // or on other static state.
        return "com.bralefen.SynthSounds.Audio299925.PlaylistManager.";
    }
}
