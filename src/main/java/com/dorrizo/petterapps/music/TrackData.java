package com.dorrizo.petterapps.music;

/**
 * What a TrackLoader read from the start of a track: its ID3v2 tag, header included, or null when
 * the audio has none.
 */
final class TrackData {
    final byte[] tag;

    TrackData(byte[] tag) {
        this.tag = tag;
    }
}
