/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string, changing no info
 * fields and leaving infoReady as it was.
 */
package com.dorrizo.petterapps.music;

import android.widget.Toast;

final class Audioplayer_1590531661_48281d88ff$19 implements Runnable {
	final Audioplayer_1590531661_48281d88ff this$0;
	
	Audioplayer_1590531661_48281d88ff$19(Audioplayer_1590531661_48281d88ff this$0) {
		this.this$0 = this$0;
	}
	
	@Override // java.lang.Runnable
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
