/*
 * Passes an item loader's playlist callbacks for one audio item to the player activity. Track data
 * goes to the activity's static applyTrackData together with the stored item, and some status
 * messages replace the activity's statusMessage.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531788_9e8b7c8566$16 implements ItemLoader.PlaylistListener
{
	final Audioplayer_1590531788_9e8b7c8566 activity;
	final AudioItem item;

	Audioplayer_1590531788_9e8b7c8566$16(Audioplayer_1590531788_9e8b7c8566 player, AudioItem audioItem)
	{
		activity = player;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		Audioplayer_1590531788_9e8b7c8566.applyTrackData(activity, item, trackInfo);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// only the messages of codes -3 and -1 are kept
		if ((code == -3) || (code == -1))
			activity.statusMessage = message;
	}
}
