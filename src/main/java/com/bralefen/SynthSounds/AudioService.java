package com.bralefen.SynthSounds;

// Stands in for the playback service, which this code does not hold: only the two hooks that
// Audio299925_PlaylistManager calls are here.
class AudioService
{
    // The playlist to play
    static volatile Playlist playlist = null;

    // =========================
    static void onPlaylistLoaded(final Playlist playlist)
    {
        AudioService.playlist = playlist;
    }

    // =========================
    static void onPlaylistExpanded(final Playlist playlist)
    {
        AudioService.playlist = playlist;
    }
}
