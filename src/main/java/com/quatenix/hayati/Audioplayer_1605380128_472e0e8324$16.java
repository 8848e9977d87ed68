/*
 * Relays one audio item's download callbacks to the player activity: a finished result goes to the
 * activity with that item, and status reports may update its download message.
 */
package com.quatenix.hayati;

final class Audioplayer_1605380128_472e0e8324$16 implements Downloader.DownloadCallback {
	private final AudioItem item;
	private final Audioplayer_Activity audioplayer;

	Audioplayer_1605380128_472e0e8324$16(final Audioplayer_Activity audioplayer, final AudioItem audioItem) {
		this.audioplayer = audioplayer;
		this.item = audioItem;
	}

	@Override
	public final void onDownloaded(final DownloadResult result) {
		// The item captured at construction goes along so the activity knows which entry the
		// result belongs to.
		Audioplayer_Activity.access$3300(audioplayer, item, result);
	}

	@Override
	public final void onStatus(final String message, final int statusCode) {
		// Only status codes -3 and -1 record downloadMessage. Other error codes are ignored here.
		if (statusCode == -3 || statusCode == -1) {
			audioplayer.downloadMessage = message;
		}
	}
}
