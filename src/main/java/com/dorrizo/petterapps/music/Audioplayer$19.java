/*
 * Closes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.dorrizo.petterapps.music;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
  final Audioplayer this$0;

  Audioplayer$19(Audioplayer audioplayer) {
    this$0 = audioplayer;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // The duration argument 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
