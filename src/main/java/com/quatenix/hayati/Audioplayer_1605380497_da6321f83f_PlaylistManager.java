/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onStartCommand sees every intent first on the
 * main thread, so a CANCEL request can flag the running loader or expander and stop the service
 * while onHandleIntent is still busy with earlier work. Every status change goes through
 * setStatus, which updates the volatile field and also commits it to private SharedPreferences, so
 * the static getStatus helpers can read progress from any context without a service instance. A
 * loaded or expanded playlist is published in a static field, and SAVE writes whatever that field
 * holds.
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

public class Audioplayer_1605380497_da6321f83f_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on exact string equality, so callers must use these constants as
     * the intent action.
     */
    public static final String ACTION_LOAD =
            "com.quatenix.hayati.Audioplayer_1605380497_da6321f83f.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.quatenix.hayati.Audioplayer_1605380497_da6321f83f.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.quatenix.hayati.Audioplayer_1605380497_da6321f83f.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.quatenix.hayati.Audioplayer_1605380497_da6321f83f.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with this process's local
     * manager get them.
     */
    public static final String PLAYLIST_LOADED_ACTION =
     "com.quatenix.hayati.Audioplayer_1605380497_da6321f83f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION =
     "com.quatenix.hayati.Audioplayer_1605380497_da6321f83f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION =
     "com.quatenix.hayati.Audioplayer_1605380497_da6321f83f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION =
     "com.quatenix.hayati.Audioplayer_1605380497_da6321f83f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for empty filenames, cancellations, expand failures and save failures; receivers read
     * EXTRA_STATUS to tell these apart.
     */
    public static final String ERROR_ACTION =
     "com.quatenix.hayati.Audioplayer_1605380497_da6321f83f.PlaylistManager.broadcast.ERROR";

    // Identifiers for the intent extras
    public static final String EXTRA_ID =
            "com.quatenix.hayati.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
            "com.quatenix.hayati.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.quatenix.hayati.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.quatenix.hayati.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.quatenix.hayati.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.quatenix.hayati.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Zero or a negative value turns off the staleness check in loadPlaylist; if the extra is
     * absent, a LOAD uses 86400000 ms, which is 24 hours.
     */
    public static final String EXTRA_MAX_AGE = // max age of playlist in milliseconds
            "com.quatenix.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.quatenix.hayati.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus constant name, so a receiver can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS =
            "com.quatenix.hayati.PlaylistManager.extra.STATUS";

    /**
     * Holds the last value this instance passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Only one active playlist at a time; it is set here
    // when the playlist loads or expands.
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; the broadcast helpers use it without a null check, so they must only
     * run after the service is created.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Holds the most recent loader or saver; it is volatile because onStartCommand on the main
     * thread marks it cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and never reset in this class, so every later LOAD or EXPAND handled
     * by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1605380497_da6321f83f_PlaylistManager() {
        super("Audioplayer_1605380497_da6321f83f_PlaylistManager"); // Used to name the worker thread, important only for debugging.
    }

    /**
     * A max age of 0 turns off the staleness check, so an existing file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            ACTION_LOAD, null, context, Audioplayer_1605380497_da6321f83f_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale, not found or IO error. A cancelled loader returns
     * without changing status, so it stays as the caller set it (LOADING); a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Age is measured from the moment before the load begins.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (playlistFile.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
    
                // If loaded does not set lastModified sensibly then the
                // effect will be for it to be considered stale.
                long playlistAge = now - playlistFile.lastModified;
                // For example, with a max age of 86400000 and a file modified 90000000 ms ago, the
                // age exceeds the limit and the status becomes STALE. A negative age, meaning a
                // modification time in the future, also counts as stale.
                if (maxAgeMilliseconds > 0
                        && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // A playlist is built only on this path, so every other exit returns null.
                playlist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
    
                // AudioService is notified here, before onHandleIntent checks for cancellation and
                // publishes the playlist.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, NOT_FOUND, which reaches receivers in the
                // not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; only a successful save returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistFile while the status is SAVING, so onDestroy leaves this write
            // alone instead of cancelling it.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
    
            try {
                playlistFile.save(this, filename);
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
     * commit writes synchronously, so the new status is already readable through getStatus when
     * the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    /**
     * Stores the enum by name under the given key, in the same preferences file that getStatus
     * reads; changing either the file name or the key breaks that pairing.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings =
         getSharedPreferences("com.quatenix.hayati.Audioplayer_1605380497_da6321f83f.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the persisted value rather than an instance field, so any context can call it. It
     * returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException for a
     * stored name that is not a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
         contextWrapper.getSharedPreferences("com.quatenix.hayati.Audioplayer_1605380497_da6321f83f.PlaylistManager", MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the two helpers below read the last persisted status, so they report it even when
     * no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
         || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
         || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the start of every action and broadcast constant, so a receiver can test an action
     * with startsWith. The EXTRA_ keys use a shorter prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.quatenix.hayati.Audioplayer_1605380497_da6321f83f.PlaylistManager.";
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Puts the current status name in the intent, plus whichever of filename and id is non-null,
     * so setStatus must be called first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)   intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Static and unsynchronized; onHandleIntent writes it from the worker thread.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, where the service context is attached and usable.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is cancelled unless the status is SAVING; a running
        // or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is persisted first, so isLoadingOrExpanding reports true during the load,
            // even for an empty filename that fails straight away.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist newPlaylist;
                boolean notCancelled;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE,
                 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                // The expander is checked as well, so an expander left cancelled by an earlier
                // EXPAND makes this load report CANCELLED_LOADING.
                notCancelled = (
                    (playlistFile == null || !playlistFile.isCancelled())
                    && (expander == null || !expander.isCancelled())
                );
    
                // A cancel overrides the result: even a loaded playlist is neither stored as
                // currentPlaylist nor broadcast as loaded, although loadPlaylist has already
                // passed it to AudioService.
                if (cancelled || !notCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist != null) {
                    if (newPlaylist != null) { // Redundant, as not null verified above
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(PLAYLIST_LOADED_ACTION);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist gets the new playlist.
                        setCurrentPlaylist(newPlaylist);
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        responseIntent.putExtra(EXTRA_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(responseIntent);
                    }
                } else {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                    responseIntent.putExtra(EXTRA_STATUS, status.name());
                    responseIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(responseIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The new playlist is built from the current playlist's id, title and metadata,
                // plus four string-array resources whose ids come from the intent.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = oldPlaylist.id;

                // A missing extra gives 0, so callers must supply all four resource ids for
                // getStringArray to find the arrays.
                int filesResourceId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding =
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // An empty filename turns the save off. A null filename keeps the flag, and
                // savePlaylist then rejects it with ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                }
                
                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the expand entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the old playlist's id, so the expanded playlist's id
                        // is the one the broadcasts report.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                                                 oldPlaylist.title);
                        if (expander != null) {
                            String[] files =
                                resources.getStringArray(filesResourceId);
                            String[] titles =
                                resources.getStringArray(titlesResourceId);
                            String[] descriptions =
                             resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes =
                                resources.getStringArray(trackTypesResourceId);

                            expander.description = oldPlaylist.description;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.author = oldPlaylist.author;
                            expander.category = oldPlaylist.category;
                            newPlaylist =
                                expander.expand(files, titles, descriptions, trackTypes)
                                        .getPlaylist();
                        }
                    }
                }

                // Cancellation is tested before the result, so a playlist produced by a cancelled
                // expander is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) { // First null check redundant
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        responseIntent.putExtra(EXTRA_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(responseIntent);
                    }

                    // The save runs after the expanded broadcast, so the status then moves on to
                    // SAVING and ends as SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static currentPlaylist; if none has been loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                 intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to super here, so it is queued like any other, and
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
