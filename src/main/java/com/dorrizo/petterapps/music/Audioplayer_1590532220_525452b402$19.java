/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.dorrizo.petterapps.music;

import android.widget.Toast;

final class Audioplayer_1590532220_525452b402$19 implements Runnable {
    final Audioplayer_1590532220_525452b402 this$0;

    Audioplayer_1590532220_525452b402$19(Audioplayer_1590532220_525452b402 audioplayer_1590532220_525452b402) {
        this.this$0 = audioplayer_1590532220_525452b402;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The outer player object serves as the Context for the toast.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
