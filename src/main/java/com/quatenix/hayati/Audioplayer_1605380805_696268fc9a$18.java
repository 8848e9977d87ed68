package com.quatenix.hayati;

final class Audioplayer_1605380805_696268fc9a$18 implements Runnable
{

	final AudioItem item;
	final Audioplayer_Activity this$0;

	Audioplayer_1605380805_696268fc9a$18(Audioplayer_Activity activity, AudioItem audioitem)
	{
		this.this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same display as the metadata callback, but artist, album and year are always blank.
		this$0.removeDialog(3);
		Audioplayer_Activity.access$5300(this$0);
		Audioplayer_Activity.access$5500(this$0);
		this$0.detailTitle = item.title;
		this$0.detailArtist = "";
		this$0.detailAlbum = "";
		this$0.detailYear = "";
		this$0.detailComment = "";
		this$0.detailFileName = item.fileName;
		Audioplayer_Activity.access$5100(this$0);
		this$0.detailsLoaded = true;
		this$0.showDialog(2);
	}

}
