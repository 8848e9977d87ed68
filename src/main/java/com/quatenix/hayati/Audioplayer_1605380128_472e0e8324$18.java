package com.quatenix.hayati;

/**
 * This is the path without metadata. All track fields are blank except title and file name.
 */
final class Audioplayer_1605380128_472e0e8324$18 implements Runnable {
	private final AudioItem item;
	private final Audioplayer_Activity audioplayer;

	Audioplayer_1605380128_472e0e8324$18(final Audioplayer_Activity audioplayer, final AudioItem audioItem) {
		this.audioplayer = audioplayer;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);

		Audioplayer_Activity.access$5300(audioplayer);

		// access$5500() runs here before detailsLoaded is set, unlike the metadata callback.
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
