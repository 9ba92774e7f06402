/*
 * Reacts to track info loading for one item: it keeps the message for certain error codes on the
 * activity, and passes loaded info to the activity together with the item.
 */
package com.dorrizo.petterapps.music;

final class TrackLoadListener implements TrackInfoService.PlaylistListener {
    TrackLoadListener(AudioPlayerActivity activity, AudioItem audioItem) { owner = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String message, int code)     {
        // Only codes -3 and -1 store the message; any other code leaves trackInfoError unchanged.
        if(code == -3 || code == -1)
  {
            owner.trackInfoError = message;
        }
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackinfo2) {
        AudioPlayerActivity.onTrackDataLoaded(owner, item, trackinfo2);
    }

    private final AudioPlayerActivity owner;
    private final AudioItem item;
}
