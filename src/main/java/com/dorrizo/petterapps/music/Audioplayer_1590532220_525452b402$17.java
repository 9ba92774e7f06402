/*
 * Callback for a track-info request on one AudioItem: it removes dialog 3, fills the player's
 * track fields from the item and the returned TrackInfo, marks trackInfoReady and shows dialog 2.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590532220_525452b402$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1590532220_525452b402 this$0;

    Audioplayer_1590532220_525452b402$17(Audioplayer_1590532220_525452b402 audioplayer_1590532220_525452b402, AudioItem audioItem) {
        this.this$0 = audioplayer_1590532220_525452b402;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1590532220_525452b402.access$5300(this.this$0);
        this.this$0.trackTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.item.path;
        Audioplayer_1590532220_525452b402.access$5100(this.this$0);
        // trackInfoReady is set only after every field, including trackPath, is assigned, and
        // before dialog 2 is shown.
        this.this$0.trackInfoReady = true;
        Audioplayer_1590532220_525452b402.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
