/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; the
 * activity's detail fields are left unchanged.
 */
package com.quatenix.hayati;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements Runnable {

	final  Audioplayer_Activity outer;
	
	Audioplayer_Activity$19(Audioplayer_Activity activity) {
		this.outer =  activity;
	}

	@Override
	public final void run() {
    	outer.removeDialog(3); // DIALOG_TRACK_DETAILS_LOADING
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   	}
}
