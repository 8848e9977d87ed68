package com.quatenix.hayati;

final class Audioplayer_1605380805_696268fc9a$18 implements Runnable
{

	final AudioItem item;
	final Audioplayer_1605380805_696268fc9a this$0;

	Audioplayer_1605380805_696268fc9a$18(Audioplayer_1605380805_696268fc9a activity, AudioItem audioitem)
	{
		this.this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same display as the metadata callback, but artist, album and year are always blank.
		this$0.removeDialog(3);
		Audioplayer_1605380805_696268fc9a.access$5300(this$0);
		Audioplayer_1605380805_696268fc9a.access$5500(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoDetails = item.info;
		Audioplayer_1605380805_696268fc9a.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
