/*
 * Takes the fetched TrackInfo and copies its artist, album and genre into owner, together with
 * item's title and description. It then calls updateTrackInfo, refreshes owner's controls and
 * shows dialog 2.
 */
package com.dorrizo.petterapps.music;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audioplayer_1590531038_33779e78b4 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audioplayer_1590531038_33779e78b4 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		owner.removeDialog(3);

		owner.endTrackInfoRequest();

		owner.trackInfoTitle = item.title;

		// A null result still shows the dialog, with artist, album and genre left blank.
		if (ti != null) {
			// Use the fetched track info
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoGenre = ti.genre;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}

		owner.trackInfoNotes = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfo();

		owner.trackInfoDialogShown = true;

		owner.refreshControls();

		owner.showDialog(2);
	}
}
