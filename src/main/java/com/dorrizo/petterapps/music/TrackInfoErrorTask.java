/*
 * Closes the activity's waiting-for-track-info dialog and tells the user in a long toast that
 * track info could not be fetched.
 */
package com.dorrizo.petterapps.music;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    private final AudioPlayerActivity activity;

    TrackInfoErrorTask(AudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // dialog 3: wait for track info
        activity.removeDialog(3);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
