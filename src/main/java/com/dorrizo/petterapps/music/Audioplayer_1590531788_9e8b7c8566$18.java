/*
 * Shows dialog 2 for one item without any loaded track data. After removing dialog 3 and
 * dismissing loading, it clears the track fields and sets title and path from the item, leaving
 * artist, album, genre and comment blank.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531788_9e8b7c8566$18 implements Runnable
{
	final Audioplayer_1590531788_9e8b7c8566 activity;
	final AudioItem item;

	Audioplayer_1590531788_9e8b7c8566$18(Audioplayer_1590531788_9e8b7c8566 player, AudioItem audioItem)
	{
		activity = player;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audioplayer_1590531788_9e8b7c8566.dismissLoading(activity);
		Audioplayer_1590531788_9e8b7c8566.clearTrackFields(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoPath = item.path;
		Audioplayer_1590531788_9e8b7c8566.updateTrackFields(activity);
		activity.showTrackInfo = true;
		activity.showDialog(2);
	}
}
