/*
 * Passes a finished download's result, together with the item it was started for, to the activity
 * through access$3300, and keeps the status message only when the code is -3 or -1.
 */
package com.quatenix.hayati;

final class Audioplayer_1605380805_696268fc9a$16 implements Downloader.DownloadCallback
{

	final AudioItem item;
	final Audioplayer_Activity audioplayer;

	Audioplayer_1605380805_696268fc9a$16(Audioplayer_Activity activity, AudioItem audioitem)
	{
		this.audioplayer = activity;
		item = audioitem;
	}

	@Override
	public final void onDownloaded(DownloadResult downloadresult)
	{
		Audioplayer_Activity.access$3300(audioplayer, item, downloadresult);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		if(code == -3 || code == -1)
		{
			audioplayer.downloadMessage = message;
		}
	}

}
