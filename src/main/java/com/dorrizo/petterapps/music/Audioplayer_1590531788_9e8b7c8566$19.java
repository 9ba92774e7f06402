/*
 * Removes dialog 3 and reports that the track info could not be obtained, using a toast whose
 * duration of 1 equals Toast.LENGTH_LONG.
 */
package com.dorrizo.petterapps.music;

import android.widget.Toast;

final class Audioplayer_1590531788_9e8b7c8566$19 implements Runnable
{
	final Audioplayer_1590531788_9e8b7c8566 activity;

	Audioplayer_1590531788_9e8b7c8566$19(Audioplayer_1590531788_9e8b7c8566 player)
	{
		activity = player;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
