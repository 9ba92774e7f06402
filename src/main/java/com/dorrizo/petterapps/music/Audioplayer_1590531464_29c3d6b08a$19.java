/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * player as the toast's Context.
 */
package com.dorrizo.petterapps.music;

import android.widget.Toast;

final class Audioplayer_1590531464_29c3d6b08a$19 implements Runnable {
    final Audioplayer_1590531464_29c3d6b08a player;

    Audioplayer_1590531464_29c3d6b08a$19(Audioplayer_1590531464_29c3d6b08a player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
