/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be loaded.
 */
package com.dorrizo.petterapps.music;

import android.widget.Toast;

final class Audioplayer_1590531271_10f8818321$19
  implements Runnable
{
  final Audioplayer_1590531271_10f8818321 outer;
  
  Audioplayer_1590531271_10f8818321$19(Audioplayer_1590531271_10f8818321 paramAudioplayer_1590531271_10f8818321)
  {
    outer = paramAudioplayer_1590531271_10f8818321;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
