/*
 * Callback that receives the artist, album and genre of a track.
 */
package com.dorrizo.petterapps.music;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
