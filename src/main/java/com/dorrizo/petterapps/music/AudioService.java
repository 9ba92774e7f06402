package com.dorrizo.petterapps.music;

/**
 * Only the two static hooks PlaylistManager calls: the app's playback service is not in this
 * code. Each hook keeps the playlist it is handed.
 */
final class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
