package com.quatenix.hayati;

/**
 * Title and description always come from the item. Artist, album and genre come from the track,
 * and are blank when the track is null.
 */
final class Audioplayer_1605380128_472e0e8324$17 implements MetadataCallback {

	private final AudioItem item;
	private final Audioplayer_1605380128_472e0e8324 audioplayer;

	Audioplayer_1605380128_472e0e8324$17(final Audioplayer_1605380128_472e0e8324 audioplayer, final AudioItem audioItem) {
		this.audioplayer = audioplayer;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(final TrackDetails track) {
		// Dialog 3 is removed before the info fields are rebuilt and dialog 2 is shown.
		audioplayer.removeDialog(3);

		audioplayer.clearTrackInfo();

		audioplayer.infoTitle = item.title;

		if (track != null) {
			audioplayer.infoArtist = track.artist;
			audioplayer.infoAlbum = track.album;
			audioplayer.infoGenre = track.genre;
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoGenre = "";
		}

		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;
		audioplayer.refreshTrackInfo();
		// trackInfoShown is set before updateControls(), so the controls reflect the shown info.
		audioplayer.trackInfoShown = true;
		audioplayer.updateControls();
		audioplayer.showDialog(2);
	}
}
