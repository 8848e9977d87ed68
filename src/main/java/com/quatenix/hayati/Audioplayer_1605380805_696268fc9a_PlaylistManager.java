/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static helpers such as
 * readStatus can check progress from other components. A successful load or expand stores the
 * playlist in a static slot, which later expand and save requests read, and also notifies
 * AudioService. Cancel requests are caught in onStartCommand on the calling thread. It sets a flag
 * and cancels the active loader or expander, and the queued work checks these after its
 * long-running step.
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
 * Loads, expands and saves playlists.
 */
public class Audioplayer_1605380805_696268fc9a_PlaylistManager extends IntentService {

    /**
     * Request actions dispatched by onHandleIntent; CANCEL_ACTION does its work in onStartCommand
     * and is a no-op once queued.
     */
    public final static String LOAD_PLAYLIST_ACTION = "com.quatenix.hayati.Audioplayer_1605380805_696268fc9a.PlaylistManager.action.LOAD";

    public final static String EXPAND_PLAYLIST_ACTION = "com.quatenix.hayati.Audioplayer_1605380805_696268fc9a.PlaylistManager.action.EXPAND";

    public final static String SAVE_PLAYLIST_ACTION = "com.quatenix.hayati.Audioplayer_1605380805_696268fc9a.PlaylistManager.action.SAVE";

    public final static String CANCEL_ACTION = "com.quatenix.hayati.Audioplayer_1605380805_696268fc9a.PlaylistManager.action.CANCEL";

    /**
     * Same as {@link #LOAD_PLAYLIST_ACTION} but loads playlist
     * independently of age.
     */
    public final static long LOAD_PLAYLIST_ONCE = 0;

    /**
     * Same as {@link #LOAD_PLAYLIST_ACTION} but loads playlist
     * if is not older than a day.
     */
    public final static long LOAD_PLAYLIST_ONCE_WHILE_FRESH
            = 86400000L;

    /**
     * Result broadcasts sent through the LocalBroadcastManager; PLAYLIST_NOT_LOADED and ERROR
     * carry the STATUS extra with the PlaylistStatus name explaining the outcome.
     */
    public final static String PLAYLIST_LOADED
            = "com.quatenix.hayati.Audioplayer_1605380805_696268fc9a.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public final static String PLAYLIST_NOT_LOADED
            = "com.quatenix.hayati.Audioplayer_1605380805_696268fc9a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public final static String PLAYLIST_EXPANDED
            = "com.quatenix.hayati.Audioplayer_1605380805_696268fc9a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public final static String PLAYLIST_SAVED
            = "com.quatenix.hayati.Audioplayer_1605380805_696268fc9a.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public final static String ERROR
            = "com.quatenix.hayati.Audioplayer_1605380805_696268fc9a.PlaylistManager.broadcast.ERROR";

    public final static String FILENAME
            = "com.quatenix.hayati.PlaylistManager.extra.FILENAME";

    /**
     * String-array resource ids read by the expand action; each defaults to 0 when the extra is
     * absent.
     */
    public final static String FILES_RES_ID
            = "com.quatenix.hayati.PlaylistManager.extra.FILES_RES_ID";

    public final static String TITLES_RES_ID
            = "com.quatenix.hayati.PlaylistManager.extra.TITLES_RES_ID";

    public final static String DESCRIPTIONS_RES_ID
            = "com.quatenix.hayati.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public final static String TRACK_TYPES_RES_ID
            = "com.quatenix.hayati.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public final static String SAVE_AFTER_EXPANDING
            = "com.quatenix.hayati.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * When a load intent lacks this extra, onHandleIntent uses LOAD_PLAYLIST_ONCE_WHILE_FRESH,
     * whereas createLoadIntent always sets LOAD_PLAYLIST_ONCE.
     */
    public final static String MAX_AGE_MILLISECS
            = "com.quatenix.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public final static String PLAYLIST_ID
            = "com.quatenix.hayati.PlaylistManager.extra.PLAYLIST_ID";

    public final static String STATUS
            = "com.quatenix.hayati.PlaylistManager.extra.STATUS";

    /**
     * Last status set by this instance; the error and not-loaded broadcasts copy its name into
     * STATUS, and onDestroy checks it to leave a running save alone.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    /**
     * Replaced by every load and save; volatile because onStartCommand and onDestroy read it on
     * the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by the expand action and never cleared, so the load action also checks the
     * cancelled state of the last expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel request and never reset in this class, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Name of the shared preferences file holding the persisted status, and the base of
     * getKeyPrefix.
     */
    private static final String PLAYLIST_MANAGER_SOURCE
            = "com.quatenix.hayati.Audioplayer_1605380805_696268fc9a.PlaylistManager";

    private final static String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives each service instance; expand and save start from it, and it stays
     * null until a load or expand succeeds or setLoadedPlaylist is called.
     */
    private static Playlist loadedPlaylist;

    /*
     * Constructor
     */

    public Audioplayer_1605380805_696268fc9a_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audioplayer_1605380805_696268fc9a_PlaylistManager");
    }

    /*
     * Static Methods
     */

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service class, with no data URI.
        Intent intent = new Intent(
                LOAD_PLAYLIST_ACTION,
                null,
                context,
                Audioplayer_1605380805_696268fc9a_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of zero makes loadPlaylist skip the age check.
        intent.putExtra(MAX_AGE_MILLISECS, LOAD_PLAYLIST_ONCE);
        return intent;
    }

     /**
      * Lets code outside the service read the status persisted by setStatus; UNKNOWN when the key
      * was never written. Enum.valueOf throws IllegalArgumentException if the stored text names no
      * PlaylistStatus constant.
      */
     static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =  context.getSharedPreferences(
                PLAYLIST_MANAGER_SOURCE,
                Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            if(sharedPreferences.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Gets the key prefix this manager uses for its actions and broadcasts.
     * @return The key prefix this manager uses for its actions and broadcasts.
     */
    public static String getKeyPrefix() {
        return PLAYLIST_MANAGER_SOURCE + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) ==
                PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Private Methods
     */

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader == null) {
            return null;
        }
        try {
            // Taken before the load, so the age is measured from when the request started.
            long currentTimeMillisecs = System.currentTimeMillis();
            loader.load(this, fileName);
            if(!loader.isCancelled()
                    && !loader.isFailed()) {
                long ageMillisecs = currentTimeMillisecs
                        - loader.lastModified;
                // A max age of 0 or less accepts any file. Example: with 86400000 and a file
                // modified 90000000 ms before the start, the age exceeds the limit, so the status
                // becomes STALE and null is returned. A negative age, from a modification time
                // later than the start, also counts as stale.
                if(maxAgeMillisecs > 0
                        && (ageMillisecs < 0
                        || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only this branch yields a playlist; STALE, failures and cancellation all
                    // return null, which onHandleIntent reports as not loaded unless it detects
                    // cancellation.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if(loader.isFailed()) {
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
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING. Otherwise it saves
     * through a loader that wraps the playlist and broadcasts PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist == null
                || fileName == null
                || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigned to the shared field, so a cancel request that arrives during the save reaches
        // this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the field and the preferences copy in step; readStatus sees only the preferences copy.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    /*  Save the new value of the key in preferences  */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                PLAYLIST_MANAGER_SOURCE,
                MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is on disk
                // before the next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, fileName);
        // broadcaster is assigned in onCreate, which the service lifecycle runs before any intent
        // is handled.
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so callers call setStatus first; file name and playlist id are added
     * only when non-null, so receivers must allow them to be missing.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if(fileName != null) {
            intent.putExtra(FILENAME, fileName);
        }
        if(playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

	/*
     * ****************************************
	 * Override Methods
	 */

    /*
     * ****************************************
     * Override IntentService-
     * Service Lifecycle Methods
	 */

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		/*  Tell the active loader to stop  */
        if(status != PlaylistStatus.SAVING
                && loader != null) {
            if(loader.isPending()
                    || loader.isRunning()) {
                loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
		/*  Tell the active expander to stop  */
        if(expander != null){
            if(expander.isPending()
                    || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread; each branch sets its starting status first, so readStatus shows
     * work has begun even when validation then fails.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (LOAD_PLAYLIST_ACTION.equals(action)) {
			/*  Load a playlist  */
            setStatus(PlaylistStatus.LOADING);
            final String fileName =
                    intent.getStringExtra(FILENAME);
            // Defaults to one day of freshness when the intent carries no max age.
            final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS,
                    LOAD_PLAYLIST_ONCE_WHILE_FRESH);
            if(fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
            // Checked after the load returns, since the cancel flag and loader state change on the
            // main thread while the load runs.
            if(cancelled
                    || (loader != null
                    && loader.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // This expander comes from an earlier expand request, because a load never assigns the
            // field.
            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // broadcastPlaylistLoaded also stores the playlist in the static slot, so a later
            // expand or save uses it.
            if(playlist != null) {
				/*  Report that we successfully loaded the playlist  */
                broadcastPlaylistLoaded(fileName, playlist);
            } else {
				/*  Report that we did not successfully load the playlist  */
                broadcastPlaylistNotLoaded(fileName);
            }
        } else if(EXPAND_PLAYLIST_ACTION.equals(action)) {
			/*  Expand a playlist  */
            setStatus(PlaylistStatus.EXPANDING);
			/*  Get the playlist to extend  */
            String playlistId = null;
            boolean saveAfterExpand = false;
            // Without a loaded playlist the expand fails at once with ERROR_EXPANDING and no file
            // name or playlist id.
            Playlist playlist = getLoadedPlaylist();
            Playlist extendedPlaylist = null;
            if(playlist != null) {
                playlistId = playlist.id;
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(FILENAME);
                // A null file name also passes this test, because "".equals(null) is false;
                // savePlaylist then turns the null name into ERROR_SAVING.
                if(!"".equals(fileName)) {
                    saveAfterExpand = intent.getBooleanExtra(SAVE_AFTER_EXPANDING,
                            false);
                }
				/*  Report if the user cancelled  */
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if(playlist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
						/*  Create the expander  */
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                        if(expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypesStrs = resources.getStringArray(trackTypesResId);
						/*  Set other properties  */
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            // The four arrays come from the resource ids in the intent and are
                            // passed in file, title, description, track-type order.
                            extendedPlaylist = expander
                                    .expand(filenames, titles, descriptions, trackTypesStrs)
                                    .getPlaylist();
                        }
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Catches a cancel that arrived while expand was running.
            if(expander != null
                    && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // On success the status becomes EXPANDED, AudioService is notified and the broadcast
            // replaces the static playlist. An optional save follows, which moves the status on to
            // SAVED or ERROR_SAVING.
            if(extendedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(extendedPlaylist);
                if(extendedPlaylist != null) {
				/*  Report that we successfully extended the playlist  */
                    broadcastPlaylistExpanded(extendedPlaylist);
                }
                if(saveAfterExpand) {
                    savePlaylist(extendedPlaylist, intent.getStringExtra(FILENAME));
                }
            } else {
				/*  Report that we did not successfully expand the playlist  */
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if(SAVE_PLAYLIST_ACTION.equals(action)) {
            // savePlaylist sets SAVING again once validation passes; the static playlist may be
            // null, which savePlaylist reports as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getLoadedPlaylist();
            String fileName = intent.getStringExtra(FILENAME);
            savePlaylist(playlist, fileName);
        } else if(CANCEL_ACTION.equals(action)) {
            /*  Cancelling is handled in onStartCommand  */
        }
    }

    /**
     * Stores the playlist before sending, so a receiver that calls getLoadedPlaylist gets it; a
     * null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if(playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setLoadedPlaylist(playlist);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setLoadedPlaylist(playlist);
        intent.putExtra(PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		/*  Pass the status along so the receiver knows why  */
        intent.putExtra(STATUS, status.name());
        intent.putExtra(FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a cancel takes
     * effect while the worker is still busy. The intent is still passed to super and later reaches
     * the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null
                && CANCEL_ACTION.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null) {
                loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then also cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
