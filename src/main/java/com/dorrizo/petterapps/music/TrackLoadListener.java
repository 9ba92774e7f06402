/*
 * Passes a loaded TrackInfo2 for item on to owner. On an error it keeps the message in
 * owner.lastErrorMessage, but only for codes -3 and -1.
 */
package com.dorrizo.petterapps.music;

final class TrackLoadListener implements PlaylistListener {

	final Audioplayer_1590531038_33779e78b4 owner;
	final AudioItem item;
	
	TrackLoadListener(Audioplayer_1590531038_33779e78b4 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 trackInfo2) {
		owner.onTrackInfoLoaded(item, trackInfo2);
	}

	@Override
	public final void onError(String msg, int httpResponse) {
		// Any other code leaves lastErrorMessage unchanged, so an earlier message stays in place.
		if (httpResponse == -3 || httpResponse == -1) {
			owner.lastErrorMessage = msg;
		}
	}
}
