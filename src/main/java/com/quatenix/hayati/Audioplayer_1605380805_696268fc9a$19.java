/*
 * Closes dialog 3 and shows a long toast saying the track information could not be retrieved.
 */
package com.quatenix.hayati;

import android.widget.Toast;

final class Audioplayer_1605380805_696268fc9a$19 implements Runnable
{

	final Audioplayer_Activity audioplayer;

	Audioplayer_1605380805_696268fc9a$19(Audioplayer_Activity activity)
	{
		this.audioplayer = activity;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
