/*
 * Shows the same details dialog using only the item's title and file name, with every metadata
 * field blank. Unlike the metadata callback, it calls access$5500 before the fields are filled
 * rather than after detailsLoaded is set.
 */
package com.quatenix.hayati;

final class Audioplayer_1605380805_696268fc9a$18 implements Runnable
{

	final AudioItem item;
	final Audioplayer_Activity audioplayer;

	Audioplayer_1605380805_696268fc9a$18(Audioplayer_Activity activity, AudioItem audioitem)
	{
		this.audioplayer = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Audioplayer_Activity.access$5300(audioplayer);
		Audioplayer_Activity.access$5500(audioplayer);
		audioplayer.detailTitle = item.title;
		audioplayer.detailArtist = "";
		audioplayer.detailAlbum = "";
		audioplayer.detailYear = "";
		audioplayer.detailComment = "";
		audioplayer.detailFileName = item.fileName;
		Audioplayer_Activity.access$5100(audioplayer);
		audioplayer.detailsLoaded = true;
		audioplayer.showDialog(2);
	}

}
