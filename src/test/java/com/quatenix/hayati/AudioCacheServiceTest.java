package com.quatenix.hayati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.quatenix.hayati.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String BROADCAST = "com.quatenix.hayati.AudioCache.broadcast.";
    static final String EXTRA = "com.quatenix.hayati.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private TrackServer server;
    private ServiceHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        host = new ServiceHost();
        cache = host.bindCache();
        List<Intent> noFileYet = host.record(BROADCAST + "ERROR");
        cache.setCacheFile("cache");
        host.until(() -> !noFileYet.isEmpty());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String url(String name) {
        return server.baseUrl() + name;
    }

    /** Downloads a track through the cache, which is saved when it ends, and gives its file's path. */
    private String download(String name) {
        List<Intent> saved = host.record(BROADCAST + "SAVED");
        assertTrue(cache.requestDownload(url(name)));
        host.until(() -> !saved.isEmpty());
        assertTrue(cache.isDownloaded(url(name)));
        return cache.getPath(url(name));
    }

    @Test
    public void theBoundApiAnswersForAKey_andItsSettersBroadcastTheChange() {
        List<Intent> changes = host.record(BROADCAST + "STATUS_CHANGE");
        List<String> heard = new ArrayList<>();
        cache.setCacheStatusListener((key, state) -> heard.add(key + " " + state));
        String key = url("song.mp3");
        assertFalse(cache.isKnown(key) || cache.isDownloaded(key));
        assertEquals("", cache.getPath(key));
        assertEquals(CacheState.READY, cache.getCacheItem(key).state);
        assertEquals(".mp3", cache.getSuffix(key));
        assertEquals("", cache.getSuffix(server.baseUrl() + "dir.v2/track"));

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
        host.until(() -> changes.size() == 2);
        assertEquals(key, changes.get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADED", changes.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aDownloadedKeyIsAlreadyInTheCache_untilItsFileIsGone() throws Exception {
        String key = url("a.wav");
        String path = download("a.wav");
        assertTrue(path.startsWith(cache.getCacheDirectory()) && path.endsWith(".wav"));
        assertArrayEquals(server.wav, Files.readAllBytes(new File(path).toPath()));

        List<Intent> answers = host.record(BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DOWNLOADED", BROADCAST + "SAVED");
        assertTrue(cache.requestDownload(key));
        host.until(() -> answers.size() == 1);
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", answers.get(0).getAction());
        assertEquals(path, answers.get(0).getStringExtra(EXTRA + "TO_PATH"));

        // the answer at once leaves no download counted, so the next one that ends saves the cache
        new File(path).delete();
        assertTrue(cache.requestDownload(key));
        host.until(() -> answers.size() == 3);
        assertEquals(BROADCAST + "DOWNLOADED", answers.get(1).getAction());
        assertEquals("cache", answers.get(2).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(path).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteDownloadDeletesTheFile() {
        String key = url("a.wav");
        String path = download("a.wav");
        List<Intent> deleted = host.record(BROADCAST + "DELETED");
        assertTrue(cache.deleteDownload(key));
        host.until(() -> deleted.size() == 1);
        assertEquals(path, deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists() || cache.isDownloaded(key));
        assertEquals(CacheState.READY, cache.getCacheItem(key).state);
    }

    @Test
    public void aFullMapDropsItsEldestItemsAndTheirFiles() {
        String kept = download("a.wav");
        String gone = download("b.wav");
        new File(gone).delete();
        List<Intent> results = host.record(BROADCAST + "DELETED", BROADCAST + "ERROR");
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setState("key" + i, CacheState.READY);
        }
        host.until(() -> results.size() == 2);
        assertFalse(cache.isKnown(url("a.wav")) || cache.isKnown(url("b.wav")));
        assertTrue(cache.isKnown("key0"));
        assertFalse(new File(kept).exists());
        Intent deleted = results.stream().filter(i -> i.getAction().endsWith("DELETED")).findFirst().get();
        assertEquals(url("a.wav"), deleted.getStringExtra(EXTRA + "FROM_URI"));
        Intent error = results.stream().filter(i -> i.getAction().endsWith("ERROR")).findFirst().get();
        assertEquals(url("b.wav"), error.getStringExtra(EXTRA + "FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, gone), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
