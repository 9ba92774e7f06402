/*
 * Removes dialog 3 from owner and shows the unable_to_get_track_info string as a long toast, using
 * owner as the Context.
 */
package com.dorrizo.petterapps.music;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1590531038_33779e78b4 owner;
	
	TrackInfoErrorRunnable(final Audioplayer_1590531038_33779e78b4 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
