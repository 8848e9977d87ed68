package com.quatenix.hayati;

/**
 * This is the path without metadata. All track fields are blank except title and description.
 */
final class Audioplayer_1605380128_472e0e8324$18 implements Runnable {
	private final AudioItem item;
	private final Audioplayer_1605380128_472e0e8324 audioplayer;

	Audioplayer_1605380128_472e0e8324$18(final Audioplayer_1605380128_472e0e8324 audioplayer, final AudioItem audioItem) {
		this.audioplayer = audioplayer;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);

		audioplayer.clearTrackInfo();

		// updateControls() runs here before trackInfoShown is set, unlike the metadata callback.
		audioplayer.updateControls();

		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoGenre = "";
		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;

		audioplayer.refreshTrackInfo();
		audioplayer.trackInfoShown = true;
		audioplayer.showDialog(2);
	}
}
