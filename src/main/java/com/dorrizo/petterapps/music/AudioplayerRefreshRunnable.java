/*
 * Fills the player's info fields for an item without looked-up track data, taking only title and
 * description from the item and blanking the rest. It then marks the info as loaded and shows
 * dialog 2 in place of dialog 3.
 */
package com.dorrizo.petterapps.music;

final class AudioplayerRefreshRunnable implements Runnable
{
	final AudioItem item;
	
	final AudioplayerActivity player;
	
	AudioplayerRefreshRunnable(AudioplayerActivity activity, AudioItem audioitem)
	{
		player = activity;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		player.removeDialog(3);
		AudioplayerActivity.access$5300(player);
		AudioplayerActivity.access$5500(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoComment = "";
		player.infoDescription = item.description;
		AudioplayerActivity.access$5100(player);
		player.trackInfoLoaded = true;
		player.showDialog(2);
	}
}
