/*
 * Hands loaded track data for one item to the player. On error types -1 or -3 it stores the
 * failing URL in the player's trackPageUrl, and any other error type leaves the player unchanged.
 */
package com.dorrizo.petterapps.music;

final class AudioplayerTrackInfoListener implements TrackInfoLoader.TrackInfoListener
{
	final AudioItem item;
	
	final AudioplayerActivity player;
	
	AudioplayerTrackInfoListener(AudioplayerActivity activity, AudioItem audioitem)
	{
		player = activity;
		item = audioitem;
	}
	
	@Override
	public final void onTrackDataLoaded(TrackData trackData)
	{
		AudioplayerActivity.access$3300(player, item, trackData);
	}
	
	@Override
	public final void onError(String url, int errorType)
	{
		if (errorType == -1 || errorType == -3)
		{
			player.trackPageUrl = url;
		}
	}
}
