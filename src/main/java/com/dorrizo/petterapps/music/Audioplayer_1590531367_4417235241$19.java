/*
 * Removes dialog 3 and shows a long toast saying track info could not be read; the activity's info
 * fields are left unchanged.
 */
package com.dorrizo.petterapps.music;

import android.widget.Toast;

final class Audioplayer_1590531367_4417235241$19 implements Runnable {

    final Audioplayer_1590531367_4417235241 activity;

    Audioplayer_1590531367_4417235241$19(final Audioplayer_1590531367_4417235241 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
