package com.quatenix.hayati;

final class Audioplayer_1605380805_696268fc9a$16 implements Downloader.DownloadCallback
{

	final AudioItem item;
	final Audioplayer_1605380805_696268fc9a this$0;

	Audioplayer_1605380805_696268fc9a$16(Audioplayer_1605380805_696268fc9a activity, AudioItem audioitem)
	{
		this.this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void onDownloadResult(DownloadResult downloadresult)
	{
		// Forwards the result to the activity together with the item this download was started
		// for.
		Audioplayer_1605380805_696268fc9a.access$3300(this$0, item, downloadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the message; other error codes are ignored.
		if(i == -3 || i == -1)
		{
			this$0.downloadError = s;
		}
	}

}
