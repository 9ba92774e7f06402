/*
 * Receives the track-info reader's result for one AudioItem for the activity: a loaded result goes
 * to access$3300 with the item, while errors only record a filename.
 */
package com.dorrizo.petterapps.music;

final class Audioplayer_1590531367_4417235241$16 implements TrackInfoReader.PlaylistListener {

    final Audioplayer_1590531367_4417235241 activity;
    final AudioItem item;

    Audioplayer_1590531367_4417235241$16(final Audioplayer_1590531367_4417235241 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 ti) {
        Audioplayer_1590531367_4417235241.access$3300(activity, item, ti);
    }

    @Override
    public final void onError(String filename, int whichtask) {
        // Only task codes -1 and -3 store the filename in errorFileName; other codes are ignored.
        switch(whichtask) {
            case -1:
            case -3:
                activity.errorFileName = filename;
                break;
        }
    }
}
