/*
 * Run when track information cannot be obtained: removes dialog 3, then shows the
 * unable-to-get-track-info message as a long toast.
 */
package com.quatenix.hayati;

import android.widget.Toast;

final class Audioplayer_1605380128_472e0e8324$19 implements Runnable {
	private final Audioplayer_Activity audioplayer;

	Audioplayer_1605380128_472e0e8324$19(final Audioplayer_Activity audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
