/*
 * Tests the playlist manager service under Robolectric by starting it with load, expand, save and
 * cancel intents through a new ServiceHost for each test. Each test checks the local broadcasts
 * the service sends, the static current playlist and the status it stores in shared preferences.
 * Most checks go through run(), which starts the intents, pumps the host until a broadcast of the
 * wanted action arrives, and returns the first one.
 */
package com.quatenix.hayati;

import static com.quatenix.hayati.Audioplayer_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_PlaylistManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new host is built in setUp for each test, and its constructor resets the static current
     * playlist, so no test sees what another left behind.
     */
    private ServiceHost host;
    /**
     * The host fills this thread-safe list in arrival order, so tests can index into it to check
     * the order of broadcasts.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        host = new ServiceHost();
        // Recording starts before any intent is sent, so no broadcast of these five actions is
        // missed; with BROADCAST_ERROR among them, a failure arrives as an intent instead of
        // ending in a timeout.
        broadcasts = host.record(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED,
                BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_ERROR);
    }

    /** Starts the manager with these intents and waits for the first broadcast of the action. */
    private Intent run(String action, Intent... intents) {
        // Without intents run only waits and keeps what has already arrived, which the cancel test
        // needs to pick up an error sent earlier; otherwise clearing stops an older broadcast of
        // the same action from being returned.
        if (intents.length > 0) {
            broadcasts.clear();
        }
        for (Intent intent : intents) {
            app.startService(intent);
        }
        // until pumps the main looper and the services every 5 ms and throws an AssertionError
        // after 60 seconds with no match.
        host.until(() -> broadcasts.stream().anyMatch(b -> action.equals(b.getAction())));
        // findFirst always finds a match here, because until returned only once one had arrived.
        return broadcasts.stream().filter(b -> action.equals(b.getAction())).findFirst().get();
    }

    /**
     * Each metadata field gets its own value, so the expand and load checks can show that every
     * field survives.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("p1", "First");
        playlist.author = "Author";
        playlist.imageUrl = "cover.png";
        playlist.description = "Described";
        playlist.category = "Music";
        return playlist;
    }

    /**
     * The four ids name parallel string arrays; the expand test expects three tracks, the second
     * being River with its description and its type.
     */
    private Intent expandIntent() {
        return new Intent(ACTION_EXPAND, null, app, Audioplayer_PlaylistManager.class)
                .putExtra(EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
    }

    /**
     * Collects file names in playlist order, so whole playlists can be compared with assertEquals.
     */
    private static List<String> fileNames(Playlist playlist) {
        List<String> names = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            names.add(item.fileName);
        }
        return names;
    }

    @Test
    public void loadGivesAFreshPlaylist_orTellsWhyNot() throws Exception {
        Playlist saved = playlist();
        saved.items.add(new AudioItem());
        saved.items.get(0).fileName = "a.wav";
        // The file is written through PlaylistLoader directly, so the load below reads a file the
        // service did not write.
        new Playlist.PlaylistLoader(saved).save(app, "saved.json");

        assertEquals("p1", run(BROADCAST_PLAYLIST_LOADED, createLoadIntent(app, "saved.json")).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(Arrays.asList("a.wav"), fileNames(getCurrentPlaylist()));
        assertEquals("Author", getCurrentPlaylist().author);

        assertEquals("NOT_FOUND", run(BROADCAST_PLAYLIST_NOT_LOADED, createLoadIntent(app, "missing.json")).getStringExtra(EXTRA_STATUS));

        // After 5 ms the saved file is older than the 1 ms maximum age set below, so the load
        // reports STALE.
        Thread.sleep(5);
        Intent stale = createLoadIntent(app, "saved.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L);
        assertEquals("STALE", run(BROADCAST_PLAYLIST_NOT_LOADED, stale).getStringExtra(EXTRA_STATUS));

        // An empty file name comes back as BROADCAST_ERROR, while the broken file below comes back
        // as BROADCAST_PLAYLIST_NOT_LOADED with the same status.
        assertEquals("ERROR_LOADING", run(BROADCAST_ERROR, createLoadIntent(app, "")).getStringExtra(EXTRA_STATUS));

        // a file that is there but holds no playlist leaves the current one in place
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        Playlist current = getCurrentPlaylist();
        assertEquals("ERROR_LOADING", run(BROADCAST_PLAYLIST_NOT_LOADED, createLoadIntent(app, "broken.json")).getStringExtra(EXTRA_STATUS));
        // assertSame requires the very same object to remain current, not just an equal one.
        assertSame(current, getCurrentPlaylist());
        assertFalse(isLoadingOrExpanding(app));

        // two of the earlier copies end it in ERROR_LOADING too
        Robolectric.buildService(Audioplayer_1605380128_472e0e8324_PlaylistManager.class).create().get()
                .onHandleIntent(Audioplayer_1605380128_472e0e8324_PlaylistManager.createLoadIntent(app, "broken.json"));
        // onHandleIntent is called directly on each created service, so both loads run on the test
        // thread without the host.
        Robolectric.buildService(Audioplayer_1605380026_d6bebd9698_PlaylistManager.class).create().get()
                .onHandleIntent(Audioplayer_1605380026_d6bebd9698_PlaylistManager.buildLoadIntent(app, "broken.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1605380128_472e0e8324_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1605380026_d6bebd9698_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandBuildsTheTracksFromTheArrays_savesThem_andLoadReadsThemBack() {
        setCurrentPlaylist(playlist());
        // Saving after expanding sends EXPANDED before SAVED; run waits for SAVED, and
        // broadcasts.get(0) then checks that EXPANDED came first.
        run(BROADCAST_PLAYLIST_SAVED, expandIntent().putExtra(EXTRA_FILENAME, "expanded.json")
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        Playlist expanded = getCurrentPlaylist();
        assertEquals(Arrays.asList("morning.wav", "river.wav", "night.wav"), fileNames(expanded));
        assertEquals("River", expanded.items.get(1).title);
        assertEquals("Water and stones", expanded.items.get(1).description);
        assertEquals("ambient", expanded.items.get(1).trackType);
        assertEquals("p1", expanded.id);
        assertEquals("First", expanded.title);
        assertEquals("Author", expanded.author);
        assertEquals("cover.png", expanded.imageUrl);
        assertEquals("Described", expanded.description);
        assertEquals("Music", expanded.category);

        // With no current playlist, the loaded tracks can only have come from expanded.json.
        setCurrentPlaylist(null);
        run(BROADCAST_PLAYLIST_LOADED, createLoadIntent(app, "expanded.json"));
        assertEquals(fileNames(expanded), fileNames(getCurrentPlaylist()));
        assertEquals("Water and stones", getCurrentPlaylist().items.get(1).description);
        assertEquals("Music", getCurrentPlaylist().category);
    }

    @Test
    public void saveWritesTheCurrentPlaylist_orFailsWithoutOne() {
        setCurrentPlaylist(playlist());
        Intent save = new Intent(ACTION_SAVE, null, app, Audioplayer_PlaylistManager.class).putExtra(EXTRA_FILENAME, "current.json");
        // The saved broadcast carries the file name given in the intent.
        assertEquals("current.json", run(BROADCAST_PLAYLIST_SAVED, save).getStringExtra(EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("current.json").exists());

        setCurrentPlaylist(null);
        // The same save intent without a current playlist ends in ERROR_SAVING.
        assertEquals("ERROR_SAVING", run(BROADCAST_ERROR, save).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelEndsALoadOrAnExpandInTheCancelledStatus() throws Exception {
        // a named pipe holds the load in its read until the test writes the playlist
        File pipe = app.getFileStreamPath("slow.json");
        pipe.getParentFile().mkdirs();
        // mkfifo must exist on the machine and exit with 0, or the test fails here.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Intent cancel = new Intent(ACTION_CANCEL, null, app, Audioplayer_PlaylistManager.class);
        app.startService(createLoadIntent(app, "slow.json"));
        // The service stores LOADING before its read, which the pipe then holds.
        host.until(() -> getStatus(app) == PlaylistStatus.LOADING);
        Playlist saved = playlist();
        new Playlist.PlaylistLoader(saved).save(app, "saved.json");
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            app.startService(cancel);
            // The playlist bytes go into the pipe only once the host has destroyed the manager, so
            // the pending load finishes after the cancel.
            host.until(() -> !host.isRunning(Audioplayer_PlaylistManager.class));
            out.write(Files.readAllBytes(app.getFileStreamPath("saved.json").toPath()));
        }
        // run is given no intents, so it keeps a broadcast that may have arrived while the pipe
        // was written.
        assertEquals("CANCELLED_LOADING", run(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        // The cancelled load does not install the playlist it read.
        assertNull(getCurrentPlaylist());

        setCurrentPlaylist(saved);
        broadcasts.clear();
        Audioplayer_PlaylistManager manager = host.service(Audioplayer_PlaylistManager.class);
        // The cancel goes through onStartCommand first, so it is in effect before onHandleIntent
        // runs the expand on the test thread.
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(expandIntent());
        Intent error = run(BROADCAST_ERROR);
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA_STATUS));
        assertEquals("p1", error.getStringExtra(EXTRA_PLAYLIST_ID));
        assertSame(saved, getCurrentPlaylist());
        // A single broadcast means the cancelled expand sent no EXPANDED.
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app));
    }

    @Test
    public void statusHelpersReadWhatTheServiceLastStored() {
        // Before the service has stored anything, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, getStatus(app));

        setCurrentPlaylist(playlist());
        run(BROADCAST_PLAYLIST_EXPANDED, expandIntent());
        assertEquals(PlaylistStatus.EXPANDED, getStatus(app));
        assertFalse(isLoadingOrExpanding(app) || isSavingOrExpanding(app) || isExpanding(app));

        // The STATUS preference is written by hand, with commit so it is stored at once: EXPANDING
        // counts for all three helpers, SAVING only for isSavingOrExpanding.
        app.getSharedPreferences(PREFS_NAME, 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(isLoadingOrExpanding(app) && isSavingOrExpanding(app) && isExpanding(app));
        app.getSharedPreferences(PREFS_NAME, 0).edit().putString("STATUS", "SAVING").commit();
        assertTrue(isSavingOrExpanding(app));
        assertFalse(isLoadingOrExpanding(app) || isExpanding(app));
    }
}
