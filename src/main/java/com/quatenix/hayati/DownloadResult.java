package com.quatenix.hayati;

/**
 * How a Downloader request ended: the key, the file's path and whether it succeeded.
 */
final class DownloadResult {

	final String key;
	final String path;
	final boolean success;

	DownloadResult(String key, String path, boolean success) {
		this.key = key;
		this.path = path;
		this.success = success;
	}
}
