/*
 * Fallback that removes dialog 3 and shows dialog 2 for an item with only its title and
 * description, setting every other track field to an empty string.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531464_29c3d6b08a$18 implements Runnable {
    final Audioplayer_1590531464_29c3d6b08a player;
    final AudioItem item;

    Audioplayer_1590531464_29c3d6b08a$18(Audioplayer_1590531464_29c3d6b08a player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1590531464_29c3d6b08a.access$5300(player);
        // Unlike the details callback, access$5500 runs here before the fields are filled rather
        // than after.
        Audioplayer_1590531464_29c3d6b08a.access$5500(player);
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackDescription = item.description;
        Audioplayer_1590531464_29c3d6b08a.access$5100(player);
        player.trackInfoShown = true;
        player.showDialog(2);
    }
}
