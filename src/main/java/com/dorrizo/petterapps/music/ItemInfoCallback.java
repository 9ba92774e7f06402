/*
 * Receives a track info lookup result for one audio item and fills the player's info fields from
 * it, using empty artist, album and genre when no info came back, then shows the info dialog.
 */
package com.dorrizo.petterapps.music;

final class ItemInfoCallback implements InfoCallback {
    final Audioplayer_1590532129_194869f6ba player;
    final AudioItem item;
    ItemInfoCallback(final Audioplayer_1590532129_194869f6ba player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.cancelTrackInfoLookup();
        player.infoTitle = item.title;
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoGenre = trackInfo.genre;
        }
        else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        // The comment is cleared in both cases, and the description always comes from the item,
        // not from the lookup.
        player.infoComment = "";
        player.infoDescription = item.description;
        player.updateTrackInfoText();
        player.trackInfoReady = true;
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }
}
