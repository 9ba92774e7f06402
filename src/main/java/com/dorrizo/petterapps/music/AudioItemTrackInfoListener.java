/*
 * Passes a track loader's outcome for one audio item to the activity: track data goes to
 * setTrackInfo together with the item, and some errors are stored as the activity's message.
 */
package com.dorrizo.petterapps.music;

final class AudioItemTrackInfoListener implements TrackLoader.TrackInfoListener {
    private final AudioPlayerActivity activity;
    private final AudioItem item;

    AudioItemTrackInfoListener(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        activity.setTrackInfo(item, trackData);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only the error codes -3 and -1 are kept in trackInfoError; all others are ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.trackInfoError = error;
        }
    }
}
