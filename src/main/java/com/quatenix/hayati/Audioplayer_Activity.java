package com.quatenix.hayati;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatenix.hayati.CacheItem.CacheState;

/**
 * The player screen. It shows the current playlist's tracks in an adaptive grid with each
 * track's cache state, downloads a tapped track and plays it, and shows a track's details.
 */
public class Audioplayer_Activity extends Activity
		implements ServiceConnection, AudioCacheApi.CacheStatusListener {

	static final String PLAYLIST_FILE = "playlist.json";
	static final String CACHE_FILE = "audio_cache";
	/** The default SharedPreferences key of the base URL that a track's fileName follows. */
	static final String PREF_BASE_URL = "base_url";
	static final int DEFAULT_COLUMNS = 3;

	String downloadMessage = "";
	String detailTitle;
	String detailArtist;
	String detailAlbum;
	String detailYear;
	String detailComment;
	String detailFileName;
	boolean detailsLoaded;
	private String detailsText;

	private AudioCacheService cache;
	private Downloader downloader;
	private Playlist playlist;
	private String[] stateWords;
	private TextView messageView;
	private RecyclerView grid;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onPlaylistBroadcast(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stateWords = getResources().getStringArray(R.array.cache_states);
		messageView = new TextView(this);
		grid = new RecyclerView(this);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_COLUMNS));
		grid.setAdapter(new TrackAdapter());
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(messageView);
		layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		IntentFilter filter = new IntentFilter(Audioplayer_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audioplayer_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		playlist = Audioplayer_PlaylistManager.getCurrentPlaylist();
		if (playlist == null) {
			startService(Audioplayer_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		}

		startService(new Intent("com.quatenix.hayati.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		access$5300(this);
		if (cache != null) {
			cache.setCacheStatusListener(null);
		}
		unbindService(this);
		super.onDestroy();
	}

	/**
	 * A playlist that can't be loaded is expanded from the resources and saved; a loaded or
	 * expanded one is shown.
	 */
	private void onPlaylistBroadcast(Intent intent) {
		if (Audioplayer_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
			Audioplayer_PlaylistManager.setCurrentPlaylist(
					new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
			startService(new Intent(Audioplayer_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_PlaylistManager.class)
					.putExtra(Audioplayer_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
					.putExtra(Audioplayer_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
					.putExtra(Audioplayer_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
					.putExtra(Audioplayer_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
					.putExtra(Audioplayer_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
					.putExtra(Audioplayer_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
		} else {
			playlist = Audioplayer_PlaylistManager.getCurrentPlaylist();
			access$5500(this);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(ComponentName name, IBinder service) {
		cache = ((LocalBinder<AudioCacheService>) service).getService();
		cache.setCacheFile(CACHE_FILE);
		cache.setCacheStatusListener(this);
		access$5500(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cache = null;
	}

	/** The cache may call this from a worker thread, so the cell is redrawn on the main thread. */
	@Override
	public void onStatusChanged(String key, CacheState state) {
		runOnUiThread(() -> {
			for (int i = 0; (playlist != null) && (i < playlist.items.size()); i++) {
				if (trackUrl(playlist.items.get(i)).equals(key)) {
					grid.getAdapter().notifyItemChanged(i);
				}
			}
		});
	}

	/** The base-URL setting followed by the track's fileName. */
	private String trackUrl(AudioItem item) {
		return PreferenceManager.getDefaultSharedPreferences(this)
				.getString(PREF_BASE_URL, getString(R.string.default_base_url)) + item.fileName;
	}

	/**
	 * A downloaded track plays; a queued or downloading one is cancelled; any other is downloaded
	 * and then played.
	 */
	private void onTrackClick(AudioItem item) {
		if (cache == null) {
			return;
		}
		String url = trackUrl(item);
		CacheState state = cache.getCacheItem(url).state;
		Intent play = AudioService.createPlayIntent(this, CACHE_FILE, url);
		if (cache.isDownloaded(url)) {
			startService(play);
		} else if ((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING)) {
			cache.cancelDownload(url);
		} else {
			cache.download(url, false, true, PendingIntent.getService(this, url.hashCode(), play,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
	}

	/** A short choice between the track's details and deleting its download. */
	private void onTrackLongClick(AudioItem item) {
		new AlertDialog.Builder(this)
				.setTitle(item.title)
				.setItems(R.array.track_actions, (dialog, which) -> {
					if (which == 0) {
						showTrackDetails(item);
					} else if (cache != null) {
						cache.deleteDownload(trackUrl(item));
					}
				})
				.show();
	}

	private void showTrackDetails(AudioItem item) {
		access$5300(this);
		showDialog(3); // DIALOG_TRACK_DETAILS_LOADING
		downloader = new Downloader(this, cache);
		downloader.download(trackUrl(item), new Audioplayer_Activity$16(this, item));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) { // DIALOG_TRACK_DETAILS
			return new AlertDialog.Builder(this)
					.setMessage(detailsText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		if (id == 3) { // DIALOG_TRACK_DETAILS_LOADING
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.track_details_loading));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Handles the end of a details request: a failed download shows its message and a toast;
	 * otherwise the file's tags are read off the main thread and shown, or the details are shown
	 * without them when they can't be read.
	 */
	static void access$3300(Audioplayer_Activity activity, AudioItem item, DownloadResult result) {
		if (!result.success) {
			access$5500(activity);
			activity.runOnUiThread(new Audioplayer_Activity$19(activity));
			return;
		}
		new Thread(() -> {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(result.path);
				TrackDetails details = new TrackDetails();
				details.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
				details.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
				details.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
				boolean none = (details.artist + details.album + details.year).isEmpty();
				activity.runOnUiThread(() -> new Audioplayer_Activity$17(activity, item).onTrackDetails(none ? null : details));
			} catch (RuntimeException e) {
				activity.runOnUiThread(new Audioplayer_Activity$18(activity, item));
			} finally {
				try {
					retriever.release();
				} catch (Exception e) {
				}
			}
		}).start();
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return (value != null) ? value : "";
	}

	/** Ends the pending details request. */
	static void access$5300(Audioplayer_Activity activity) {
		if (activity.downloader != null) {
			activity.downloader.cancel();
			activity.downloader = null;
		}
	}

	/** Makes dialog 2's text from the detail fields; the next showDialog(2) makes dialog 2 anew with it. */
	static void access$5100(Audioplayer_Activity activity) {
		activity.detailsText = activity.getString(R.string.track_details, activity.detailTitle,
				activity.detailArtist, activity.detailAlbum, activity.detailYear,
				activity.detailComment, activity.detailFileName);
		activity.removeDialog(2); // DIALOG_TRACK_DETAILS
	}

	/** Refreshes the screen: the grid and the download message. */
	static void access$5500(Audioplayer_Activity activity) {
		activity.grid.getAdapter().notifyDataSetChanged();
		activity.messageView.setText(activity.downloadMessage);
	}

	private static final class TrackHolder extends RecyclerView.ViewHolder {

		final TextView text;

		TrackHolder(TextView text) {
			super(text);
			this.text = text;
		}
	}

	/** One cell a track: its title and its cache state in words. */
	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView text = new TextView(parent.getContext());
			text.setPadding(16, 16, 16, 16);
			return new TrackHolder(text);
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			AudioItem item = playlist.items.get(position);
			CacheState state = (cache != null) ? cache.getCacheItem(trackUrl(item)).state : CacheState.READY;
			holder.text.setText(item.title + "\n" + stateWords[state.ordinal()]);
			holder.text.setOnClickListener(view -> onTrackClick(item));
			holder.text.setOnLongClickListener(view -> {
				onTrackLongClick(item);
				return true;
			});
		}

		@Override
		public int getItemCount() {
			return (playlist != null) ? playlist.items.size() : 0;
		}
	}
}
