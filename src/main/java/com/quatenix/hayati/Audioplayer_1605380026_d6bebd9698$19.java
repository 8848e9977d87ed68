package com.quatenix.hayati;

import android.widget.Toast;

final class Audioplayer_1605380026_d6bebd9698$19 implements Runnable {

    Audioplayer_1605380026_d6bebd9698$19(Audioplayer_Activity audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast; no track fields or detailsLoaded change.
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_Activity audioplayer;
}
