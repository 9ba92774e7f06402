/*
 * Shows the info dialog for one audio item using only its title and description, with artist,
 * album, genre and comment left empty, after removing dialog 3 and cancelling any pending lookup.
 */
package com.dorrizo.petterapps.music;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1590532129_194869f6ba player;
    final AudioItem item;
    ShowTrackInfoRunnable(final Audioplayer_1590532129_194869f6ba player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    @Override
    public final void run() {
        player.removeDialog(3);
        player.cancelTrackInfoLookup();
        // Here the dialog is prepared before the info fields are set.
        player.prepareTrackInfoDialog();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        player.updateTrackInfoText();
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
