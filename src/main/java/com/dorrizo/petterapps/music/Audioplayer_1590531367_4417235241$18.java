/*
 * Shows dialog 2 for one AudioItem without track metadata: it removes dialog 3, takes only name
 * and path from the item, blanks title, artist, album and comment, and marks track info as ready.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531367_4417235241$18 implements Runnable {

    final Audioplayer_1590531367_4417235241 activity;
    final AudioItem item;

    Audioplayer_1590531367_4417235241$18(final Audioplayer_1590531367_4417235241 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1590531367_4417235241.access$5300(activity);
        Audioplayer_1590531367_4417235241.access$5500(activity);
        activity.infoName = item.name;
        // Empty strings rather than null, matching the null-result case of the info callback.
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        Audioplayer_1590531367_4417235241.access$5100(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
