package com.quatenix.hayati;

/**
 * Receives a track's tags on the main thread; null when the file has none.
 */
interface MetadataCallback {

	void onTrackDetails(TrackDetails details);
}
