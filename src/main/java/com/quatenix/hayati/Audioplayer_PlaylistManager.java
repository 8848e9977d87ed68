/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the volatile status field and in private shared preferences, so other components can follow
 * progress through the static getStatus helpers. Loaded and expanded playlists become the static
 * currentPlaylist, which ACTION_EXPAND and ACTION_SAVE read later, so a load or a
 * setCurrentPlaylist call must come first. ACTION_CANCEL is handled in onStartCommand on the main
 * thread, where it sets shared volatile flags that the running loader or expander and
 * onHandleIntent check.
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

/**
 * PlaylistManager is an IntentService whose purpose is to load and save playlists and
 * perform "long-running" processing on playlists, such as expanding a Playlist
 * with the tracks listed in resource arrays. To perform
 * these tasks in the background, send an Intent to PlaylistManager, listen
 * for relevant broadcasts, and send ACTION_CANCEL to the service if the user
 * wishes to cancel.
 */
public class Audioplayer_PlaylistManager extends IntentService {

	/**
	 * <p>The prefix for actions broadcast by PlaylistManager.</p>
	 */
	public static String getActionPrefix() {
		// Each ACTION_ and BROADCAST_ constant below begins with this string. The EXTRA_ keys use
		// a different prefix, so matching extras against it would fail.
		return "com.quatenix.hayati.Audioplayer_1605380608_afb220fcdd.PlaylistManager.";
	}

	public static final String ACTION_LOAD = "com.quatenix.hayati.Audioplayer_1605380608_afb220fcdd.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.quatenix.hayati.Audioplayer_1605380608_afb220fcdd.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = 	"com.quatenix.hayati.Audioplayer_1605380608_afb220fcdd.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = 	"com.quatenix.hayati.Audioplayer_1605380608_afb220fcdd.PlaylistManager.action.EXPAND";

	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.quatenix.hayati.Audioplayer_1605380608_afb220fcdd.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.quatenix.hayati.Audioplayer_1605380608_afb220fcdd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.quatenix.hayati.Audioplayer_1605380608_afb220fcdd.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.quatenix.hayati.Audioplayer_1605380608_afb220fcdd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * <p>Broadcast when various errors occur:</p>
	 * <ul>
	 * <li>If an attempt to save a file is made, but an IOException occurs.</li>
	 * <li>If the playlist or the filename is missing, a save operation fails.</li>
	 * <li>If loading or expanding fails or is cancelled.</li>
	 * </ul>
	 */
	public static final String BROADCAST_ERROR = 	"com.quatenix.hayati.Audioplayer_1605380608_afb220fcdd.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME =  "com.quatenix.hayati.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist. When the extra is absent from
	 * a load Intent, onHandleIntent uses one day, 86400000 ms.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =  "com.quatenix.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Holds status.name() of the PlaylistStatus current when the broadcast is built.
	 */
	public static final String EXTRA_STATUS =  "com.quatenix.hayati.PlaylistManager.extra.STATUS";

	/**
	 * Each of these four extras names a string-array resource, and all four arrays go together to
	 * PlaylistExpander.expand; each one defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.quatenix.hayati.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 		"com.quatenix.hayati.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 	"com.quatenix.hayati.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 		"com.quatenix.hayati.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_PLAYLIST_ID = "com.quatenix.hayati.PlaylistManager.extra.PLAYLIST_ID";

	
	/**
	 * This flag is honoured only when the filename extra is not the empty string. A null filename
	 * passes this test, but savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =  "com.quatenix.hayati.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The preference file holding the single "STATUS" key that setStatus writes.
	 */
	public static final String PREFS_NAME = "com.quatenix.hayati.Audioplayer_1605380608_afb220fcdd.PlaylistManager";
	
	/**
	 * Reads the value persisted by setStatus, so it reflects the last step written by any
	 * instance, and returns UNKNOWN if the key was never written. Stored values always come from
	 * name(), so valueOf can map them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
	
		return result;
	}

	/**
	 * These three helpers read only the persisted status, not the volatile field of a running
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	public Audioplayer_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1605380608_afb220fcdd_PlaylistManager");
	}

	/**
	 * The current loader serves both load and save and is replaced on each loadPlaylist or
	 * savePlaylist call. It is volatile because onStartCommand and onDestroy read it on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the persisted status; the broadcast helpers copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared across service instances and with callers of the getter and setter.
	 * It is written by broadcastPlaylistLoaded and broadcastPlaylistExpanded.
	 */
	private static Playlist currentPlaylist;
	static 	Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * <p>Construct an Intent to load a Playlist from the filesystem, without
	 * a maximum age for the Playlist file.</p> 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Uses an explicit component. Passing 0 turns the staleness check off, whereas leaving the
		// extra out would impose the one-day default.
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent runs, so the broadcast helpers can use it without a
		// null check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader being used for saving is not marked, so a save in progress is left alone.
		// Pending or running loads are cancelled by writing the state field directly.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) && ((playlistFile.isPending()) || (playlistFile.isRunning()))) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null Intent is ignored, and the status is left untouched.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename is checked, so a missing or empty filename
			// moves the status on to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
				86400000L);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loadPlaylist returns, so a cancel from onStartCommand or onDestroy
				// wins over any result. That includes a playlist already handed to AudioService,
				// and the status becomes CANCELLED_LOADING.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist here carries the status that loadPlaylist set (STALE, NOT_FOUND
				// or ERROR_LOADING), which broadcastPlaylistNotLoaded forwards in EXTRA_STATUS.
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
					return;
				}
				else {
					broadcastPlaylistNotLoaded(filename);
					return;
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist already set by an earlier load, an earlier expand or
			// setCurrentPlaylist.
			final Playlist sourcePlaylist = getCurrentPlaylist();
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The id is captured before expanding and used in the error broadcasts sent after the
			// expander has run.
			final String playlistIdBefore = sourcePlaylist.id; 
			
			final int filesResId =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);  
			final int titlesResId =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);  
			final int descriptionsResId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);  
			final int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);  

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final boolean saveAfterExpanding = ((!("".equals(filename)) &&
				(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))));
			
			Playlist expandedPlaylist = null;
			// This early check only sees a cancel that arrived before this point. Later cancels
			// reach the expander through its cancel method.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			else {
				Resources resources = getResources();
				if (resources != null) {
					// The expander is stored in the field before expand runs, so a cancel on the
					// main thread can reach it mid-expansion. It takes the id and title here, and
					// the lines below copy the remaining metadata.
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (expander != null) {
						// Each resource id must name a string-array resource;
						// Resources.getStringArray throws NotFoundException otherwise, and nothing
						// here catches it.
						String[] resourceFiles = resources.getStringArray(filesResId);
						String[] resourceTitles = resources.getStringArray(titlesResId);
						String[] resourceDescriptions = resources.getStringArray(descriptionsResId);
						String[] resourceTrackTypes = resources.getStringArray(trackTypesResId);
						
						expander.author = sourcePlaylist.author;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expander.description = sourcePlaylist.description;
						expander.category = sourcePlaylist.category;
						
						expandedPlaylist = expander.expand(resourceFiles, resourceTitles,
							resourceDescriptions, resourceTrackTypes).getPlaylist();
					}
				}
			}
			
			// Cancellation is checked first, so a cancelled expander reports CANCELLED_EXPANDING
			// even if it produced a playlist.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistIdBefore);
				return;
			}
			else if (expandedPlaylist != null) {
				// The order is: status EXPANDED, then AudioService is notified, then the broadcast
				// sets currentPlaylist, and finally an optional save moves the status to SAVING
				// and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				
				// notify AudioService
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				broadcastPlaylistExpanded(expandedPlaylist);
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
				return;
			}
			else {
				// Reached when getResources returned null or expand produced no playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistIdBefore);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again and reports ERROR_SAVING if currentPlaylist is null
			// or the filename is missing.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
	}

	/**
	 * Returns null on cancel, failure, stale age, missing file or IOException. Cancel leaves the
	 * status unchanged; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the age is measured from the request. For
				// example, with a maximum of 86400000 and lastModified 90000000 ms before now, the
				// age of 90000000 exceeds the maximum and the result is STALE. A lastModified in
				// the future gives a negative age, which is also STALE.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// On cancel this returns null and leaves the status at LOADING; onHandleIntent
				// then sees isCancelled and reports CANCELLED_LOADING.
				if ((playlistFile.isCancelled()) || (playlistFile.isFailed())) {
					// cancelled or failed
					if (playlistFile.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				} else {
					long ageMillisecs = now - playlistFile.lastModified;
					if ((maxAgeMillisecs > 0) && 
						((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					else {
						// AudioService is notified here, before onHandleIntent makes its
						// cancellation check.
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, reports ERROR_SAVING without touching any
		// file.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader while the status is SAVING keeps onDestroy from cancelling it.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the
		// new playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Tells receivers why nothing loaded, since this broadcast covers stale, missing and
		// failed files.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The caller only passes a non-null playlist. A null one would send nothing and leave
		// currentPlaylist unchanged.
		if (playlist != null) {
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status first, so this extra names the kind of failure. The
		// filename and id extras are added only when non-null, so receivers must treat them as
		// optional.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus value) {
		// The field serves this instance's broadcasts, and the preference serves getStatus in
		// other components.
		status = value;
		saveStatus("STATUS", value);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus elsewhere sees the new value as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}

	// ACTION_CANCEL cancels loading or expanding and stops the service
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// This runs on the main thread before the Intent is queued, because onHandleIntent handles
		// Intents one at a time and would only see the cancel after the current job ends.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
			
			if (playlistFile != null) {
				// Unlike onDestroy, this marks the loader even while it is saving.
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			// triggers onDestroy() and immediately stops service, even though cancellation of a long-running
			// operation may not be finished
			stopSelf();   
		}

		// The cancel Intent is still queued by the superclass; when it reaches onHandleIntent, it
		// matches no action and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
