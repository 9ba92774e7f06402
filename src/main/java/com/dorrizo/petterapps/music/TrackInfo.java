package com.dorrizo.petterapps.music;

/**
 * The parts of a track's ID3 tag that the audio info dialog shows.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
