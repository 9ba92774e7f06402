/*
 * Runnable that fills the player's info fields for one item without track info: title and URL come
 * from the item, every other field is empty, and then dialog 2 is shown.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531914_58fd4ef9cd$18 implements Runnable {
	final AudioItem item;
	final Audioplayer_1590531914_58fd4ef9cd this$0;

	Audioplayer_1590531914_58fd4ef9cd$18(Audioplayer_1590531914_58fd4ef9cd audioplayer, AudioItem audioitem) {
		this.this$0 = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1590531914_58fd4ef9cd.access$5300(this$0);
		// Here access$5500 runs before the fields are filled and infoReady is set.
		Audioplayer_1590531914_58fd4ef9cd.access$5500(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoExtra = "";
		this$0.infoUrl = item.url;
		Audioplayer_1590531914_58fd4ef9cd.access$5100(this$0);
		this$0.infoReady = true;
		this$0.showDialog(2);
	}
}
