/*
 * Once track info arrives, fills the outer Audioplayer's info fields for one AudioItem, then
 * closes dialog 3 and opens dialog 2.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer$17 implements InfoCallback {
  final Audioplayer this$0;
  final AudioItem val$item;

  Audioplayer$17(Audioplayer audioplayer, AudioItem item) {
    this$0 = audioplayer;
    val$item = item;
  }

  @Override
  public final void onInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    Audioplayer.access$5300(this$0);
    this$0.infoTitle = val$item.title;
    // A null trackInfo still opens the dialog, with artist, album and year blanked so that values
    // from an earlier track are not shown.
    if (trackInfo != null) {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoAlbum = trackInfo.album;
      this$0.infoYear = trackInfo.year;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    Audioplayer.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audioplayer.access$5500(this$0);
    this$0.showDialog(2);
  }
}
