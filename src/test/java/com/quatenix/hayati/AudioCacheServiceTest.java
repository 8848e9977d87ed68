/*
 * Exercises AudioCacheService under Robolectric through its bound methods, its started-service
 * actions and the broadcasts it sends. Each test binds a fresh service through ServiceHost and
 * downloads from a TrackServer, and most first pick a cache file with useCacheFile so that later
 * loads and saves have a target. Work that ends on another thread is awaited with host.until,
 * either on a list that host.record fills with broadcasts of the named actions or on the service's
 * own state; runAWhile instead gives a fixed half second in which something must not happen. Cache
 * files are written and read back directly with AudioCacheMap, so the tests check what is on disk
 * and not only what is in memory.
 */
package com.quatenix.hayati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.quatenix.hayati.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the actions the service broadcasts; each test appends the event name, such as
     * LOADED, SAVED or ERROR.
     */
    static final String BROADCAST = "com.quatenix.hayati.AudioCache.broadcast.";
    /**
     * Prefix of the extra keys read from those broadcasts, such as FILE, FILENAME, TO_PATH or
     * ERROR_MESSAGE.
     */
    static final String EXTRA = "com.quatenix.hayati.extra.";
    /**
     * Action of the PendingIntent handed to download; autoplayed() reports whether a broadcast
     * with this action was ever sent.
     */
    static final String AUTOPLAY = "com.quatenix.hayati.test.AUTOPLAY";

    private final Application app = RuntimeEnvironment.getApplication();
    private TrackServer server;
    private ServiceHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        host = new ServiceHost();
        // The tests call this bound instance directly, and they expect the intents sent with
        // startService to act on the same service's map.
        cache = host.bindCache();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Makes name the cache file in use and waits until the loader has answered for it. */
    private void useCacheFile(String name) {
        // The list must be recorded before setCacheFile, or an answer sent first would be missed
        // and the wait would never end. Either LOADED or ERROR ends the wait, so the test goes on
        // whatever the loader's outcome.
        List<Intent> answered = host.record(BROADCAST + "LOADED", BROADCAST + "ERROR");
        cache.setCacheFile(name);
        host.until(() -> !answered.isEmpty());
    }

    private void writeCacheFile(String name, String key) throws Exception {
        // Writes a one-entry map in the service's file format: the key is marked downloaded with
        // the path /music/ plus the key, so k1 gives /music/k1, which the switch test reads back
        // through getPath.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setDownloaded(key, true);
        map.setPath(key, "/music/" + key);
        // Mode 0 is Context.MODE_PRIVATE, the same private file area from which setCacheFile and
        // LOAD_CACHE read a cache file by its name.
        try (OutputStream out = app.openFileOutput(name, 0)) {
            map.writeTo(out);
        }
    }

    private AudioCacheMap readCacheFile(String name) throws Exception {
        // A separate map is filled from the file, so assertions see what was written to disk
        // rather than the service's map in memory.
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = app.openFileInput(name)) {
            map.readFrom(in);
        }
        return map;
    }

    /** Runs the program for a while, for what must not happen. */
    private void runAWhile() {
        long start = System.currentTimeMillis();
        // host.until serves as a timed pump here: its condition turns true only after 500 ms,
        // letting queued work run so the caller can then check that nothing happened.
        host.until(() -> System.currentTimeMillis() - start > 500);
    }

    private PendingIntent autoplay() {
        return PendingIntent.getBroadcast(app, 0, new Intent(AUTOPLAY), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplayed() {
        // Every broadcast the shadow application recorded in this test is searched, not only the
        // latest, so an earlier send still counts.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AUTOPLAY.equals(i.getAction()));
    }

    private String url(String name) {
        return server.baseUrl() + name;
    }

    /** Downloads a track through the cache, which is saved when it ends, and gives its file's path. */
    private String download(String name) {
        // SAVED is recorded before the request so the save that follows the download's end is not
        // missed; the wait ends on the first save, after which the key must read as downloaded.
        List<Intent> saved = host.record(BROADCAST + "SAVED");
        assertTrue(cache.requestDownload(url(name)));
        host.until(() -> !saved.isEmpty());
        assertTrue(cache.isDownloaded(url(name)));
        return cache.getPath(url(name));
    }

    @Test
    public void theBoundApiAnswersForAKey_andItsSettersBroadcastTheChange() {
        useCacheFile("cache");
        List<Intent> changes = host.record(BROADCAST + "STATUS_CHANGE");
        List<String> heard = new ArrayList<>();
        cache.setCacheStatusListener((key, state) -> heard.add(key + " " + state));
        String key = url("song.mp3");
        // An unseen key is neither known nor downloaded, yet getCacheItem still returns an item in
        // state READY and getPath returns an empty string.
        assertFalse(cache.isKnown(key) || cache.isDownloaded(key));
        assertEquals("", cache.getPath(key));
        assertEquals(CacheState.READY, cache.getCacheItem(key).state);
        // The suffix is taken from the file's own name: song.mp3 gives .mp3, while dir.v2/track
        // gives an empty string because its only dot sits in a directory name.
        assertEquals(".mp3", cache.getSuffix(key));
        assertEquals("", cache.getSuffix(server.baseUrl() + "dir.v2/track"));

        // Of these four setters only setProgress and setState carry a CacheState, and the listener
        // hears exactly those two, DOWNLOADING then DOWNLOADED; setStatusStringId and
        // setDownloaded change the item without calling it.
        cache.setProgress(key, 512, CacheState.DOWNLOADING);
        cache.setStatusStringId(key, R.string.status_downloading);
        cache.setDownloaded(key, true);
        cache.setState(key, CacheState.DOWNLOADED);
        CacheItem item = cache.getCacheItem(key);
        assertTrue(cache.isKnown(key) && cache.isDownloaded(key) && item.downloaded);
        assertEquals(512, item.progressBytes);
        assertEquals(R.string.status_downloading, item.statusStringId);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(Arrays.asList(key + " DOWNLOADING", key + " DOWNLOADED"), heard);
        // The listener is called at once, but the broadcasts are awaited; the second carries the
        // key under FILE and the state's name under STATUS.
        host.until(() -> changes.size() == 2);
        assertEquals(key, changes.get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADED", changes.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aDownloadedKeyIsAlreadyInTheCache_untilItsFileIsGone() throws Exception {
        useCacheFile("cache");
        String key = url("a.wav");
        String path = download("a.wav");
        // The file lands under the cache directory and keeps the URL's .wav suffix, and its bytes
        // must equal what the server holds.
        assertTrue(path.startsWith(cache.getCacheDirectory()) && path.endsWith(".wav"));
        assertArrayEquals(server.wav, Files.readAllBytes(new File(path).toPath()));

        // All three actions are recorded so the wait for one intent proves the second request
        // answered only with ALREADY_IN_CACHE, with no download and no save.
        List<Intent> answers = host.record(BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DOWNLOADED", BROADCAST + "SAVED");
        assertTrue(cache.requestDownload(key));
        host.until(() -> answers.size() == 1);
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", answers.get(0).getAction());
        assertEquals(path, answers.get(0).getStringExtra(EXTRA + "TO_PATH"));

        // the answer at once leaves no download counted, so the next one that ends saves the cache
        new File(path).delete();
        // With the file deleted the same key no longer counts as cached, so a real download runs:
        // DOWNLOADED, then SAVED naming the cache file, and the file exists again.
        assertTrue(cache.requestDownload(key));
        host.until(() -> answers.size() == 3);
        assertEquals(BROADCAST + "DOWNLOADED", answers.get(1).getAction());
        assertEquals("cache", answers.get(2).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(path).exists());
        // Once the download has ended, the service must have stopped its foreground state.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteDownloadDeletesTheFile() {
        useCacheFile("cache");
        String key = url("a.wav");
        String path = download("a.wav");
        List<Intent> deleted = host.record(BROADCAST + "DELETED");
        // deleteDownload returns before the work ends; DELETED reports the removed path under
        // TO_PATH, and the item falls back to READY rather than being dropped.
        assertTrue(cache.deleteDownload(key));
        host.until(() -> deleted.size() == 1);
        assertEquals(path, deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists() || cache.isDownloaded(key));
        assertEquals(CacheState.READY, cache.getCacheItem(key).state);

        // a delete that ends after the service is destroyed still reaches the map
        String other = download("b.wav");
        assertTrue(cache.deleteDownload(url("b.wav")));
        // onDestroy runs right after the request, so the delete ends without a live service; the
        // static getCacheMap lookup by file name shows the map still took the change.
        cache.onDestroy();
        host.until(() -> deleted.size() == 2);
        assertFalse(new File(other).exists() || AudioCacheService.getCacheMap("cache").isDownloaded(url("b.wav")));
    }

    @Test
    public void aFullMapDropsItsEldestItemsAndTheirFiles() {
        useCacheFile("cache");
        String kept = download("a.wav");
        String gone = download("b.wav");
        // Deleting b's file beforehand makes its eviction fail, so one ERROR comes next to a's
        // DELETED.
        new File(gone).delete();
        List<Intent> results = host.record(BROADCAST + "DELETED", BROADCAST + "ERROR");
        // As many new keys as defaultCacheSize are added, enough to push both downloaded keys out
        // as the eldest while key0, the oldest new key, stays.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setState("key" + i, CacheState.READY);
        }
        host.until(() -> results.size() == 2);
        assertFalse(cache.isKnown(url("a.wav")) || cache.isKnown(url("b.wav")));
        assertTrue(cache.isKnown("key0"));
        assertFalse(new File(kept).exists());
        // Each result is picked by its action rather than its position, so the order of the two
        // evictions does not matter.
        Intent deleted = results.stream().filter(i -> i.getAction().endsWith("DELETED")).findFirst().get();
        assertEquals(url("a.wav"), deleted.getStringExtra(EXTRA + "FROM_URI"));
        Intent error = results.stream().filter(i -> i.getAction().endsWith("ERROR")).findFirst().get();
        assertEquals(url("b.wav"), error.getStringExtra(EXTRA + "FILE"));
        // The error names b's key under FILE and carries the unable_to_delete_file text formatted
        // with b's vanished path.
        assertEquals(app.getString(R.string.unable_to_delete_file, gone), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    // The files of the cache: AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater

    @Test
    public void aCacheFileIsLoadedAndMergedWithTheItemsInUse_andSavedBeforeASwitch() throws Exception {
        // Each file holds one downloaded key: first has k1, second has k3.
        writeCacheFile("first", "k1");
        writeCacheFile("second", "k3");
        List<Intent> answers = host.record(BROADCAST + "LOADED", BROADCAST + "SAVED");
        cache.setCacheFile("first");
        // k2 is set before the test waits for LOADED, yet afterwards both k1 and k2 are present,
        // so the loaded file is merged into the items in use rather than replacing them.
        cache.setState("k2", CacheState.QUEUED);
        host.until(() -> answers.size() == 1);
        assertEquals("first", answers.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isDownloaded("k1") && cache.isKnown("k2"));
        assertEquals("/music/k1", cache.getPath("k1"));

        answers.clear();
        cache.setCacheFile("second");
        // The switch gives two broadcasts, each picked by FILENAME: first must be SAVED, now
        // holding k2 on disk, and second must be LOADED.
        host.until(() -> answers.size() == 2);
        assertEquals(BROADCAST + "SAVED", answers.stream().filter(i -> "first".equals(i.getStringExtra(EXTRA + "FILENAME"))).findFirst().get().getAction());
        assertEquals(BROADCAST + "LOADED", answers.stream().filter(i -> "second".equals(i.getStringExtra(EXTRA + "FILENAME"))).findFirst().get().getAction());
        assertTrue(readCacheFile("first").isKnown("k2"));
        assertTrue(cache.isDownloaded("k3"));
        // Unlike the first load, a switch does not keep the earlier file's items: k1 is gone while
        // k3 arrives.
        assertFalse(cache.isKnown("k1"));
    }

    @Test
    public void saveAndLoadActionsWriteAndReadTheCurrentFile() throws Exception {
        useCacheFile("cache");
        List<Intent> answers = host.record(BROADCAST + "LOADED", BROADCAST + "SAVED");
        // SAVE_CACHE is sent as a started-service intent; the copy with ONLY_IF_CHANGED set is the
        // one that may skip writing.
        Intent save = new Intent("com.quatenix.hayati.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        Intent saveIfChanged = new Intent(save).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        cache.setState("k1", CacheState.READY);
        app.startService(save);
        host.until(() -> answers.size() == 1);
        assertTrue(readCacheFile("cache").isKnown("k1"));

        // The file is deleted so a skipped save is visible: nothing changed since the last save,
        // so ONLY_IF_CHANGED writes nothing and the file stays missing.
        app.deleteFile("cache");
        app.startService(saveIfChanged);
        runAWhile();
        assertFalse(app.getFileStreamPath("cache").exists());
        // A new key counts as a change, so the same intent writes the file again.
        cache.setState("k2", CacheState.READY);
        app.startService(saveIfChanged);
        host.until(() -> answers.size() == 2);
        assertTrue(readCacheFile("cache").isKnown("k2"));

        // LOAD_CACHE rereads the current file: k9 comes in from disk while k2, set only in memory,
        // stays.
        writeCacheFile("cache", "k9");
        app.startService(new Intent("com.quatenix.hayati.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        host.until(() -> answers.size() == 3);
        assertEquals(BROADCAST + "LOADED", answers.get(2).getAction());
        assertTrue(cache.isDownloaded("k9") && cache.isKnown("k2"));

        // a change made after the saver has written the file is left for the next save
        cache.onStartCommand(save, 0, 0);
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        // The 5 ms pause separates the time of that write from the time of k3's change.
        Thread.sleep(5);
        cache.setState("k3", CacheState.READY);
        // The fourth answer comes from that write; the next ONLY_IF_CHANGED save still writes k3,
        // so the earlier write did not count it as saved.
        host.until(() -> answers.size() == 4);
        app.startService(saveIfChanged);
        host.until(() -> answers.size() == 5);
        assertTrue(readCacheFile("cache").isKnown("k3"));
    }

    @Test
    public void mergeFoldsAnotherFileIn_deletesIt_andNeverTriesItAgain() throws Exception {
        useCacheFile("cache");
        // k1 is in memory before the merge; the wait needs both LOADED for old and old's file to
        // be gone.
        cache.setState("k1", CacheState.READY);
        writeCacheFile("old", "k2");
        List<Intent> loaded = host.record(BROADCAST + "LOADED");
        cache.mergeCacheFile("old");
        host.until(() -> !loaded.isEmpty() && !app.getFileStreamPath("old").exists());
        assertEquals("old", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        // The merge keeps the current items and adds the file's: k2 joins k1.
        assertTrue(cache.isDownloaded("k2") && cache.isKnown("k1"));

        // A new file under the already merged name is not read: after runAWhile gives the merge
        // time to happen, k3 is still unknown.
        writeCacheFile("old", "k3");
        cache.mergeCacheFile("old");
        runAWhile();
        assertFalse(cache.isKnown("k3"));
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        useCacheFile("first");
        // Holding a.wav keeps the download open so the switch below happens while it runs.
        server.hold("a.wav");
        String key = url("a.wav");
        // The autoplay PendingIntent passed here must fire when the file arrives, even after the
        // switch.
        assertTrue(cache.download(key, false, true, autoplay()));
        host.until(() -> cache.getCacheItem(key).state == CacheState.DOWNLOADING);
        String path = cache.getPath(key);
        List<Intent> downloaded = host.record(BROADCAST + "DOWNLOADED");
        // The download began under first; when it ends after the switch, its entry with the path
        // it had at the start is written into first's file, and second's items never contain it.
        cache.setCacheFile("second");
        server.release("a.wav");
        host.until(() -> !downloaded.isEmpty());
        assertTrue(autoplayed());
        AudioCacheMap first = readCacheFile("first");
        assertTrue(first.isDownloaded(key));
        assertEquals(path, first.getPath(key));
        assertArrayEquals(server.wav, Files.readAllBytes(new File(path).toPath()));
        assertFalse(cache.isKnown(key));
    }

    // The downloads: FileDownloader

    @Test
    public void aRequestedDownloadArrives_isAnnouncedAndPlayed_andTheCacheIsSaved() throws Exception {
        useCacheFile("cache");
        // Held, the transfer cannot finish, so the progress notification can be inspected before
        // the end.
        server.hold("a.wav");
        String key = url("a.wav");
        List<Intent> answers = host.record(BROADCAST + "DOWNLOADED", BROADCAST + "SAVED");
        assertTrue(cache.download(key, false, true, autoplay()));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The wait polls the download notification until its progress extra reads 1000; its
        // maximum must equal the length of server.wav, so progress counts against the file's full
        // size.
        host.until(() -> {
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return (progress != null) && (progress.extras.getInt(Notification.EXTRA_PROGRESS) == 1000);
        });
        assertEquals(server.wav.length, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(autoplayed());

        server.release("a.wav");
        // After release the order is fixed: DOWNLOADED with the key under FROM_URI, then SAVED;
        // the item ends DOWNLOADED, the bytes match, autoplay fires and the foreground is stopped.
        host.until(() -> answers.size() == 2);
        assertEquals(BROADCAST + "DOWNLOADED", answers.get(0).getAction());
        assertEquals(key, answers.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(BROADCAST + "SAVED", answers.get(1).getAction());
        assertTrue(cache.isDownloaded(key));
        assertEquals(CacheState.DOWNLOADED, cache.getCacheItem(key).state);
        assertArrayEquals(server.wav, Files.readAllBytes(new File(cache.getPath(key)).toPath()));
        assertTrue(autoplayed());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancellingARunningDownloadEndsItCancelled() {
        useCacheFile("cache");
        server.hold("a.wav");
        String key = url("a.wav");
        assertTrue(cache.requestDownload(key));
        host.until(() -> cache.getCacheItem(key).state == CacheState.DOWNLOADING);
        cache.cancelDownload(key);
        // A pump with a condition that is true at once lets the cancel be handled before the held
        // data is released.
        host.until(() -> true);
        server.release("a.wav");
        // The transfer may go on after release, but it ends CANCELLED with no file left and the
        // key not downloaded.
        host.until(() -> cache.getCacheItem(key).state == CacheState.CANCELLED);
        assertFalse(new File(cache.getPath(key)).exists() || cache.isDownloaded(key));
    }

    @Test
    public void aServerErrorOrARefusedTypeEndsInError() {
        useCacheFile("cache");
        // One name is answered with a 404 status and the other with a text/html type; each error
        // message must name that status or type.
        server.answer("missing.wav", "404");
        server.answer("page.wav", "text/html");
        List<Intent> errors = host.record(BROADCAST + "ERROR");
        assertTrue(cache.requestDownload(url("missing.wav")) && cache.requestDownload(url("page.wav")));
        // The errors are expected in request order, and neither download leaves a file behind.
        host.until(() -> errors.size() == 2);
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        for (String name : Arrays.asList("missing.wav", "page.wav")) {
            assertEquals(CacheState.ERROR, cache.getCacheItem(url(name)).state);
            assertFalse(new File(cache.getPath(url(name))).exists());
        }
    }
}
