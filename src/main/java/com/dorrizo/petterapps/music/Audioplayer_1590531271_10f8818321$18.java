/*
 * Runnable that shows one item with no looked-up details: it fills title and type from the item,
 * blanks the other text fields, refreshes the display, marks the activity ready, and swaps dialog
 * 3 for dialog 2.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531271_10f8818321$18
  implements Runnable
{
  final Audioplayer_1590531271_10f8818321 outer;
  final AudioItem item;
  
  Audioplayer_1590531271_10f8818321$18(Audioplayer_1590531271_10f8818321 paramAudioplayer_1590531271_10f8818321, AudioItem paramAudioItem)
  {
    outer = paramAudioplayer_1590531271_10f8818321;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audioplayer_1590531271_10f8818321.clearTrackInfo(outer);
    // Here updateViews runs before the fields are filled and before ready is set, which is the
    // reverse of the order used by the track-info callback.
    Audioplayer_1590531271_10f8818321.updateViews(outer);
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackGenre = "";
    outer.trackExtra = "";
    outer.trackType = item.type;
    Audioplayer_1590531271_10f8818321.refreshDisplay(outer);
    outer.ready = true;
    outer.showDialog(2);
  }
}
