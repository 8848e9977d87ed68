/*
 * Keeps a cache of audio download records for one named cache file at a time and drives the
 * services that do the work: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver
 * read and write cache files, and AudioCacheUpdater records downloads in a cache file that is not
 * current. Requests come in through the AudioCacheApi methods via the binder, or as action intents
 * in onStartCommand. Results come back as local broadcasts to the four inner receivers, which
 * update the current map and rebroadcast under AudioCache actions. Shared state covers the current
 * map and its file name, a static registry of maps by file name, a set of pending URLs, a count of
 * active downloads that holds the foreground notification, and change and save times that decide
 * when a save is due. Switching files saves the old map before the new one is loaded, and the end
 * of the last active download saves if dirty and leaves the foreground.
 */
package com.quatenix.hayati;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.quatenix.hayati.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the cache API over whichever AudioCacheMap is current; most API methods delegate to
 * cacheMap and fall back to an empty or false result while it is null, which is the case after
 * onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Size argument given to every AudioCacheMap created here: in the field initializer, in
     * setCurrentFile and in onCreate.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Sends every outgoing AudioCache broadcast and registers the receivers; it is first set in
     * onCreate, so the notify methods and the status listener rely on onCreate having run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file the current map belongs to, empty until setCacheFile picks one;
     * download and cancel intents carry it so results can be matched back to the current file.
     */
    private String currentFileName = "";
    /**
     * A cache file name to load once the running save ends; the saver receiver and loadFile clear
     * it after starting that load.
     */
    private String nextFileName = "";
    /**
     * Names of the load and the save in flight, empty when idle; loadFile and startSaving use them
     * to skip a repeat request, and the receivers act only on results for the matching name.
     */
    private String loadingFileName, savingFileName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * lastChangeTime moves on every status change, load and merge; saveStartTime is when the
     * running save started and is copied into lastSaveTime only once that save is confirmed, for
     * isDirty to compare.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Incremented for each download started through download and decremented when a tracked
     * download finishes, is cancelled or fails; reaching zero triggers the save check and
     * stopForeground, and a value below zero is clamped back to zero.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs with a download in flight; created lazily and set back to null when emptied, so every
     * reader checks for null first.
     */
    private Set<String> pendingUrls;

    /**
     * Maps an AudioCacheMap delete result to a DELETED broadcast, or to an ERROR broadcast whose
     * message names the path that could not be deleted. Declared before cacheMap because that
     * field's initializer passes it to the constructor; placed after it, the map would receive
     * null.
     */
    private AudioCacheMap.DeleteResultListener deleteListener =
            (final String key, final String path, final boolean deleted) -> {
                if (deleted) {
                    notifyDeleted(key, path);
                } else {
                    notifyErrorFor(key, getString(R.string.unable_to_delete_file, path));
                }
            };

    /**
     * Gets only the delete listener here; statusListener is declared below and is still null when
     * this initializer runs, so onCreate attaches it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Called by the current map for each state change: stamps lastChangeTime so isDirty reports a
     * save is due, broadcasts STATUS_CHANGE with the state's enum name and the key, then forwards
     * to the client listener set through setCacheStatusListener.
     */
    private AudioCacheApi.CacheStatusListener statusListener =
            (final String key, final CacheState state) -> {
                lastChangeTime = System.currentTimeMillis();

                Intent myIntent = new Intent();
                myIntent.setAction("com.quatenix.hayati.AudioCache.broadcast.STATUS_CHANGE");
                myIntent.addCategory(Intent.CATEGORY_DEFAULT);

                myIntent.putExtra("com.quatenix.hayati.extra.STATUS", state.name());
                myIntent.putExtra("com.quatenix.hayati.extra.FILE", key);

                localBroadcastManager.sendBroadcast(myIntent);

                // Reads the field once so the null check and the call use the same listener even
                // if setCacheStatusListener replaces it in between.
                CacheStatusListener listener = AudioCacheService.this.listener;
                if (listener != null)
                    listener.onStatusChanged(key, state);
            };

    /**
     * Client listener; while null, status changes are only broadcast.
     */
    private AudioCacheApi.CacheStatusListener listener;

    @Override
    public void setCacheStatusListener(final AudioCacheApi.CacheStatusListener listener) {
        this.listener = listener;
    }

    // retrieved cache maps based on saved file names

    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers a map under a cache file name in the static registry held by the class; a null map
     * removes the entry instead, which also keeps nulls out of the ConcurrentHashMap, and a null
     * or empty key is ignored. The registry is created on first use.
     */
    public static void putCacheMap(final String key, final AudioCacheMap map) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(key, map);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null when the key is null or empty, the registry does not exist yet, or nothing is
     * registered under that name; setCurrentFile takes null as the cue to create a map and start a
     * load.
     */
    public static AudioCacheMap getCacheMap(final String key) {
        AudioCacheMap map = null;
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps != null)
                map = cacheMaps.get(key);
        }
        return (map);
    }

    /**
     * Flags a cache file name in the private preferences named after this class, under "notfound_"
     * plus the name, so mergeCacheFile will not ask for it again; apply writes the flag
     * asynchronously. Null or empty names are skipped.
     */
    private static void markNotFound(final Context context, final String key) {
        if ((key != null) && (key.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each bind returns a new LocalBinder constructed with this service.
     */
    @Override
    public IBinder onBind(final Intent intent) {

        return (new LocalBinder<>(this));
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {

        return (true);
    }

    // does not start the saver again for the file that is already being saved

    private void startSaving(final String key, final AudioCacheMap map) {
        if ((key != null) && (key.length() > 0) &&
            (map != null) && !key.equals(savingFileName)) {
            // Registers the map under the name before starting the saver, since the intent carries
            // only the name; recording savingFileName and saveStartTime here lets the saver
            // receiver match the result and move lastSaveTime to this start.
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(key, map);
            saverIntent.putExtra("com.quatenix.hayati.extra.FILENAME", key);
            savingFileName = key;
            saveStartTime = System.currentTimeMillis();

            // On Android O and later this starts the saver as a foreground service, which must
            // then call startForeground soon after starting; on older versions it is a plain
            // startService.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Makes key the current file. With no registered map, a fresh empty map becomes current and
     * the loader starts; the loader receiver later calls this again with isNew true. With a map
     * registered, it is adopted and given this service's listeners, and when isNew is true and it
     * differs from the map in use, the in-use items are merged into it first. Example: items added
     * while a load runs sit in the fresh map, and if the registry then holds a different map for
     * that name, they are merged into it rather than dropped.
     */
    private void setCurrentFile(final String key, final boolean isNew) {

        AudioCacheMap map = getCacheMap(key);
        if (map == null) { // no map with this key
            // Registered under key before the loader starts, so later lookups of this name return
            // this map until the registry entry is replaced.
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(key, cacheMap);
            loadFile(key);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (isNew && (cacheMap != null) && (map != cacheMap)) {
                // copy the items of the map in use into the loaded one
                map.merge(cacheMap);
            }
            cacheMap = map; // switch to the saved filename's map
        }
        // Set after the map switch in both branches, so on return currentFileName names the file
        // of the map in cacheMap.
        currentFileName = key;
    }

    /**
     * Starts a save of the current map under currentFileName only when isDirty; called when the
     * last active download ends and from onDestroy.
     */
    private void saveIfChanged() {

        if (isDirty()) { // cache has new items

            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Tells clients the requested URL already has a file at path, so no download was queued.
     */
    private void notifyAlreadyInCache(final String key, final String path) {

        Intent myIntent = new Intent();
        myIntent.setAction("com.quatenix.hayati.AudioCache.broadcast.ALREADY_IN_CACHE");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);

        myIntent.putExtra("com.quatenix.hayati.extra.FROM_URI", key);
        myIntent.putExtra("com.quatenix.hayati.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(myIntent);
    }

    /**
     * Dirty means a status change, load or merge happened after the last confirmed save started.
     * lastSaveTime is only set, to that start, when the saver reports SAVED for the name being
     * saved, so a cancelled or failed save leaves the cache dirty.
     */
    private boolean isDirty() {

        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Builds the download notification once and reuses it, so progress updates change text and
     * progress on the same builder; the channel id matches the channel onCreate creates on Android
     * O and later, and setOnlyAlertOnce keeps repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return (notificationBuilder);
    }

    /**
     * Counts a new active download and puts the service in the foreground under the download
     * notification id, the same id PROGRESS updates pass to notify, so those updates replace this
     * notification.
     */
    private void startForegroundNotification(final Notification notification) {

        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Pairs the given name with the map in use, whatever name is passed.
     */
    private void saveCache(final String key) {

        startSaving(key, cacheMap);
    }

    /**
     * The set is created lazily; adding a URL already present leaves it unchanged, so a URL is
     * held once however many DOWNLOADING broadcasts arrive.
     */
    private void addPending(final String url) {

        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /*package*/
    void loadFile(final String key) {
        // Starts the loader for a cache file unless that name is already loading; loadingFileName
        // is set so only results for this name are acted on, and a matching nextFileName is
        // cleared because that load is now under way.
        if ((key != null) && (key.length() > 0) && !key.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.quatenix.hayati.extra.FILENAME", key);
            loadingFileName = key;
            startService(loaderIntent);
            if (key.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * This setter and the ones below write to the current map only and do nothing while it is
     * null.
     */
    @Override
    public void setStatusStringId(final String key, final int statusStringID) {
        if (cacheMap != null)
            cacheMap.setStatusStringId(key, statusStringID);
    }

    @Override
    public void setProgress(final String key, final int progressBytes, final CacheState state) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progressBytes, state);
    }

    @Override
    public void setState(final String key, final CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(key, state);
    }

    /*package*/
    void notifyDownloaded(final String key, final String path) {

        // Broadcasts DOWNLOADED with the source URL and the saved path; used by both the
        // downloader receiver and the updater receiver.
        Intent myIntent = new Intent();
        myIntent.setAction("com.quatenix.hayati.AudioCache.broadcast.DOWNLOADED");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);

        myIntent.putExtra("com.quatenix.hayati.extra.FROM_URI", key);
        myIntent.putExtra("com.quatenix.hayati.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(myIntent);
    }

    @Override
    public void setDownloaded(final String key, final boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, downloaded);
    }

    /**
     * Returns true when the download was queued, the URL is already pending, or a downloaded file
     * still exists; returns false when there is no map, the key is null or empty, or the device is
     * offline.
     */
    @Override
    public boolean download(final String key, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {

        if (isPending(key)) // only one request per key
            return (true);

        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {

            // When the record says downloaded but the file is gone, this falls through to a fresh
            // download instead of reporting a cached file.
            if (!overwrite && cacheMap.isDownloaded(key)) { // already have downloaded file
                String path = cacheMap.getPath(key);
                if ((new File(path)).exists()) {
                    cacheMap.setState(key, CacheState.READY);
                    notifyAlreadyInCache(key, path);
                    return (true);
                }
            }

            // An offline request changes nothing and ends in the final return false.
            if (NetworkUtils.isOnline()) {
                // queue the download and pass the details to the downloader
                cacheMap.setState(key, CacheState.QUEUED);

                // Creates the cache directory first; the download path comes from the map and is
                // stored on the item before being read back into the intent, so the map and the
                // downloader use the same target path.
                new File(cacheMap.getCacheDirectory()).mkdirs();
                String downloadPath = cacheMap.makeDownloadPath(key);
                cacheMap.setPath(key, downloadPath);
                Intent myIntent = new Intent(this, FileDownloader.class);
                myIntent.putExtra("com.quatenix.hayati.extra.FROM_URI", key);
                myIntent.putExtra("com.quatenix.hayati.extra.TO_PATH", cacheMap.getPath(key));
                // Asks for audio content and lists text/html as an unacceptable response type.
                myIntent.putExtra("com.quatenix.hayati.extra.ACCEPT_HEADER", "audio/*");
                myIntent.putExtra("com.quatenix.hayati.extra.AUTOPLAY", autoPlay);
                // The receiver compares this extra, as found in the downloader's broadcasts, with
                // currentFileName to decide isCurrent.
                myIntent.putExtra("com.quatenix.hayati.extra.AUDIO_CACHE_FILENAME", currentFileName);
                myIntent.putExtra("com.quatenix.hayati.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    myIntent.putExtra("com.quatenix.hayati.extra.AUTOPLAY_INTENT", autoPlayIntent);
                myIntent.putExtra("com.quatenix.hayati.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                myIntent.putStringArrayListExtra("com.quatenix.hayati.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Going to the foreground before the downloader starts raises activeDownloads; the
                // receivers lower it again when a tracked download ends.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(myIntent);
                // Marking the URL pending makes a repeated request return early at the isPending
                // check.
                addPending(key);

                return (true);
            }
        }

        return (false);
    }

    /**
     * Empty string while no map is current.
     */
    @Override
    public String getCacheDirectory() {
        String name = "";
        if (cacheMap != null)
            name = cacheMap.getCacheDirectory();
        return (name);
    }

    /*package*/
    void notifyDeleted(final String key, final String filepath) {

        // Broadcasts DELETED for a key and the path of the removed file.
        Intent myIntent = new Intent();
        myIntent.setAction("com.quatenix.hayati.AudioCache.broadcast.DELETED");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);

        myIntent.putExtra("com.quatenix.hayati.extra.FROM_URI", key);
        myIntent.putExtra("com.quatenix.hayati.extra.TO_PATH", filepath);

        localBroadcastManager.sendBroadcast(myIntent);
    }

    /*package*/
    void notifyError() {

        // ERROR broadcast with no message and an empty file name, used when a load, save or
        // download fails without a message.
        Intent myIntent = new Intent();
        myIntent.setAction("com.quatenix.hayati.AudioCache.broadcast.ERROR");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);

        myIntent.putExtra("com.quatenix.hayati.extra.FILE", "");

        localBroadcastManager.sendBroadcast(myIntent);
    }

    /**
     * Asks the loader to read another cache file in merge-and-delete mode, skipping names flagged
     * not found in preferences and the current file itself; the loader receiver does the merge
     * when LOADED arrives with that flag.
     */
    @Override
    public void mergeCacheFile(final String key) {
        if ((key.length() > 0)) {
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + key, false);
            }

            if (!notFound && !key.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.quatenix.hayati.extra.FILENAME", key);
                loaderIntent.putExtra("com.quatenix.hayati.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /*package*/
    void notifyErrorFor(final String key, final String errorMessage) {

        // ERROR broadcast carrying a message and the key it concerns.
        Intent myIntent = new Intent();
        myIntent.setAction("com.quatenix.hayati.AudioCache.broadcast.ERROR");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);

        myIntent.putExtra("com.quatenix.hayati.extra.ERROR_MESSAGE", errorMessage);
        myIntent.putExtra("com.quatenix.hayati.extra.FILE", key);

        localBroadcastManager.sendBroadcast(myIntent);
    }

    /**
     * Switches the current cache file. Repeating the current name does nothing. While no name is
     * set, the first name adopts the in-use map, merging its items into any map registered under
     * that name. Otherwise the current map is registered under its old name and saved, and the new
     * name becomes current without merging. Example: current "a" holds items and setCacheFile("b")
     * is called; a save of "a" starts, and "b" gets its registered map or a fresh map plus a
     * loader run.
     */
    @Override
    public void setCacheFile(final String key) {
        if (key.length() > 0) {
            if (cacheMap != null) {
                if (key.equals(currentFileName)) // already loading this one or it's loaded
                    return;

                // currentFileName starts as "", so this branch runs on the first call while a map
                // is present.
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    setCurrentFile(key, true);
                    return;
                }

                // The outgoing map is registered under its own name before cacheMap is replaced,
                // so it stays reachable by that name afterwards.
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            // Also reached when cacheMap is null, in which case nothing is saved first.
            setCurrentFile(key, false);
        }
    }

    /*package*/
    boolean isPending(final String url) {

        // true if a download has been requested but hasn't reported back with a response or error

        return ((pendingUrls != null) && (url != null) && pendingUrls.contains(url));
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public boolean requestDownload(final String key) {

        return download(key, false, false, null);
    }

    /**
     * Only a queued or downloading item gets a cancel request; the pending entry and active count
     * are released later, when the downloader's CANCELLED broadcast arrives.
     */
    @Override
    public void cancelDownload(final String key) {

        if ((cacheMap == null) || (key == null) || (key.length() == 0))
            return;

        CacheState state = cacheMap.getState(key);
        if (state == CacheState.QUEUED || (state == CacheState.DOWNLOADING)) {

            // The cancel intent names the downloader's CANCEL action and carries the URL, a
            // timestamp and the current cache file name, as the download intent did.
            Intent myIntent = new Intent("com.quatenix.hayati.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            myIntent.putExtra("com.quatenix.hayati.extra.FROM_URI", key);
            myIntent.putExtra("com.quatenix.hayati.extra.TIMESTAMP", System.currentTimeMillis());
            myIntent.putExtra("com.quatenix.hayati.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(myIntent);
        }
    }

    /**
     * Returns false without changes when there is no map, the key is null or empty, the device is
     * offline, or the item is not marked downloaded. Otherwise returns true at once: an existing
     * file is deleted in the background, a missing file just clears the record, and an empty path
     * changes nothing.
     */
    public boolean deleteDownload(final String key) {

        if ((cacheMap == null) || (key == null) || (key.length() == 0) ||
                !NetworkUtils.isOnline() ||
                !cacheMap.isDownloaded(key))
            return (false);

        final String path = cacheMap.getPath(key);
        if ((path != null) && (path.length() > 0)) {

            File f = new File(path);
            if (f.exists()) {
                // delete in the background; the callback keeps the map, as onDestroy clears cacheMap
                final AudioCacheMap map = cacheMap;

                FileDeleteTask deleteTask = new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {

                            @Override
                            public void onDeleted(final boolean deleted) {
                                // On success the record is reset to not downloaded and READY
                                // before DELETED is broadcast; on failure the record still says
                                // downloaded.
                                if (deleted) {
                                    map.setDownloaded(key, false);
                                    map.setState(key, CacheState.READY);
                                    notifyDeleted(key, path);
                                } else {
                                    notifyErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }
                );
                deleteTask.execute(path);
            } else {
                cacheMap.setDownloaded(key, false);
                cacheMap.setState(key, CacheState.READY);
            }
        }
        return (true);
    }

    /**
     * Returns CacheItem.empty() while no map is current.
     */
    @Override
    public CacheItem getCacheItem(final String key) {
        CacheItem cacheItem;
        if (cacheMap != null)
            cacheItem = cacheMap.getCacheItem(key);
        else
            cacheItem = CacheItem.empty();
        return (cacheItem);
    }

    /**
     * False while no map is current.
     */
    @Override
    public boolean isKnown(final String key) {

        boolean known = false;
        if (cacheMap != null)
            known = cacheMap.isKnown(key);
        return (known);
    }

    /**
     * False while no map is current.
     */
    @Override
    public boolean isDownloaded(final String key) {

        boolean downloaded = false;
        if (cacheMap != null)
            downloaded = cacheMap.isDownloaded(key);
        return (downloaded);
    }

    /**
     * Empty string while no map is current.
     */
    @Override
    public String getPath(final String key) {

        String path = "";
        if (cacheMap != null)
            path = cacheMap.getPath(key);
        return (path);
    }

    @Override
    public String getSuffix(final String key) {

        String suffix = "";
        if (cacheMap != null)
            suffix = cacheMap.getSuffix(key);
        return (suffix);
    }

    /*package*/
    void notifyLoaded(final String filename) {

        // just notify of the completion

        Intent myIntent = new Intent();
        // LOADED broadcast with the cache file name, sent after both a plain load and a
        // merge-and-delete.
        myIntent.setAction("com.quatenix.hayati.AudioCache.broadcast.LOADED");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);

        myIntent.putExtra("com.quatenix.hayati.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(myIntent);
    }

    /*package*/
    void notifyCancelled(final String filename) {

        // CANCELLED broadcast with the cache file name, sent when a matching load or save is
        // cancelled.
        Intent myIntent = new Intent();
        myIntent.setAction("com.quatenix.hayati.AudioCache.broadcast.CANCELLED");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);

        myIntent.putExtra("com.quatenix.hayati.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(myIntent);
    }

    /**
     * Sets up the broadcast manager, the notification channel and the current map's status
     * listener, then registers the four receivers; each registration is guarded by a null check so
     * a receiver is registered once, and onDestroy unregisters and nulls them.
     */
    @Override

    public void onCreate() {

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id "audio_cache" must match the
        // builder's channel. The channel is low importance, hidden on the lock screen, with no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY_MAP constant with a fresh one, then attaches
        // the status listener that the field initializer could not.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_MAP))
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter iF = new IntentFilter("com.quatenix.hayati.FileDownloader.broadcast.DOWNLOADED");
            iF.addAction("com.quatenix.hayati.FileDownloader.broadcast.DOWNLOADING");
            iF.addAction("com.quatenix.hayati.FileDownloader.broadcast.PROGRESS");
            iF.addAction("com.quatenix.hayati.FileDownloader.broadcast.CANCELLED");
            iF.addAction("com.quatenix.hayati.FileDownloader.broadcast.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, iF);
            }
        }

        if (saverReceiver == null) {
            IntentFilter iF = new IntentFilter("com.quatenix.hayati.AudioCacheSaver.broadcast.SAVED");
            iF.addAction("com.quatenix.hayati.AudioCacheSaver.broadcast.CANCELLED");
            iF.addAction("com.quatenix.hayati.AudioCacheSaver.broadcast.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, iF);
                // No save is in flight when the saver receiver is first registered, so the name is
                // reset.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter iF = new IntentFilter("com.quatenix.hayati.AudioCacheLoader.broadcast.LOADED");
            iF.addAction("com.quatenix.hayati.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            iF.addAction("com.quatenix.hayati.AudioCacheLoader.broadcast.CANCELLED");
            iF.addAction("com.quatenix.hayati.AudioCacheLoader.broadcast.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, iF);
                // Likewise no load is in flight yet.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter iF = new IntentFilter("com.quatenix.hayati.AudioCacheUpdater.broadcast.SAVED");
            iF.addAction("com.quatenix.hayati.AudioCacheUpdater.broadcast.CANCELLED");
            iF.addAction("com.quatenix.hayati.AudioCacheUpdater.broadcast.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, iF);
            }
        }
    }

    /**
     * Adds nothing to the default behaviour.
     */
    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so the results of the save started here never reach this
     * instance. A dirty cache is then saved before the listeners are detached and cacheMap is
     * nulled, after which the API getters return defaults. The static registry keeps its maps.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was just reset, so startSaving cannot skip this save even if an earlier
        // save of the same name was still running.
        saveIfChanged();

        // Detaching the listeners stops the map, which can stay reachable through the static
        // registry, from calling back into this destroyed service.
        if (cacheMap != null) { // this is the current one
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Keeps the default behaviour.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles action intents: START and SET_ITEM do nothing, SAVE_CACHE and LOAD_CACHE fall back
     * to the current file when no name is given, and DOWNLOAD and DELETE call the API methods with
     * the intent's extras. START_NOT_STICKY means the system does not restart the service after
     * killing it unless start intents are pending.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        String action = intent.getAction();
        if (action.equals("com.quatenix.hayati.AudioCache.action.START")) {
        } else if (action.equals("com.quatenix.hayati.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.quatenix.hayati.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0))
                fileName = currentFileName;

            // With ONLY_IF_CHANGED set, the save runs only when isDirty; without it, the save is
            // requested regardless of changes.
            if (!intent.getBooleanExtra("com.quatenix.hayati.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                saveCache(fileName);
            }

        } else if (action.equals("com.quatenix.hayati.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.quatenix.hayati.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0))
                fileName = currentFileName;

            // loadFile ignores empty names, so a request with no name and no current file does
            // nothing.
            loadFile(fileName);

        } else if (action.equals("com.quatenix.hayati.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.quatenix.hayati.AudioCache.action.DOWNLOAD")) {

            download(intent.getStringExtra("com.quatenix.hayati.extra.FROM_URI"),
                    intent.getBooleanExtra("com.quatenix.hayati.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.quatenix.hayati.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.quatenix.hayati.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.quatenix.hayati.AudioCache.action.DELETE")) {

            deleteDownload(intent.getStringExtra("com.quatenix.hayati.extra.FROM_URI"));
        }

        return (START_NOT_STICKY);
    }

    /**
     * Receives AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one. SAVED reports the download to clients and fires any autoplay intent; SAVED,
     * CANCELLED and ERROR each release the URL's pending entry and one active download when the
     * URL is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.quatenix.hayati.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String url = intent.getStringExtra("com.quatenix.hayati.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    String path = intent.getStringExtra("com.quatenix.hayati.extra.PATH");

                    // A cancelled PendingIntent is ignored, so playback is skipped and the rest of
                    // the handling still runs.
                    if (intent.getBooleanExtra("com.quatenix.hayati.extra.AUTOPLAY", false)) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.quatenix.hayati.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        notifyDownloaded(url, path);
                        // When this brings the count to zero, a dirty cache is saved and
                        // stopForeground(true) leaves the foreground and removes the notification.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not pending here, for example when the downloader receiver already
                        // removed it, so only the notification is sent.
                        notifyDownloaded(url, path);
                    }
                }
            } else if ("com.quatenix.hayati.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.quatenix.hayati.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.quatenix.hayati.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.quatenix.hayati.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. A plain LOADED for the current name completes
     * setCurrentFile; a LOADED in merge-and-delete mode folds the loaded file into the current
     * cache and removes that file. CANCELLED, FILE_NOT_FOUND and ERROR only matter for the name in
     * loadingFileName, except that FILE_NOT_FOUND in merge mode flags the name so it is not merged
     * again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename;

            if ("com.quatenix.hayati.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                filename = intent.getStringExtra("com.quatenix.hayati.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {

                    if (intent.getBooleanExtra("com.quatenix.hayati.extra.MERGE_AND_DELETE", false)) {

                        // The outer check already ensures a non-empty name; merging the current
                        // file into itself is skipped.
                        if ((filename.length() > 0) && !filename.equals(currentFileName)) {
                            // merge the loaded map into the current one, then delete its file and forget it

                            AudioCacheMap map = getCacheMap(filename);
                            // A null map means nothing is registered for that name, and the
                            // broadcast is dropped without a notification.
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    // copy the items of the map in use into the loaded one
                                    map.merge(cacheMap);
                                }
                                // From here the loaded map object holds both sets of items and is
                                // registered under the current file name, so the next save of
                                // currentFileName writes the combined contents.
                                cacheMap = map; // switch to the saved filename's map
                                putCacheMap(currentFileName, cacheMap);

                                // The source file lives in the app's private files directory; it
                                // is deleted in the background with no action on the result, and
                                // the name is then flagged and dropped from the registry so later
                                // mergeCacheFile calls skip it.
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // delete in the background

                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {

                                                @Override
                                                public void onDeleted(final boolean deleted) {
                                                }
                                            }
                                    );
                                    deleteTask.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null && (filename.length() > 0)) {
                                    cacheMaps.remove(filename);
                                }
                                // Marks the cache dirty so the combined map gets saved.
                                lastChangeTime = System.currentTimeMillis();

                                notifyLoaded(filename);
                            }

                        }

                    } else {

                        // A LOADED for a name that is no longer current is ignored.
                        if (filename.equals(currentFileName)) {

                            // Called with isNew true so items gathered while the load ran are
                            // merged into the registered map for this name, if it differs from the
                            // one in use.
                            setCurrentFile(filename, true);

                            if (filename.equals(nextFileName)) {
                                nextFileName = "";
                            }
                            // The load counts as a change, so the next save check writes the map.
                            lastChangeTime = System.currentTimeMillis();

                            notifyLoaded(filename);

                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.quatenix.hayati.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                filename = intent.getStringExtra("com.quatenix.hayati.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    notifyCancelled(filename);

                    loadingFileName = "";
                }
            } else if ("com.quatenix.hayati.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                filename = intent.getStringExtra("com.quatenix.hayati.extra.FILENAME");

                // In merge mode a missing file is only flagged, so mergeCacheFile will not ask for
                // it again; no error is broadcast.
                if (intent.getBooleanExtra("com.quatenix.hayati.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, filename);

                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        notifyError();

                        loadingFileName = "";
                    }
                }

            } else if ("com.quatenix.hayati.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                filename = intent.getStringExtra("com.quatenix.hayati.extra.FILENAME");

                // Errors from a merge load are dropped; an error from a plain load of the loading
                // name broadcasts ERROR and frees loadingFileName.
                if (!intent.getBooleanExtra("com.quatenix.hayati.extra.MERGE_AND_DELETE", false)) {

                    if (filename != null && filename.equals(loadingFileName)) {
                        notifyError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results for the name in savingFileName, clears that name so it can
     * be saved again, and starts the deferred load in nextFileName if one is waiting. Results for
     * any other name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename;

            if ("com.quatenix.hayati.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                filename = intent.getStringExtra("com.quatenix.hayati.extra.FILENAME");
                // Example: a change at 100 ms, a save started at 150, another change at 160; SAVED
                // sets lastSaveTime to 150, so isDirty still reports the change made at 160.
                if ((filename != null) && filename.equals(savingFileName)) {

                    // Clears the dirty state for the changes made before this save started.
                    lastSaveTime = saveStartTime;

                    // notify of the completion

                    Intent myIntent = new Intent();
                    myIntent.setAction("com.quatenix.hayati.AudioCache.broadcast.SAVED");
                    myIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    myIntent.putExtra("com.quatenix.hayati.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(myIntent);

                    // Cleared after the broadcast so startSaving accepts this name again.
                    savingFileName = "";

                    // now start loading the next one

                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.quatenix.hayati.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                filename = intent.getStringExtra("com.quatenix.hayati.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    notifyCancelled(filename);

                    savingFileName = "";

                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.quatenix.hayati.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                filename = intent.getStringExtra("com.quatenix.hayati.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    notifyError();

                    savingFileName = "";

                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts, handling each only when it belongs to the current cache
     * file or its URL is known to the current map. The handlers move the item to DOWNLOADING,
     * DOWNLOADED, CANCELLED or ERROR, rebroadcast to clients, keep the pending set and
     * activeDownloads in step, and update the progress notification. A finished download for
     * another cache file is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            final String audioCacheFilename = intent.getStringExtra("com.quatenix.hayati.extra.AUDIO_CACHE_FILENAME");

            // download and cancelDownload put currentFileName in this extra on their intents; a
            // match here means the broadcast concerns the file now current.
            final boolean isCurrent = (audioCacheFilename != null) &&
                    audioCacheFilename.equals(currentFileName);

            // This check stands apart from the chain below; the actions differ, so at most one
            // branch runs for a broadcast.
            if ("com.quatenix.hayati.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String url = intent.getStringExtra("com.quatenix.hayati.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrent ||
                            cacheMap.isKnown(url)) {

                        String path = intent.getStringExtra("com.quatenix.hayati.extra.TO_PATH");
                        cacheMap.setState(url, CacheState.DOWNLOADING);
                        // Tracks the URL even when it was not requested through download here, so
                        // the later DOWNLOADED, CANCELLED or ERROR finds it pending and clears it.
                        addPending(url);

                        // send to adapter
                        Intent myIntent = new Intent();
                        myIntent.setAction("com.quatenix.hayati.AudioCache.broadcast.DOWNLOADING");
                        myIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        myIntent.putExtra("com.quatenix.hayati.extra.FROM_URI", url);
                        myIntent.putExtra("com.quatenix.hayati.extra.TO_PATH", path);

                        localBroadcastManager.sendBroadcast(myIntent);
                    }
                }
            }

            if ("com.quatenix.hayati.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String url = intent.getStringExtra("com.quatenix.hayati.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrent ||
                            cacheMap.isKnown(url)) {
                        String path = intent.getStringExtra("com.quatenix.hayati.extra.TO_PATH");
                        cacheMap.setDownloaded(url, true);

                        cacheMap.setState(url, CacheState.DOWNLOADED);

                        // A cancelled autoplay PendingIntent is ignored and the download is still
                        // recorded and reported.
                        if (intent.getBooleanExtra("com.quatenix.hayati.extra.AUTOPLAY", false)) {
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.quatenix.hayati.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Worked out before the pending entry is removed, since isPending turns
                        // false once it is; a download for the current file counts even if it was
                        // never pending.
                        boolean alreadyPending = isCurrent || isPending(url);

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        notifyDownloaded(url, path);

                        // Example: two downloads running leave activeDownloads at 2; the first
                        // DOWNLOADED brings it to 1 and keeps the notification, the second brings
                        // it to 0, which saves a dirty cache and leaves the foreground.
                        if (alreadyPending) {

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the branch above handled the broadcast, as long as the
                    // cache file name, URL and target path are all non-empty.
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra("com.quatenix.hayati.extra.TO_PATH");
                        if ((audioCacheFilename != null) && !audioCacheFilename.isEmpty() &&
                                (url != null) && !url.isEmpty() &&
                                (toPath != null) && !toPath.isEmpty()) {

                            // record the download in the cache file it belongs to

                            Intent updaterIntent = new Intent("com.quatenix.hayati.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // The updater gets every extra of the downloader broadcast, with the
                            // cache file name, key and path set explicitly; KEY and PATH are the
                            // names AudioCacheUpdaterReceiver reads from SAVED.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.quatenix.hayati.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.quatenix.hayati.extra.KEY", url);
                            updaterIntent.putExtra("com.quatenix.hayati.extra.PATH", toPath);

                            // Started the same way as the saver, as a foreground service on
                            // Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            } else if ("com.quatenix.hayati.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String url = intent.getStringExtra("com.quatenix.hayati.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrent ||
                            cacheMap.isKnown(url)) {
                        // Missing byte counts read as 0.
                        long progressBytes = intent.getLongExtra("com.quatenix.hayati.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.quatenix.hayati.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.quatenix.hayati.extra.TO_PATH");
                        String toFile = "";
                        if (path != null) {
                            // Keeps only the file name for the notification text. Example:
                            // "/data/cache/track.mp3" gives "track.mp3"; a path with only
                            // backslashes is split at the last one, and a path with neither is
                            // used whole.
                            int slashPos = path.lastIndexOf('/');
                            if (slashPos < 0)
                                slashPos = path.lastIndexOf('\\');
                            if (slashPos >= 0)
                                toFile = path.substring(slashPos + 1);
                            else
                                toFile = path;
                        }

                        // The byte counts are narrowed to int for setProgress, which takes the
                        // maximum first and then the progress; indeterminate is false so a bar is
                        // drawn, and notify with the foreground id updates the existing
                        // notification.
                        Notification notification = getNotificationBuilder().setContentText(toFile).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.quatenix.hayati.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String url = intent.getStringExtra("com.quatenix.hayati.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrent ||
                            cacheMap.isKnown(url)) {

                        // The item is marked CANCELLED, and as in DOWNLOADED the pending entry and
                        // one active download are released only for a tracked download.
                        cacheMap.setState(url, CacheState.CANCELLED);

                        if (isCurrent || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.quatenix.hayati.FileDownloader.broadcast.ERROR".equals(action)) {

                String url = intent.getStringExtra("com.quatenix.hayati.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrent ||
                            cacheMap.isKnown(url)) {

                        // ERROR state first, then an ERROR broadcast with the downloader's message
                        // when it has one, or a bare one otherwise; pending entry and count are
                        // released as for cancellation.
                        cacheMap.setState(url, CacheState.ERROR);

                        String message = intent.getStringExtra("com.quatenix.hayati.extra.ERROR_MESSAGE");

                        if ((message != null) && (message.length() > 0)) {
                            notifyErrorFor(url, message);
                        } else {
                            notifyError();
                        }

                        if (isCurrent || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
