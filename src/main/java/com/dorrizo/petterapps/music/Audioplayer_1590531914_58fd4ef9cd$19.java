/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dorrizo.petterapps.music;

import android.widget.Toast;

final class Audioplayer_1590531914_58fd4ef9cd$19 implements Runnable {
	final Audioplayer_1590531914_58fd4ef9cd this$0;

	Audioplayer_1590531914_58fd4ef9cd$19(Audioplayer_1590531914_58fd4ef9cd audioplayer) {
		this.this$0 = audioplayer;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
