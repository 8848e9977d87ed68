package com.quatenix.hayati;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to load, save and expand Playlists on a worker thread.
 * Running tasks can be cancelled by sending the CANCEL action.
 */
public class Audioplayer_1605380026_d6bebd9698_PlaylistManager extends IntentService {
	/**
	 * All action and broadcast strings share getActionPrefix(), so changing the prefix renames
	 * every action at once, and any senders or receivers must use the same constants.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String PREFS_NAME = "com.quatenix.hayati.Audioplayer_1605380026_d6bebd9698.PlaylistManager";

	public  static final String EXTRA_FILENAME = "com.quatenix.hayati.PlaylistManager.extra.FILENAME";
	public  static final String EXTRA_FILES_RES_ID = "com.quatenix.hayati.PlaylistManager.extra.FILES_RES_ID";
	public  static final String EXTRA_TITLES_RES_ID = "com.quatenix.hayati.PlaylistManager.extra.TITLES_RES_ID";
	public  static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatenix.hayati.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatenix.hayati.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatenix.hayati.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public  static final String EXTRA_MAX_AGE_MILLISECS = "com.quatenix.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is used only when a load intent has no max-age
	 * extra, and buildLoadIntent always supplies one.
	 */
	public  static final long PLAYLIST_MAX_AGE_MILLISECS_DEFAULT = 1000L * 60 * 60 * 24; // 24 hours

	private static final String KEY_STATUS = "STATUS";
	public  static final String EXTRA_STATUS = "com.quatenix.hayati.PlaylistManager.extra.STATUS";
	public  static final String EXTRA_PLAYLIST_ID = "com.quatenix.hayati.PlaylistManager.extra.PLAYLIST_ID";

	public  static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public  static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public  static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public  static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * This is static, so it outlives each service instance and is shared by every caller of
	 * getLoadedPlaylist() in the process.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
	 * while onHandleIntent() writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Names the worker thread after the service.
	 */
	public Audioplayer_1605380026_d6bebd9698_PlaylistManager() 
	{
		super("Audioplayer_1605380026_d6bebd9698_PlaylistManager");
	}

	/**
	 * Shortcut to build and return an Intent to load a named Playlist.
	 * 
	 * @param context local context
	 * @param filename name of the file from which to load the Playlist
	 * 
	 * @return an Intent which can be passed to startService()
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605380026_d6bebd9698_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Ensure any saved playlist is treated as fresh by default
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Load a playlist from a file.
	 * 
	 * @param filename name of the file to load the playlist from
	 * @param maxAgeMilliSecs ignore the playlist if it was saved longer than this many milliseconds ago
	 * 
	 * @return the loaded playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null)
			return null;

		try {
			long t0 = System.currentTimeMillis();

			playlistLoader.load(this, filename);

			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
				// A negative dt means the saved timestamp is in the future, and that also counts
				// as stale. Example: with maxAge 86,400,000 and a save 25 hours ago, dt =
				// 90,000,000, so the playlist is STALE.
				long dt = t0 - playlistLoader.lastModified;

				// A saved playlist older than the allowed age is stale
				if (maxAgeMilliSecs > 0 && (dt < 0 || dt > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the broadcast. The static loadedPlaylist is set only
				// later, in broadcastPlaylistLoaded().
				AudioService.onPlaylistLoaded(playlist);
			} else if (playlistLoader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Static call to read the last status of loading or expanding a playlist.
	 * 
	 * @param context the Context within which to read the status.
	 * 
	 * @return the status as read
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getActionPrefix()	{
		return "com.quatenix.hayati.Audioplayer_1605380026_d6bebd9698.PlaylistManager.";
	}

	/**
	 * Sets the current Playlist.
	 * 
	 * @param playlist the playlist to keep
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename skips the save and reports
		// ERROR_SAVING, the same as an IOException.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null)
				return;

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is persisted as well as kept in the field, so readStatus() in other components
	 * sees it. Set it before any broadcastError(), which sends the current status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		putStatus(KEY_STATUS, status);
	}

	/**
	 * Instance method called by service to broadcast a playlist saved
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Instance method to persist a status so that it can be read
	 * by readStatus()
	 * 
	 * @param key the SharedPreferences key
	 * @param value the status to store
	 */
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the stored status is current before the
				// following broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Instance method called by service to broadcast an error
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Last playlist loaded via loadPlaylist() or a call to setLoadedPlaylist()
	 * 
	 * @return the last playlist loaded or null
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Static call to read the last status of loading or expanding a playlist.
	 * 
	 * @param context the Context within which to read the status.
	 * 
	 * @return true if a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static call to read the last status of saving or expanding a playlist.
	 * 
	 * @param context the Context within which to read the status.
	 * 
	 * @return true if a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// IntentService can perform the primary task to expand the playlist in a
	// worker thread and will call onDestroy() when it has ended.
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}



	@Override
	public void onDestroy() {
		// Stop any load or expansion that is still running
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
			(playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (playlistExpander != null &&
			(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Do the real work in an ordered background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents here one at a time on its worker thread. A CANCEL is acted
		// on earlier, in onStartCommand().
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
		PLAYLIST_MAX_AGE_MILLISECS_DEFAULT);

		if (filename == null || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		    return;
		}

		/* Load the playlist */
		Playlist playlist = loadPlaylist(filename, maxAge);

		// Cancellation is checked after loading, so a cancel during the load reports
		// CANCELLED_LOADING even if a playlist was returned.
		if (cancelled ||
		    (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
		    (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
		    setStatus(PlaylistStatus.CANCELLED_LOADING);
		    broadcastError(filename, null);
		    return;
		}

		if (playlist != null)
		    broadcastPlaylistLoaded(filename, playlist);
		else
		    broadcastPlaylistNotLoaded(filename, status);
	    } else if (ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);

		Playlist playlist = getLoadedPlaylist();

		if (playlist == null) {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		    return;
		}

		String playlistId = playlist.id;

		// All four resource ids must be supplied. getStringArray() throws
		// Resources.NotFoundException for the default 0.
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A null filename passes this check, so with the flag set savePlaylist() is still called
		// and reports ERROR_SAVING.
		boolean saveAfterExpanding = (!"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

		if (cancelled) {
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, playlist.id);
		    return;
		} else if (playlist != null) {
		    Resources res = getResources();

		    if (res != null) {
			this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		    if (this.playlistExpander != null)
		    {
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] trackTypeNames = res.getStringArray(trackTypesResId);

			// The expander is built from id and title only, so these settings are copied across to
			// carry them into the expanded playlist.
			this.playlistExpander.author = playlist.author;
			this.playlistExpander.imageUrl = playlist.imageUrl;
			this.playlistExpander.description = playlist.description;
				this.playlistExpander.category = playlist.category;

				playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypeNames).getPlaylist();
			} else
			    playlist = null;
			} else
			    playlist = null;
		    }

		    // Expander cancellation is tested first, so it wins even when expand() returned a
		    // playlist.
		    if (this.playlistExpander != null &&
			    this.playlistExpander.isCancelled()) {
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		} else if (playlist != null) {
		    setStatus(PlaylistStatus.EXPANDED);
		    AudioService.onPlaylistExpanded(playlist);
		    broadcastPlaylistExpanded(playlist);

		    // Saving starts only after EXPANDED is set and broadcast. savePlaylist() then moves
		    // the status to SAVING and SAVED or ERROR_SAVING.
		    if (saveAfterExpanding)
			savePlaylist(playlist, filename);
		}
	    else
	    {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, playlistId);
	    }
	}
	else if (ACTION_SAVE.equals(action)) {
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	} else if (ACTION_CANCEL.equals(action)) {
		// Cancellation is handled in onStartCommand()
	}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can stop work already
		// running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}


	if (this.playlistExpander != null)
	    this.playlistExpander.cancel();

	// stopSelf() without a start id ends the service, so intents still queued behind the current
	// one are not handled.
	stopSelf();
	}

	return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Instance method called by service to broadcast the playlist expansion is complete
	 * 
	 * @param playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static field is set before sending, so receivers calling getLoadedPlaylist() see the
		// expanded playlist.
		setLoadedPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Instance method called by service to broadcast the new playlist has been loaded
	 * 
	 * @param filename
	 * @param playlist
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static field is set before sending, so receivers calling getLoadedPlaylist() see
		// this playlist.
		setLoadedPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Instance method called by service to broadcast the new playlist has NOT been loaded
	 * 
	 * @param filename
	 * @param status
	 */
	private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

}
