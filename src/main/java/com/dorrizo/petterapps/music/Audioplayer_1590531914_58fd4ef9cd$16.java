/*
 * Playlist listener bound to one player and one audio item: a loaded track goes to access$3300
 * along with that item, and some status messages are kept as the player's error message.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531914_58fd4ef9cd$16 implements ItemLoader.PlaylistListener {
	final AudioItem item;
	final Audioplayer_1590531914_58fd4ef9cd this$0;

	Audioplayer_1590531914_58fd4ef9cd$16(Audioplayer_1590531914_58fd4ef9cd audioplayer, AudioItem audioitem) {
		this.this$0 = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackinfo2) {
		Audioplayer_1590531914_58fd4ef9cd.access$3300(this$0, item, trackinfo2);
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only status codes -3 and -1 store the message; other codes are ignored.
		if (i == -3 || i == -1) this$0.errorMessage = s;
	}
}
