/*
 * Fills the activity's track fields from the tags it receives and then shows dialog 2, after
 * removing dialog 3 and calling access$5300.
 */
package com.dorrizo.petterapps.music;

final class AudioplayerActivity$17 implements InfoCallback {

	AudioplayerActivity$17(AudioplayerActivity audioplayerActivity,
			AudioItem item) {
		this.this$0 = audioplayerActivity;
		this.val$item = item;
	}

	final AudioplayerActivity this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackTags(TrackInfo info) {
		this$0.removeDialog(3);
		AudioplayerActivity.access$5300(this$0);
		this$0.trackTitle = val$item.title;
		// A null tag result still leads to dialog 2, with artist, album and year blank.
		if (info != null) {
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackYear = info.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		// The comment is always blank, and the title and path always come from the captured item.
		this$0.trackComment = "";
		this$0.trackPath = val$item.path;
		AudioplayerActivity.access$5100(this$0);
		this$0.trackInfoShown = true;
		AudioplayerActivity.access$5500(this$0);
		this$0.showDialog(2);
	}
}
