/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved, with the
 * player as the toast's context.
 */
package com.dorrizo.petterapps.music;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1590532129_194869f6ba player;
    TrackInfoErrorRunnable(final Audioplayer_1590532129_194869f6ba player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
