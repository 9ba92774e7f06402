/*
 * Fills owner's track-info fields from item alone, leaving artist, album, genre and notes empty.
 * It ends the pending request, removes dialog 3, calls updateTrackInfo once the fields are set,
 * then shows dialog 2.
 */
package com.dorrizo.petterapps.music;

final class ShowTrackInfoRunnable implements Runnable {

	final Audioplayer_1590531038_33779e78b4 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audioplayer_1590531038_33779e78b4 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.endTrackInfoRequest();

		owner.refreshControls();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoNotes = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfo();

		owner.trackInfoDialogShown = true;

		owner.showDialog(2);
	}
}
