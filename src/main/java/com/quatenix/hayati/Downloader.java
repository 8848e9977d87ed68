/*
 * One Downloader serves one request at a time. download stores the key and callback, answers at
 * once when the cache already holds the file, and otherwise listens to the cache's local
 * broadcasts until one about its key ends the request. Every ending goes through finish, which
 * unregisters through cancel before it reports.
 */
package com.quatenix.hayati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.quatenix.hayati.CacheItem.CacheState;

/**
 * Gets one track's file through the bound audio cache for a DownloadCallback. A failure is first
 * reported with onStatus: -1 for a failed download, -2 for a cancelled one, -3 for one that could
 * not start. onDownloaded always ends the request.
 */
final class Downloader extends BroadcastReceiver {

	interface DownloadCallback {
		void onDownloaded(DownloadResult result);

		void onStatus(String message, int code);
	}

	private final Context context;
	private final AudioCacheApi cache;
	private String key;
	private DownloadCallback callback;

	Downloader(Context context, AudioCacheApi cache) {
		this.context = context;
		this.cache = cache;
	}

	void download(String key, DownloadCallback callback) {
		this.key = key;
		this.callback = callback;
		// A file the cache already holds ends the request here as a success, before any receiver
		// is registered.
		if ((cache != null) && cache.isDownloaded(key)) {
			finish(0, true);
			return;
		}
		IntentFilter filter = new IntentFilter("com.quatenix.hayati.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.quatenix.hayati.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.quatenix.hayati.AudioCache.broadcast.STATUS_CHANGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before requestDownload. If that call returns false, the
		// request ends with code -3.
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
		if ((cache == null) || !cache.requestDownload(key)) {
			finish(-3, false);
		}
	}

	/** Ends the request without telling the callback. */
	void cancel() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		callback = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!"com.quatenix.hayati.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
			// DOWNLOADED and ALREADY_IN_CACHE name the track in FROM_URI, and either one for this
			// key is a success.
			if (key.equals(intent.getStringExtra("com.quatenix.hayati.extra.FROM_URI"))) {
				finish(0, true);
			}
		} else if (key.equals(intent.getStringExtra("com.quatenix.hayati.extra.FILE"))) {
			// STATUS_CHANGE names the track in FILE instead. Only ERROR and CANCELLED end the
			// request; any other state leaves it listening.
			String state = intent.getStringExtra("com.quatenix.hayati.extra.STATUS");
			if (CacheState.ERROR.name().equals(state)) {
				finish(-1, false);
			} else if (CacheState.CANCELLED.name().equals(state)) {
				finish(-2, false);
			}
		}
	}

	private void finish(int code, boolean success) {
		// The callback is read before cancel clears it. A request already ended by cancel is
		// therefore never reported, and a second finish finds null and returns.
		DownloadCallback listener = callback;
		cancel();
		if (listener == null) {
			return;
		}
		if (!success) {
			listener.onStatus(context.getString(R.string.download_failed, key), code);
		}
		// The path is read from the cache once the outcome is known. With no cache it is empty.
		listener.onDownloaded(new DownloadResult(key, (cache != null) ? cache.getPath(key) : "", success));
	}
}
