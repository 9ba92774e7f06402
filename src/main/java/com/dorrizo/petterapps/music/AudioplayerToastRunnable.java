/*
 * Closes dialog 3 on the player and shows a long toast saying the track info could not be fetched.
 */
package com.dorrizo.petterapps.music;

import android.widget.Toast;

final class AudioplayerToastRunnable implements Runnable
{
	final AudioplayerActivity player;
	
	AudioplayerToastRunnable(AudioplayerActivity activity)
	{
		player = activity;
	}
	
	@Override
	public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
