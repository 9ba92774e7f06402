/*
 * Callback that fills the player's info fields for one audio item from the returned track info and
 * then shows dialog 2. Title and URL always come from the item; a null track info leaves artist,
 * album and genre empty.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531914_58fd4ef9cd$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1590531914_58fd4ef9cd this$0;

	Audioplayer_1590531914_58fd4ef9cd$17(Audioplayer_1590531914_58fd4ef9cd audioplayer, AudioItem audioitem) {
		this.this$0 = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audioplayer_1590531914_58fd4ef9cd.access$5300(this$0);
		this$0.infoTitle = item.title;
		if (trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		// The extra field is always cleared, whether or not track info arrived.
		this$0.infoExtra = "";
		this$0.infoUrl = item.url;
		Audioplayer_1590531914_58fd4ef9cd.access$5100(this$0);
		// Marked ready before access$5500 and showDialog(2) run.
		this$0.infoReady = true;
		Audioplayer_1590531914_58fd4ef9cd.access$5500(this$0);
		this$0.showDialog(2);
	}
}
