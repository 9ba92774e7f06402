/*
 * Passes the resolved track details for the captured item on to the activity through access$3300,
 * and records the failing phase in the activity's failedPhase field only when a resolve fails with
 * fault code -3 or -1.
 */
package com.dorrizo.petterapps.music;

final class AudioplayerActivity$16 implements TrackLoader.TrackInfoListener {

	AudioplayerActivity$16(AudioplayerActivity audioplayerActivity,
			AudioItem item) {
		this.this$0 = audioplayerActivity;
		this.val$item = item;
	}

	final AudioplayerActivity this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackDetails(TrackData info) {
		AudioplayerActivity.access$3300(this$0, val$item, info);
	}

	@Override
	public final void onResolveFailed(String phase, int faultCode) {
		// Any other fault code is ignored, so failedPhase keeps whatever value it had before.
		if (faultCode == -3 || faultCode == -1) {
			this$0.failedPhase = phase;
		}
	}
}
