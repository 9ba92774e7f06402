/*
 * Forwards a track loader's results for one audio item to the player.
 */
package com.dorrizo.petterapps.music;

final class TrackDataListener implements TrackLoader.TrackInfoListener {
    final Audioplayer_1590532129_194869f6ba player;
    final AudioItem item;
    TrackDataListener(final Audioplayer_1590532129_194869f6ba player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    @Override
    public final void onTrackData(final TrackData trackData) {
        player.onTrackDataLoaded(item, trackData);
    }
    @Override
    public final void onStatus(final String message, final int status) {
        // Only statuses -3 and -1 store their message in lastTrackInfoError; any other status is
        // ignored.
        if (status == -3 || status == -1) {
            player.lastTrackInfoError = message;
        }
    }
}
