package com.quatenix.hayati;

import android.widget.Toast;

final class Audioplayer_1605380497_da6321f83f$19
        implements Runnable {
    final Audioplayer_Activity this$0;

    Audioplayer_1605380497_da6321f83f$19(Audioplayer_Activity audioplayer) {
        this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
