/*
 * Runnable that shows dialog 2 for the captured item without any tag data, so every field except
 * title and path is blank.
 */
package com.dorrizo.petterapps.music;

final class AudioplayerActivity$18 implements Runnable {

	AudioplayerActivity$18(AudioplayerActivity audioplayerActivity,
			AudioItem item) {
		this.this$0 = audioplayerActivity;
		this.val$item = item;
	}

	final AudioplayerActivity this$0;
	final AudioItem val$item;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		AudioplayerActivity.access$5300(this$0);
		// access$5500 runs here before the fields are set, whereas the tag-based callback calls it
		// after access$5100.
		AudioplayerActivity.access$5500(this$0);
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackPath = val$item.path;
		AudioplayerActivity.access$5100(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
