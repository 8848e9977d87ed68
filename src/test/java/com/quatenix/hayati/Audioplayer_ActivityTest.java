/*
 * Drives Audioplayer_Activity end to end under Robolectric: the screen, its playlist manager,
 * downloads through AudioCacheService from a TrackServer, and playback in AudioService. setUp
 * points the activity's base URL preference at the server, so a track's URL is that base plus its
 * file name, and gives every media file a one-minute length so playback can start. Screen state is
 * read as the text of each grid cell, a title and a status on two lines, and the tests wait on it
 * with host.until; playing() and file() compare the player's data source with the cache's path for
 * a track.
 */
package com.quatenix.hayati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_ActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TrackServer server;
    private ServiceHost host;

    @Before
    public void setUp() throws IOException {
        server = new TrackServer();
        // Committed before any activity is built, so every track's URL resolves against this
        // test's server, as url() assumes.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Audioplayer_Activity.PREF_BASE_URL, server.baseUrl()).commit();
        host = new ServiceHost();
        // the device's decoder: every file plays for a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Launches the player screen and waits until it shows the playlist's three tracks. */
    private ActivityController<Audioplayer_Activity> launch() {
        // setup() takes the activity through create, start and resume; the wait for three cells
        // covers the playlist work that fills the grid.
        ActivityController<Audioplayer_Activity> screen = Robolectric.buildActivity(Audioplayer_Activity.class).setup();
        host.until(() -> ServiceHost.cells(screen.get()).size() == 3);
        return screen;
    }

    private void awaitCell(Audioplayer_Activity activity, int index, String text) {
        // A cell reads as title and status on two lines, such as River followed by Downloading.
        host.until(() -> ServiceHost.cells(activity).get(index).equals(text));
    }

    private String url(String fileName) {
        return server.baseUrl() + fileName;
    }

    /** The file that AudioService plays, or null when it plays none. */
    private DataSource playing() {
        // The player is read from AudioService's private field player; a stopped service, no
        // player or a paused one all give null, so null means nothing is heard.
        if (!host.isRunning(AudioService.class)) {
            return null;
        }
        MediaPlayer player = ReflectionHelpers.getField(host.service(AudioService.class), "player");
        return ((player != null) && player.isPlaying()) ? shadowOf(player).getDataSource() : null;
    }

    private DataSource file(String fileName) {
        // The path comes from the cache's entry for the track's URL, and toDataSource makes it
        // comparable with the player's source.
        return DataSource.toDataSource(host.service(AudioCacheService.class).getPath(url(fileName)));
    }

    private void longPressAndChoose(Audioplayer_Activity activity, int index, int choice) {
        // A long press opens the track's options dialog; in these tests choice 0 asks for details
        // and choice 1 deletes the download.
        ServiceHost.grid(activity).getChildAt(index).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylist_secondStartLoadsIt() {
        ActivityController<Audioplayer_Activity> first = Robolectric.buildActivity(Audioplayer_Activity.class).setup();
        // The first launch finds no playlist file, so the wait needs both the file written and
        // three cells; the status then reads SAVED.
        host.until(() -> app.getFileStreamPath(Audioplayer_Activity.PLAYLIST_FILE).exists() && ServiceHost.cells(first.get()).size() == 3);
        assertEquals(Arrays.asList("Morning\nReady", "River\nReady", "Night\nReady"), ServiceHost.cells(first.get()));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_PlaylistManager.getStatus(app));
        first.pause().stop().destroy();

        // Clearing the current playlist makes the second launch read the saved file rather than
        // reuse the one in memory, and the status it reports for that load is FRESH.
        Audioplayer_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_Activity second = Robolectric.buildActivity(Audioplayer_Activity.class).setup().get();
        host.until(() -> ServiceHost.cells(second).size() == 3);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_PlaylistManager.getStatus(app));
        assertTrue(ServiceHost.cells(second).get(2).startsWith("Night"));
    }

    @Test
    public void theColumnCountFollowsGridSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // a base width of 240 wants columns of 80 pixels: four fill the 320 pixels of the screen
        prefs.edit().putInt(GridSettings.PREF_BASE_WIDTH, 240).commit();
        Audioplayer_Activity adaptive = launch().get();
        assertEquals(320, ServiceHost.grid(adaptive).getWidth());
        host.until(() -> ((GridLayoutManager) ServiceHost.grid(adaptive).getLayoutManager()).getSpanCount() == 4);
        // attached again at the same width, the grid keeps its four columns
        RecyclerView grid = ServiceHost.grid(adaptive);
        // Removing the grid and adding it back at index 1 of its parent makes it attach and lay
        // out again; the pump lets that run before the span count is checked.
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid, 1);
        host.until(() -> true);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // With adaptive off the base width no longer matters and the grid uses DEFAULT_COLUMNS.
        prefs.edit().putBoolean(GridSettings.PREF_ADAPTIVE, false).commit();
        Audioplayer_Activity fixed = launch().get();
        assertEquals(Audioplayer_Activity.DEFAULT_COLUMNS, ((GridLayoutManager) ServiceHost.grid(fixed).getLayoutManager()).getSpanCount());
    }

    @Test
    public void aTappedTrackIsDownloadedAndPlayed_aTapWhileItDownloadsCancelsIt() {
        // Both files are held so each download stays open: River starts, and Morning waits behind
        // it as Queued.
        server.hold("river.wav");
        server.hold("morning.wav");
        Audioplayer_Activity activity = launch().get();
        RecyclerView grid = ServiceHost.grid(activity);
        grid.getChildAt(1).performClick();
        awaitCell(activity, 1, "River\nDownloading");
        grid.getChildAt(0).performClick();
        awaitCell(activity, 0, "Morning\nQueued");
        // A second tap on River while it downloads cancels it; the pump lets the cancel land
        // before River's data is released, and no file is left.
        grid.getChildAt(1).performClick();
        host.until(() -> true);
        server.release("river.wav");
        awaitCell(activity, 1, "River\nCancelled");
        assertFalse(new File(host.service(AudioCacheService.class).getPath(url("river.wav"))).exists());

        // Once River ends, the queued Morning starts; nothing plays until its download is done,
        // and then it plays from the cached file.
        awaitCell(activity, 0, "Morning\nDownloading");
        assertNull(playing());
        server.release("morning.wav");
        awaitCell(activity, 0, "Morning\nDownloaded");
        host.until(() -> file("morning.wav").equals(playing()));
    }

    @Test
    public void aDownloadedTrackPlaysOnATap_untilANewPlaylistStopsIt() {
        Audioplayer_Activity activity = launch().get();
        // Night's file is not held, so the tap downloads it and then plays it.
        ServiceHost.grid(activity).getChildAt(2).performClick();
        host.until(() -> file("night.wav").equals(playing()));

        // Loading the playlist file again through the manager stops playback, yet Night's cell
        // still shows Downloaded, so the next tap plays it again.
        app.startService(Audioplayer_PlaylistManager.createLoadIntent(app, Audioplayer_Activity.PLAYLIST_FILE));
        host.until(() -> playing() == null);
        awaitCell(activity, 2, "Night\nDownloaded");
        ServiceHost.grid(activity).getChildAt(2).performClick();
        host.until(() -> file("night.wav").equals(playing()));

        // An expand built from the four string-array resources stops playback too.
        app.startService(new Intent(Audioplayer_PlaylistManager.ACTION_EXPAND, null, app, Audioplayer_PlaylistManager.class)
                .putExtra(Audioplayer_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(Audioplayer_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(Audioplayer_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(Audioplayer_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types));
        host.until(() -> playing() == null);
    }

    @Test
    public void deletingADownloadRemovesItsFile() {
        Audioplayer_Activity activity = launch().get();
        ServiceHost.grid(activity).getChildAt(1).performClick();
        awaitCell(activity, 1, "River\nDownloaded");
        File file = new File(host.service(AudioCacheService.class).getPath(url("river.wav")));
        assertTrue(file.exists());
        // Choice 1 deletes the download: the cell returns to Ready and the file is gone.
        longPressAndChoose(activity, 1, 1);
        awaitCell(activity, 1, "River\nReady");
        assertFalse(file.exists());
    }

    // A track's details: dialogs 2 and 3

    /** Asks for the details of the track at index and gives the details dialog once it shows. */
    private AlertDialog details(Audioplayer_Activity activity, int index) {
        // A progress dialog shows first while the details load; the wait ends once a different
        // dialog is showing, and dialog id 3 must never have been created.
        longPressAndChoose(activity, index, 0);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        host.until(() -> (ShadowDialog.getLatestDialog() != loading) && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getDialogById(3));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void detailsShowTheTagsOfTheDownloadedFile() {
        Audioplayer_Activity activity = launch().get();
        // makeDownloadPath gives the path the cache will use for morning.wav, so tags can be
        // registered on it before the file exists; asking for details downloads it, as the file's
        // existence afterwards shows.
        String path = new AudioCacheMap(1, null).makeDownloadPath(url("morning.wav"));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        AlertDialog dialog = details(activity, 0);
        // Comment has no tag set and stays blank after its label, while the three registered tags
        // fill their lines.
        assertEquals("Title: Morning\nArtist: Ana\nAlbum: Dawn\nYear: 2020\nComment: \nFile: morning.wav",
                shadowOf(dialog).getMessage().toString());
        assertTrue(activity.detailsLoaded);
        assertTrue(new File(path).exists());

        // the next track's details are its own: River's file has no tags
        dialog.dismiss();
        assertEquals("Title: River\nArtist: \nAlbum: \nYear: \nComment: \nFile: river.wav",
                shadowOf(details(activity, 1)).getMessage().toString());
    }

    @Test
    public void detailsOfAFileWithoutTags_orWhoseTagsCannotBeRead_leaveThemBlank() {
        Audioplayer_Activity activity = launch().get();
        ServiceHost.grid(activity).getChildAt(0).performClick();
        awaitCell(activity, 0, "Morning\nDownloaded");
        String blank = "Title: Morning\nArtist: \nAlbum: \nYear: \nComment: \nFile: morning.wav";
        assertEquals(blank, shadowOf(details(activity, 0)).getMessage().toString());

        String path = host.service(AudioCacheService.class).getPath(url("morning.wav"));
        // An exception registered for the path makes reading the tags fail on this request; the
        // details still show, with the tags blank as for a file without any.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(blank, shadowOf(details(activity, 0)).getMessage().toString());
    }

    @Test
    public void detailsOfATrackWhoseDownloadFailsShowTheMessageAndAToast() {
        // A 500 answer fails the download that the details request starts.
        server.answer("morning.wav", "500");
        Audioplayer_Activity activity = launch().get();
        longPressAndChoose(activity, 0, 0);
        // Failure shows a toast instead of the details dialog, keeps the download_failed text on
        // the activity and shows it in the first view of the layout, and the cell ends in Error.
        host.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        String message = app.getString(R.string.download_failed, url("morning.wav"));
        assertEquals(message, activity.downloadMessage);
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(message, ((TextView) layout.getChildAt(0)).getText().toString());
        awaitCell(activity, 0, "Morning\nError");
    }
}
