/*
 * Receives the track info looked up for one audio item and shows it: the waiting dialog is closed,
 * the activity's info fields are filled from the result and the item, and the audio info dialog is
 * prepared and shown.
 */
package com.dorrizo.petterapps.music;

final class AudioInfoDialogCallback implements TrackInfoCallback {
    private final AudioPlayerActivity activity;
    private final AudioItem item;

    AudioInfoDialogCallback(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // dialog 3: wait for track info
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre left empty.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoBitrate = "";
        activity.infoUrl = item.url;
        activity.refreshAudioInfo();
        activity.trackInfoReady = true;
        activity.prepareAudioInfoDialog();
        // dialog 2: audio info
        activity.showDialog(2);
    }
}
