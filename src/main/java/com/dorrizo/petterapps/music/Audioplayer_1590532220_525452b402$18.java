/*
 * Runnable that fills the player's track fields for one AudioItem with only its title and path,
 * leaves artist, album, year and comment empty, and then shows dialog 2 in place of dialog 3.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590532220_525452b402$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1590532220_525452b402 this$0;

    Audioplayer_1590532220_525452b402$18(Audioplayer_1590532220_525452b402 audioplayer_1590532220_525452b402, AudioItem audioItem) {
        this.this$0 = audioplayer_1590532220_525452b402;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1590532220_525452b402.access$5300(this.this$0);
        // Unlike the TrackInfoCallback path, access$5500 runs here before the fields are set.
        Audioplayer_1590532220_525452b402.access$5500(this.this$0);
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.item.path;
        Audioplayer_1590532220_525452b402.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
