package com.bralefen.SynthSounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. Its file, one of the app's own files, holds one JSON object:
 * {"timestamp": when it was written, in ms, "id", "language", "path", "title", "name", "version",
 * "tracks": [{"file", "title", "description", "type"}, ...]}
 */
class Playlist
{
    final String id;
    final String language;
    final String path;
    final String title;
    final String name;
    final String version;
    final List<Track> tracks;

    // =========================
    static class Track
    {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(final String file, final String title, final String description, final String type)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    // =========================
    private Playlist(final String id, final String language, final String path, final String title, final String name, final String version, final List<Track> tracks)
    {
        this.id = id;
        this.language = language;
        this.path = path;
        this.title = title;
        this.name = name;
        this.version = version;
        this.tracks = tracks;
    }

    // =========================

    /**
     * The playlist that the loader read. The service passes its context and 0; building the
     * playlist needs neither.
     */
    Playlist(final PlaylistLoader loader, final Context context, final byte flags)
    {
        this(loader.json.optString("id", null), loader.json.optString("language", null), loader.json.optString("path", null), loader.json.optString("title", null), loader.json.optString("name", null), loader.json.optString("version", null), readTracks(loader.json.optJSONArray("tracks")));
    }

    // =========================
    private static List<Track> readTracks(final JSONArray array)
    {
        final List<Track> tracks = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
        {
            final JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file", null), track.optString("title", null), track.optString("description", null), track.optString("type", null)));
        }
        return tracks;
    }

    // =========================

    /**
     * Reads a playlist file (load) or writes a playlist to one (save).
     */
    static class PlaylistLoader
    {
        enum LoadState
        {
            PENDING, RUNNING, DONE, CANCELLED, FAILED
        }

        // Set to CANCELLED from the main thread while load runs; load does not overwrite that.
        volatile LoadState state = LoadState.PENDING;
        // When the playlist file was written, in ms
        long timestamp;
        // What load read
        private JSONObject json = null;
        // What save writes
        private final Playlist playlist;

        // =========================
        PlaylistLoader()
        {
            this.playlist = null;
        }

        // =========================
        PlaylistLoader(final Playlist playlist)
        {
            this.playlist = playlist;
        }

        // =========================
        boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        // =========================

        /**
         * @throws java.io.FileNotFoundException if the file is not there
         * @throws IOException                    if it cannot be read or is not a playlist file
         */
        void load(final Context context, final String filename) throws IOException
        {
            if (isCancelled()) return;
            state = LoadState.RUNNING;
            LoadState end = LoadState.FAILED;
            try (InputStream in = context.openFileInput(filename))
            {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                json = new JSONObject(out.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                end = LoadState.DONE;
            }
            catch (final JSONException e)
            {
                throw new IOException(e);
            }
            finally
            {
                if (!isCancelled()) state = end;
            }
        }

        // =========================
        void save(final Context context, final String filename) throws IOException
        {
            timestamp = System.currentTimeMillis();
            try
            {
                final JSONArray tracks = new JSONArray();
                for (final Track track : playlist.tracks)
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("type", track.type));
                final JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("language", playlist.language).put("path", playlist.path).put("title", playlist.title).put("name", playlist.name).put("version", playlist.version).put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            }
            catch (final JSONException e)
            {
                throw new IOException(e);
            }
        }
    }

    // =========================

    /**
     * Builds the expanded playlist: the playlist's id, language, path, title, name and version,
     * with one track a row of the four parallel arrays.
     */
    static class PlaylistExpander
    {
        enum ExpandState
        {
            PENDING, RUNNING, DONE
        }

        volatile ExpandState state = ExpandState.PENDING;
        // Apart from state, so that build cannot overwrite a cancel made from the main thread
        private volatile boolean cancelled = false;
        private final String id;
        private final String language;
        String path;
        String title;
        String name;
        String version;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        // =========================
        PlaylistExpander(final String id, final String language)
        {
            this.id = id;
            this.language = language;
        }

        // =========================
        void cancel()
        {
            cancelled = true;
        }

        // =========================
        boolean isCancelled()
        {
            return cancelled;
        }

        // =========================
        PlaylistExpander withTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        // =========================
        Playlist build()
        {
            state = ExpandState.RUNNING;
            final List<Track> tracks = new ArrayList<>();
            for (int i = 0; i < files.length; i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            state = ExpandState.DONE;
            return new Playlist(id, language, path, title, name, version, tracks);
        }
    }
}
