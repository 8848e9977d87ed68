package com.quatenix.hayati;

/**
 * The tags read from a track's file.
 */
final class TrackDetails {

	String artist;
	String album;
	String year;
}
