/*
 * Passes track data for one captured AudioItem on to the outer activity through access$3300, and
 * records the failing track id in failedTrackId for error types -3 and -1.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531661_48281d88ff$16 implements TrackLoader.TrackInfoListener {
	final Audioplayer_1590531661_48281d88ff this$0;
	final AudioItem val$item;
	
	Audioplayer_1590531661_48281d88ff$16(Audioplayer_1590531661_48281d88ff this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}
	
	@Override // com.dorrizo.petterapps.music.TrackLoader.TrackInfoListener
	public final void onTrackData(TrackData data) {
		Audioplayer_1590531661_48281d88ff.access$3300(this.this$0, this.val$item, data);
	}
	
	@Override // com.dorrizo.petterapps.music.TrackLoader.TrackInfoListener
	public final void onTrackError(String id, int errorType) {
		// Any other error type leaves failedTrackId unchanged, so it keeps the id from the last
		// matching failure.
		if (errorType == -3 || errorType == -1) {
			this.this$0.failedTrackId = id;
		}
	}
}
