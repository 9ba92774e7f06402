/*
 * Fills the activity's track-info fields for one item once its TrackInfo arrives, then shows
 * dialog 2 after removing dialog 3 and dismissing loading. Title and path always come from the
 * item. Artist, album and genre come from trackInfo, or are blank when it is null, and the comment
 * is always blank.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531788_9e8b7c8566$17 implements TrackInfoCallback
{
	final Audioplayer_1590531788_9e8b7c8566 activity;
	final AudioItem item;

	Audioplayer_1590531788_9e8b7c8566$17(Audioplayer_1590531788_9e8b7c8566 player, AudioItem audioItem)
	{
		activity = player;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audioplayer_1590531788_9e8b7c8566.dismissLoading(activity);
		activity.infoTitle = item.title;
		if (trackInfo != null)
		{
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoPath = item.path;
		Audioplayer_1590531788_9e8b7c8566.updateTrackFields(activity);
		activity.showTrackInfo = true;
		Audioplayer_1590531788_9e8b7c8566.clearTrackFields(activity);
		activity.showDialog(2);
	}
}
