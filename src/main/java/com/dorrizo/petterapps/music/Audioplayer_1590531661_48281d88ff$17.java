/*
 * Handles a TrackInfo result for one captured item by removing dialog 3, filling the outer
 * activity's info fields and then showing dialog 2.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531661_48281d88ff$17 implements InfoCallback {
	final Audioplayer_1590531661_48281d88ff this$0;
	final AudioItem val$item;
	
	Audioplayer_1590531661_48281d88ff$17(Audioplayer_1590531661_48281d88ff this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}
	
	@Override // com.dorrizo.petterapps.music.InfoCallback
	public final void onInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		Audioplayer_1590531661_48281d88ff.access$5300(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		// A null info still gives a complete set of fields: artist, album and genre fall back to
		// empty strings, while title and location always come from the item.
		if (info != null) {
			this.this$0.infoArtist = info.artist;
			this.this$0.infoAlbum = info.album;
			this.this$0.infoGenre = info.genre;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoNotes = "";
		this.this$0.infoLocation = this.val$item.location;
		Audioplayer_1590531661_48281d88ff.access$5100(this.this$0);
		// infoReady becomes true only after every info field is filled, and before access$5500 and
		// showDialog(2) run.
		this.this$0.infoReady = true;
		Audioplayer_1590531661_48281d88ff.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
