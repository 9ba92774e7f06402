/*
 * Fallback that shows dialog 2 for the captured item with only title and location known, leaving
 * artist, album, genre and notes empty.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531661_48281d88ff$18 implements Runnable {
	final Audioplayer_1590531661_48281d88ff this$0;
	final AudioItem val$item;
	
	Audioplayer_1590531661_48281d88ff$18(Audioplayer_1590531661_48281d88ff this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}
	
	@Override // java.lang.Runnable
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1590531661_48281d88ff.access$5300(this.this$0);
		// Unlike the InfoCallback in $17, access$5500 runs here before the info fields are filled
		// and before infoReady is set.
		Audioplayer_1590531661_48281d88ff.access$5500(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoNotes = "";
		this.this$0.infoLocation = this.val$item.location;
		Audioplayer_1590531661_48281d88ff.access$5100(this.this$0);
		this.this$0.infoReady = true;
		this.this$0.showDialog(2);
	}
}
