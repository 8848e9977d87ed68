/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in the
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static readStatus helpers without binding to the service. The loaded or expanded playlist is
 * kept in a static field shared by all instances. Expanding and saving read that field, so a load
 * or a setCurrentPlaylist call must come first. Cancel requests are caught on the main thread in
 * onStartCommand and passed to the running loader and expander.
 */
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

public class Audioplayer_1605380713_5a0a745d66_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX =
		"com.quatenix.hayati.Audioplayer_1605380713_5a0a745d66.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast actions sent through LocalBroadcastManager, so they reach only receivers in this
	 * app.
	 */
	private static final String PLAYLIST_LOADED_BCAST =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BCAST =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BCAST =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BCAST =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BCAST = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX =
		"com.quatenix.hayati.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Name of the private preferences file; the status is stored in it under the STATUS key.
	 */
	private static final String SHARED_PREFS_PREFIX =
		"com.quatenix.hayati.Audioplayer_1605380713_5a0a745d66.PlaylistManager";
	private static final String SHARED_PREFS_STATUS = "STATUS";

	/**
	 * Set by a cancel request on the main thread and read on the worker thread; once set, it is
	 * never cleared for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, so it must be updated before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The current job's loader and expander are kept here so onStartCommand and onDestroy, which
	 * run on the main thread, can cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// Make all the broadcast requests via this
	private LocalBroadcastManager broadcastManager;

	/**
	 * Lets other classes build or match the action and broadcast strings, which all start with
	 * this prefix.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * A static reference to the currently loaded playlist. This ensures that it's
	 * never garbage collected as long as the process remains alive.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Static getter
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Static setter
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }


	/**
	 * Builds an explicit LOAD request for this service; a max age of 0 disables the freshness
	 * check in loadPlaylist, whereas an intent without the extra is limited to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
			context, Audioplayer_1605380713_5a0a745d66_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
		    0L /* no age limit */);
		return intent;
	}

	/**
	 * Writes the playlist to the file and broadcasts the filename on success; a null playlist, a
	 * null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast
	 * carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filenameForSaving)
	{
		if ( (playlist != null) && (filenameForSaving != null) &&
			 !"".equals(filenameForSaving) )
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader wraps the given playlist and does the writing; keeping it in the field
			// puts it where the cancel paths can reach it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				loader.save(this, filenameForSaving);

				// Broadcast playlist saved
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filenameForSaving);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The only way we can get here is if we failed to save
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError reads the status field, so setStatus has to run before it.
		broadcastError(filenameForSaving, null);
	}

	/**
	 * Returns the playlist only if the load was neither cancelled nor failed and the file is fresh
	 * enough; otherwise it returns null and leaves the reason in the status. With maxAgeMillis
	 * 86,400,000 and a file modified two hours earlier, timeDelta is 7,200,000, so the result is
	 * FRESH; a modification time later than now gives a negative delta and STALE. A cancelled load
	 * sets no status here and leaves that to the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		// Outcome used for any IOException other than FileNotFoundException.
		PlaylistStatus status_ = PlaylistStatus.ERROR_LOADING;
		try
		{
			// The time is read before loading, so the age is measured from the start of the
			// request.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if ( !loader.isCancelled() && !loader.isFailed() )
			{
				long timeDelta = (now - loader.lastModified);
				if ( (maxAgeMillis <= 0L) ||
					 ((timeDelta >= 0L) && (timeDelta <= maxAgeMillis)) )
				{
					// The audio service is told about the playlist here, before onHandleIntent
					// checks for cancellation.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Let the audio service know about the loaded playlist
					AudioService.onPlaylistLoaded(playlist);
				}
				else
					setStatus(PlaylistStatus.STALE);
			}
			else if (loader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			return playlist;
		}
		catch (FileNotFoundException fnfe) {
			// This catch comes before the IOException catch because FileNotFoundException is a
			// subclass of IOException, so a missing file reports NOT_FOUND rather than
			// ERROR_LOADING.
			status_ = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		setStatus(status_);
		return playlist;
	}

	/**
	 * Reads the status last saved by any instance of the service, or UNKNOWN if none is stored;
	 * the stored string is the enum name written by saveStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
			SHARED_PREFS_PREFIX, MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains(SHARED_PREFS_STATUS))
			status = PlaylistStatus.valueOf(
				sharedPrefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()) );
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status_ = readStatus(context);
		return ( (status_ == PlaylistStatus.LOADING) ||
			     (status_ == PlaylistStatus.EXPANDING) );
	}

	/**
	 * EXPANDING counts as busy in both this check and isLoadingOrExpanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status_ = readStatus(context);
		return ( (status_ == PlaylistStatus.SAVING) ||
			     (status_ == PlaylistStatus.EXPANDING) );
	}

	/**
	 * Updates the in-memory status and saves it; commit writes synchronously on the worker thread,
	 * so a later readStatus from another component sees the new value.
	 */
	private void setStatus(PlaylistStatus status_)
	{
		status = status_;
		saveStatus(SHARED_PREFS_STATUS, status_);
	}

	private void saveStatus(String key, PlaylistStatus status_)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(
			SHARED_PREFS_PREFIX, MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, status_.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends ERROR_BCAST with the current status name so receivers can tell which step failed; the
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_BCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filenameForSaving)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filenameForSaving);
		broadcastManager.sendBroadcast(intent);
	}

	public Audioplayer_1605380713_5a0a745d66_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1605380713_5a0a745d66_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
	    super.onCreate();
		// Set before any intent is handled, because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, the loader is left alone so the file write can finish; in any other state a
	 * pending or running loader is cancelled. A pending or running expander is cancelled in every
	 * case.
	 */
	@Override
	public void onDestroy()
	{
		// If saving, try to minimise interruptions
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread, unlike onHandleIntent, so a cancel takes effect at once instead of
	 * waiting behind the job in progress. The cancel intent is still passed to super and queued,
	 * but onHandleIntent matches no action for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( (intent != null) &&
			 ACTION_CANCEL.equals(intent.getAction()) )
		{
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra defaults to one day; createLoadIntent sends 0 instead.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				86400000L /* one day */);

			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load the specified file
			Playlist playlist_ = loadPlaylist(filename, maxAge);

			// A cancel from any source overrides the load result, even when loadPlaylist already
			// returned a playlist and notified the audio service.
			if ( cancelled ||
				 (loader != null && loader.isCancelled()) ||
				 (expander != null && expander.isCancelled()) )
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Broadcast whether or not loading the file was successful
			if (playlist_ != null)
			{
				if (playlist_ != null)
				{
					Intent intent_ = new Intent();
					intent_.setAction(PLAYLIST_LOADED_BCAST);
					intent_.addCategory(Intent.CATEGORY_DEFAULT);
					// Save a reference to the loaded playlist, to ensure it
					// doesn't get garbage collected
					currentPlaylist = playlist_;
					// Receivers get only the filename and id and fetch the playlist itself through
					// getCurrentPlaylist, which is assigned before the send.
					intent_.putExtra(EXTRA_FILENAME, filename);
					intent_.putExtra(EXTRA_PLAYLIST_ID, playlist_.id);
					broadcastManager.sendBroadcast(intent_);
				}
			}
			else
			{
				Intent intent_ = new Intent();
				intent_.setAction(PLAYLIST_NOT_LOADED_BCAST);
				intent_.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why loading failed, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				intent_.putExtra(EXTRA_STATUS, status.name());
				intent_.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent_);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on whichever playlist the last load, expand or setCurrentPlaylist
			// call left in the static field.
			Playlist rootPlaylist = currentPlaylist;
			if (rootPlaylist == null)
			{
				// Nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String rootPlaylistId = rootPlaylist.id;
			// The four string-array resource ids are passed straight to expand.
			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filenameForSaving = intent.getStringExtra(EXTRA_FILENAME);
			boolean doSave = false;
			// Saving happens only when the flag is set and the filename is not empty; a null
			// filename passes this check, and savePlaylist then rejects it with ERROR_SAVING.
			if ( !"".equals(filenameForSaving) )
				doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rootPlaylist.id);
				return;
			}
			else if (rootPlaylist != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					// The expander starts from the root playlist's id and title and copies its
					// description, image, author and category, so the expanded playlist keeps the
					// root's metadata.
					expander = new Playlist.PlaylistExpander(
						rootPlaylist.id, rootPlaylist.title);
					if (expander != null)
					{
						String[] files = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descriptionsResID);
						String[] trackTypes = res.getStringArray(trackTypesResID);
						expander.description = rootPlaylist.description;
						expander.imageUrl = rootPlaylist.imageUrl;
						expander.author = rootPlaylist.author;
						expander.category = rootPlaylist.category;
						expandedPlaylist = expander.expand(files, titles,
							descriptions, trackTypes).getPlaylist();
					}
				}
			}
			// A cancel that arrives while expand runs is detected afterwards through the expander,
			// and the result is discarded.
			if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rootPlaylistId);
				return;
			}
			// If expanding was successful...
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				// Let the audio service know the playlist has been expanded
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// If expanding was successful...
				if (expandedPlaylist != null)
				{
					Intent intent_ = new Intent();

					// Broadcast playlist expanded
					intent_.setAction(PLAYLIST_EXPANDED_BCAST);
					intent_.addCategory(Intent.CATEGORY_DEFAULT);

					// Save reference to expanded playlist so not garbage collected
					currentPlaylist = expandedPlaylist;

					intent_.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(intent_);
				}
				// Then save the expanded playlist into a file
				if (doSave)
					savePlaylist(expandedPlaylist, filenameForSaving);
			}
			else
			{
				// Expanding failed
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, rootPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves the current static playlist; savePlaylist sets SAVING again and reports
			// ERROR_SAVING if no playlist is held or the filename is missing.
			setStatus(PlaylistStatus.SAVING);

			String filenameForSaving = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filenameForSaving);
		}
	}

}
