/*
 * Takes the result of a track info lookup and shows the track info dialog for the item, filling
 * artist, album and genre from the result. Unlike ShowTrackInfoTask, it dismisses the previous
 * dialog after refreshing the view rather than before.
 */
package com.dorrizo.petterapps.music;

final class TrackInfoResultHandler implements TrackInfoCallback {
    TrackInfoResultHandler(AudioPlayerActivity activity, AudioItem audioitem) { owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        AudioPlayerActivity.resetTrackInfoState(owner);
        owner.itemTitle = item.title;
        // A null result still shows the dialog, with only the title and path filled and the other
        // fields set to empty strings.
        if (trackinfo != null)
  {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
     owner.trackGenre = trackinfo.genre;
        } else
  {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackExtra = "";
        owner.itemPath = item.path;
        AudioPlayerActivity.refreshTrackInfoView(owner);
        owner.trackInfoShown = true;
        AudioPlayerActivity.dismissTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    private final AudioPlayerActivity owner;
    private final AudioItem item;
}
