/*
 * Fills the activity's info fields from a track-info result for one AudioItem, removing dialog 3
 * first and showing dialog 2 last. Name and path come from the item; a null result leaves title,
 * artist and album empty, and the comment is always cleared.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531367_4417235241$17 implements TrackInfoCallback {

    final Audioplayer_1590531367_4417235241 activity;
    final AudioItem item;

    Audioplayer_1590531367_4417235241$17(final Audioplayer_1590531367_4417235241 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo ti) {
        activity.removeDialog(3);
        Audioplayer_1590531367_4417235241.access$5300(activity);
        activity.infoName = item.name;
        if(ti != null) {
            activity.infoTitle = ti.title;
            activity.infoArtist = ti.artist;
            activity.infoAlbum = ti.album;
        }
        else {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.path;
        Audioplayer_1590531367_4417235241.access$5100(activity);
        // trackInfoReady is set only after all info fields are filled and before dialog 2 is
        // shown.
        activity.trackInfoReady = true;
        Audioplayer_1590531367_4417235241.access$5500(activity);
        activity.showDialog(2);
    }
}
