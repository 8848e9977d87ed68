/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Load, expand and save record their
 * progress as a PlaylistStatus in both the status field and private SharedPreferences. Other
 * components can poll that progress through the static readStatus, isLoading, isExpanding and
 * isSavingOrExpanding helpers. The playlist produced by a load or an expand is held in the static
 * currentPlaylist, and expand and save take it as their input, so a load (or setCurrentPlaylist)
 * has to come first. Cancel requests are caught in onStartCommand on the main thread, which sets
 * flags on the shared loader and expander for the worker to check.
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
 * Loads, expands and saves playlists on a worker thread and reports the
 * outcome through local broadcasts.
 */
public class Audioplayer_1605380128_472e0e8324_PlaylistManager extends IntentService {
    /**
     * Action strings pick the branch in onHandleIntent; ACTION_CANCEL is acted on in
     * onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.quatenix.hayati.Audioplayer_1605380128_472e0e8324.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.quatenix.hayati.Audioplayer_1605380128_472e0e8324.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.quatenix.hayati.Audioplayer_1605380128_472e0e8324.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.quatenix.hayati.Audioplayer_1605380128_472e0e8324.PlaylistManager.action.CANCEL";
    /**
     * Receivers tell success from failure by the action, and failure broadcasts carry the status
     * name under EXTRA_STATUS.
     */
    public static final String BROADCAST_LOAD_SUCCESS = "com.quatenix.hayati.Audioplayer_1605380128_472e0e8324.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_LOAD_FAIL = "com.quatenix.hayati.Audioplayer_1605380128_472e0e8324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPAND = "com.quatenix.hayati.Audioplayer_1605380128_472e0e8324.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVE = "com.quatenix.hayati.Audioplayer_1605380128_472e0e8324.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.quatenix.hayati.Audioplayer_1605380128_472e0e8324.PlaylistManager.broadcast.ERROR";
    /**
     * Extras for ACTION_EXPAND: four string-array resource IDs, read with a default of 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.quatenix.hayati.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.quatenix.hayati.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatenix.hayati.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatenix.hayati.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.quatenix.hayati.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.quatenix.hayati.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.quatenix.hayati.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.quatenix.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatenix.hayati.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key under which setStatus persists the status name in the PREFERENCES_NAME file.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFERENCES_NAME = "com.quatenix.hayati.Audioplayer_1605380128_472e0e8324.PlaylistManager";
    private static final String DEFAULT_KEY_PREFIX = "com.quatenix.hayati.Audioplayer_1605380128_472e0e8324.PlaylistManager.";
    /**
     * Only setStatus writes it, on the worker thread, but onDestroy reads it on the main thread,
     * hence volatile; the error and load-failure broadcasts send its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created and run by the worker, but marked cancelled from the main thread by onStartCommand
     * and onDestroy; savePlaylist also reuses loader for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; load checks it after its work and expand checks it before starting.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a service instance and is what getCurrentPlaylist hands to other
     * code; a successful load or expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds a load request with a maximum age of 0; loadPlaylist only checks staleness when
     * maxAge > 0, so such loads never come back STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605380128_472e0e8324_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file through a new loader kept in the loader field, so a cancel from the main
     * thread can reach it. The playlist is returned only when the load neither failed nor was
     * cancelled and is within maxAge; on a null return status holds the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from the start of the
                // request rather than after a slow read.
                long timeBeforeLoading = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancellation this returns null without touching status, so LOADING stays
                // persisted; a loader error sets ERROR_LOADING.
                if (!loader.isFailed() && !loader.isCancelled()) {
                    // For example, a start time of 100000 and a lastModified of 40000 give an age
                    // of 60000 ms, fresh under the one-day default; a lastModified later than the
                    // start time gives a negative age, which also counts as STALE when maxAge is
                    // set.
                    long age = timeBeforeLoading - loader.lastModified;
                    if (maxAge > 0 && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        Playlist playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller broadcasts
                        // success; the STALE branch returns null without telling it.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus persistedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            String preferenceValue = preferences.getString(KEY_STATUS, persistedStatus.name());
            persistedStatus = PlaylistStatus.valueOf(preferenceValue);
        }
        return persistedStatus;
    }

    public static String getKeyPrefix() {
        return DEFAULT_KEY_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit() writes synchronously on the calling worker thread and returns only after the write
     * has finished.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Both copies change together: the field is what the broadcasts report, and the preference is
     * what the static readers see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, so an expansion also reports as busy loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_SAVE);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * A null filename or playlistId is left out; the status extra is read from the field, so the
     * caller must set the failure status before calling.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    public Audioplayer_1605380128_472e0e8324_PlaylistManager() {
        super(Audioplayer_1605380128_472e0e8324_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Because savePlaylist reuses the loader field, a loader is left alone while SAVING, so a save
     * is not marked cancelled when the service is destroyed; a pending or running expander is
     * cancelled either way.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this once per queued intent on its worker thread, so requests run in
     * arrival order, one after another.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so readStatus reports it while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING through
                // BROADCAST_ERROR rather than BROADCAST_LOAD_FAIL.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_LOAD_SUCCESS);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before sending, so a receiver that
                                // calls getCurrentPlaylist gets this playlist.
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            // Reached with status NOT_FOUND, ERROR_LOADING or STALE, which
                            // EXTRA_STATUS carries.
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_LOAD_FAIL);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The static is copied once, so the whole expansion works from the same source
                // even if setCurrentPlaylist is called meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // A missing ID stays 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four IDs have to be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveFlag = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander is seeded with the source playlist's metadata
                                    // before expand receives the resource arrays.
                                    expander.author = sourcePlaylist.author;
                                    expander.description = sourcePlaylist.description;
                                    expander.imageUrl = sourcePlaylist.imageUrl;
                                    expander.category = sourcePlaylist.category;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                                }
                            }
                        }
                    }
                    // The expander's cancelled state takes precedence over any playlist it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then currentPlaylist is replaced and
                        // BROADCAST_EXPAND is sent. After that the optional save runs on this same
                        // worker thread, moving status from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_EXPAND);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        if (saveFlag) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while an earlier request is still being handled; the volatile fields carry the change
     * to the worker. The cancel intent is still passed on, and onHandleIntent later ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces the loader field with one wrapping the playlist and writes the playlist to
     * filename. Success gives SAVED and BROADCAST_SAVE; bad arguments or an IOException fall
     * through to ERROR_SAVING and BROADCAST_ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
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
}
