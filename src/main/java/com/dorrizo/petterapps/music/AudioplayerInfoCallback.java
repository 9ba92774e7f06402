/*
 * Copies the looked-up track info for one audio item into the player's info fields, then marks the
 * info as loaded and shows dialog 2 after removing dialog 3.
 */
package com.dorrizo.petterapps.music;

final class AudioplayerInfoCallback implements InfoCallback
{
	final AudioItem item;
	
	final AudioplayerActivity player;
	
	AudioplayerInfoCallback(AudioplayerActivity activity, AudioItem audioitem)
	{
		player = activity;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		player.removeDialog(3);
		AudioplayerActivity.access$5300(player);
		player.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank and only title
		// and description filled from the item.
		if (trackinfo != null)
		{
			player.infoArtist = trackinfo.artist;
			player.infoAlbum = trackinfo.album;
			player.infoYear = trackinfo.year;
		} else
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoYear = "";
		}
		player.infoComment = "";
		player.infoDescription = item.description;
		AudioplayerActivity.access$5100(player);
		player.trackInfoLoaded = true;
		AudioplayerActivity.access$5500(player);
		player.showDialog(2);
	}
}
