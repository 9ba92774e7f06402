/*
 * Listener that forwards the fetched metadata for one AudioItem to the outer player through
 * access$3300, and keeps the error text only for some codes.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590532220_525452b402$16 implements TrackMetadataFetcher.PlaylistListener {
    final AudioItem item;
    final Audioplayer_1590532220_525452b402 this$0;

    Audioplayer_1590532220_525452b402$16(Audioplayer_1590532220_525452b402 audioplayer_1590532220_525452b402, AudioItem audioItem) {
        this.this$0 = audioplayer_1590532220_525452b402;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        Audioplayer_1590532220_525452b402.access$3300(this.this$0, this.item, trackMetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message in trackInfoError; any other code is ignored.
        if (i == -3 || i == -1) {
            this.this$0.trackInfoError = s;
        }
    }
}
