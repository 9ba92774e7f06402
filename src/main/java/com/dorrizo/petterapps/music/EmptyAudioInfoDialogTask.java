/*
 * Opens the audio info dialog for an item without any track info: it closes the waiting dialog,
 * blanks artist, album, genre and bitrate, keeps the item's title and URL, and marks the info
 * ready.
 */
package com.dorrizo.petterapps.music;

final class EmptyAudioInfoDialogTask implements Runnable {
    private final AudioPlayerActivity activity;
    private final AudioItem item;

    EmptyAudioInfoDialogTask(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3: wait for track info
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        // Here the dialog is prepared before the fields are filled.
        activity.prepareAudioInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoBitrate = "";
        activity.infoUrl = item.url;
        activity.refreshAudioInfo();
        activity.trackInfoReady = true;
        // dialog 2: audio info
        activity.showDialog(2);
    }
}
