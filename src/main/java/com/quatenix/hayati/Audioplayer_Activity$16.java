/*
 * Forwards a finished download, with the item bound at construction, to access$3300 on the
 * activity; only status codes -3 and -1 store their message in downloadMessage, and other codes
 * are dropped.
 */
package com.quatenix.hayati;

final class Audioplayer_Activity$16 implements Downloader.DownloadCallback {

	final  Audioplayer_Activity outer;
	final  AudioItem item;
	
	Audioplayer_Activity$16(Audioplayer_Activity activity, AudioItem item) {
		this.outer =  activity;
		this.item  =  item; 
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
   		Audioplayer_Activity.access$3300(outer, item, result);
   	}

	@Override
	public final void onStatus(String message, int code) {
   		if ((code == -3) || (code == -1)) {
   			outer.downloadMessage = message;
   		}
   	}
}
