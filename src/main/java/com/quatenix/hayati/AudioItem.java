package com.quatenix.hayati;

/**
 * One track of a playlist. fileName is appended to the base URL to make the track's address.
 */
public class AudioItem {

	public String title;
	public String fileName;
	public String description;
	public String trackType;
}
