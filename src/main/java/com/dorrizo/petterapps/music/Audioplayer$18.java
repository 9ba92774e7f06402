/*
 * Opens the info dialog for one AudioItem using only its title and description, and blanks the
 * other info fields.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer$18 implements Runnable {
	final Audioplayer this$0;
	final AudioItem val$item;

	Audioplayer$18(Audioplayer audioplayer, AudioItem item) {
		this$0 = audioplayer;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer.access$5300(this$0);
		// Here access$5500 runs before the fields are filled, whereas the InfoCallback path calls
		// it after access$5100.
		Audioplayer.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
