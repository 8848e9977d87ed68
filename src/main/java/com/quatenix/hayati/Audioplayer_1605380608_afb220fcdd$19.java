/*
 * Holds only the activity and no track. Because it removes a dialog and shows a Toast, it must be
 * run on the activity's UI thread, which has the Looper that Toast needs.
 */
package com.quatenix.hayati;

import android.widget.Toast;

final class Audioplayer_1605380608_afb220fcdd$19 implements Runnable {
    final Audioplayer_Activity audioplayer;

    Audioplayer_1605380608_afb220fcdd$19(Audioplayer_Activity audioplayer) {
        this.audioplayer = audioplayer;
    }

    /**
     * Removes dialog 3 and shows a long toast.
     */
    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
