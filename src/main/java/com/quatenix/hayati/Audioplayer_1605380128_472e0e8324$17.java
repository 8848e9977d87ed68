package com.quatenix.hayati;

/**
 * Title and file name always come from the item. Artist, album and year come from the track,
 * and are blank when the track is null.
 */
final class Audioplayer_1605380128_472e0e8324$17 implements MetadataCallback {

	private final AudioItem item;
	private final Audioplayer_Activity audioplayer;

	Audioplayer_1605380128_472e0e8324$17(final Audioplayer_Activity audioplayer, final AudioItem audioItem) {
		this.audioplayer = audioplayer;
		this.item = audioItem;
	}

	@Override
	public final void onTrackDetails(final TrackDetails track) {
		// Dialog 3 is removed before the info fields are rebuilt and dialog 2 is shown.
		audioplayer.removeDialog(3);

		Audioplayer_Activity.access$5300(audioplayer);

		audioplayer.detailTitle = item.title;

		if (track != null) {
			audioplayer.detailArtist = track.artist;
			audioplayer.detailAlbum = track.album;
			audioplayer.detailYear = track.year;
		} else {
			audioplayer.detailArtist = "";
			audioplayer.detailAlbum = "";
			audioplayer.detailYear = "";
		}

		audioplayer.detailComment = "";
		audioplayer.detailFileName = item.fileName;
		Audioplayer_Activity.access$5100(audioplayer);
		// detailsLoaded is set before access$5500(), so the controls reflect the shown info.
		audioplayer.detailsLoaded = true;
		Audioplayer_Activity.access$5500(audioplayer);
		audioplayer.showDialog(2);
	}
}
