/*
 * Listener that ties track loading to one activity and one item: loaded data goes to the
 * activity's static onTrackDataLoaded, and some error codes store their message in the activity's
 * lastError.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531271_10f8818321$16
  implements TrackLoader.TrackInfoListener
{
  final Audioplayer_1590531271_10f8818321 outer;
  final AudioItem item;
  
  Audioplayer_1590531271_10f8818321$16(Audioplayer_1590531271_10f8818321 paramAudioplayer_1590531271_10f8818321, AudioItem paramAudioItem)
  {
    outer = paramAudioplayer_1590531271_10f8818321;
    item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(TrackData paramTrackData)
  {
    Audioplayer_1590531271_10f8818321.onTrackDataLoaded(outer, item, paramTrackData);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 record the message; -2 and any other code are ignored.
    switch (paramInt)
    {
    case -2: 
    default: 
      return;
    case -3: 
    case -1: 
      outer.lastError = paramString;
      return;
    }
  }
}
