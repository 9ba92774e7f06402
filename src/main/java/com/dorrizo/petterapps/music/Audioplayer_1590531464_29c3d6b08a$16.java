/*
 * Listener for one item's track lookup: track data is passed with the item to the player's
 * access$3300, and an error stores its message in player.lastErrorMessage only when the status is
 * -3 or -1, ignoring all others.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531464_29c3d6b08a$16 implements TrackLoader.TrackInfoListener {
    final Audioplayer_1590531464_29c3d6b08a player;
    final AudioItem item;

    Audioplayer_1590531464_29c3d6b08a$16(Audioplayer_1590531464_29c3d6b08a player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackData trackData) {
        Audioplayer_1590531464_29c3d6b08a.access$3300(player, item, trackData);
    }

    @Override
    public final void onErrorStatus(String errorMessage, int status) {
        if(status == -3 || status == -1) {
            player.lastErrorMessage = errorMessage;
        }
    }
}
