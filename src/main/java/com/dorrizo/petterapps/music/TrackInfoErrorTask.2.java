package com.dorrizo.petterapps.music;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    TrackInfoErrorTask(AudioPlayerActivity activity) { owner = activity; }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Removes dialog 3 before the toast. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    private final AudioPlayerActivity owner;
}
