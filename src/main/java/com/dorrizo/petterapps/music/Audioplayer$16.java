/*
 * Listens for track-info results for one captured AudioItem on behalf of the outer Audioplayer,
 * and forwards loaded track data to it.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer$16 implements TrackLoader.TrackInfoListener {
	final Audioplayer this$0;
	final AudioItem val$item;

	Audioplayer$16(Audioplayer audioplayer, AudioItem item) {
		this$0 = audioplayer;
		val$item = item;
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only codes -3 and -1 replace the player's trackInfoMessage, and other codes are ignored.
		if ((code == -3) || (code == -1))
			this$0.trackInfoMessage = message;
	}

	@Override
	public final void onTrackInfo(TrackData trackData) {
		Audioplayer.access$3300(this$0, val$item, trackData);
	}
}
