/*
 * Runnable that removes dialog 3 and shows a long toast saying that the track info could not be
 * read.
 */
package com.dorrizo.petterapps.music;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {

	AudioplayerActivity$19(AudioplayerActivity audioplayerActivity) {
		this.this$0 = audioplayerActivity;
	}

	final AudioplayerActivity this$0;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The duration argument 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
