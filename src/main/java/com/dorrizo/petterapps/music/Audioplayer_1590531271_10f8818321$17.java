/*
 * Receives track info for one item and fills the activity's track fields. It uses the item's title
 * and type, plus artist, album and genre from the info. When the info is null, those three fields
 * become empty strings. Then it refreshes the display, marks the activity ready, updates the
 * views, and swaps dialog 3 for dialog 2.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531271_10f8818321$17
  implements TrackInfoCallback
{
  final Audioplayer_1590531271_10f8818321 outer;
  final AudioItem item;
  
  Audioplayer_1590531271_10f8818321$17(Audioplayer_1590531271_10f8818321 paramAudioplayer_1590531271_10f8818321, AudioItem paramAudioItem)
  {
    outer = paramAudioplayer_1590531271_10f8818321;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    outer.removeDialog(3);
    Audioplayer_1590531271_10f8818321.clearTrackInfo(outer);
    outer.trackTitle = item.title;
    // A null info is a normal case here: the title and type still come from the item.
    if (paramTrackInfo != null)
    {
      outer.trackArtist = paramTrackInfo.artist;
      outer.trackAlbum = paramTrackInfo.album;
      outer.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackGenre = "";
    }
    outer.trackExtra = "";
    outer.trackType = item.type;
    Audioplayer_1590531271_10f8818321.refreshDisplay(outer);
    // ready is set after refreshDisplay but before updateViews.
    outer.ready = true;
    Audioplayer_1590531271_10f8818321.updateViews(outer);
    outer.showDialog(2);
  }
}
