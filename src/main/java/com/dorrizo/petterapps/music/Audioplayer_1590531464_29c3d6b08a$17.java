/*
 * Callback that, when track details arrive for an item, removes dialog 3, fills the player's track
 * fields and then shows dialog 2.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531464_29c3d6b08a$17 implements InfoCallback {
    final Audioplayer_1590531464_29c3d6b08a player;
    final AudioItem item;

    Audioplayer_1590531464_29c3d6b08a$17(Audioplayer_1590531464_29c3d6b08a player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackInfo) {
        player.removeDialog(3);
        Audioplayer_1590531464_29c3d6b08a.access$5300(player);
        player.trackTitle = item.title;
        // A null trackInfo blanks artist, album and genre to empty strings rather than leaving the
        // previous track's values; title and description always come from the item.
        if(trackInfo != null) {
            player.trackArtist = trackInfo.artist;
            player.trackAlbum = trackInfo.album;
            player.trackGenre = trackInfo.genre;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }

        player.trackComment = "";
        player.trackDescription = item.description;
        Audioplayer_1590531464_29c3d6b08a.access$5100(player);
        player.trackInfoShown = true;
        Audioplayer_1590531464_29c3d6b08a.access$5500(player);
        player.showDialog(2);
    }
}
