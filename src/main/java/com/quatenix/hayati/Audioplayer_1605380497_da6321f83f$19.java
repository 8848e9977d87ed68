/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.quatenix.hayati;

import android.widget.Toast;

final class Audioplayer_1605380497_da6321f83f$19
        implements Runnable {
    final Audioplayer_Activity audioplayer;

    Audioplayer_1605380497_da6321f83f$19(Audioplayer_Activity audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
