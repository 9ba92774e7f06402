/*
 * Shows the track info dialog for one item using only its title and path, with artist, album,
 * genre and extra set to empty strings, after resetting the activity's earlier track info state
 * and closing the open dialogs.
 */
package com.dorrizo.petterapps.music;

final class ShowTrackInfoTask implements Runnable {
    ShowTrackInfoTask(AudioPlayerActivity activity, AudioItem audioitem) { owner = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        AudioPlayerActivity.resetTrackInfoState(owner);
        AudioPlayerActivity.dismissTrackInfoDialog(owner);
        owner.itemTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackExtra = "";
        owner.itemPath = item.path;
        AudioPlayerActivity.refreshTrackInfoView(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }

    private final AudioPlayerActivity owner;
    private final AudioItem item;
}
