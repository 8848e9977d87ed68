package com.quatenix.hayati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Audioplayer_Activity.PREF_BASE_URL, server.baseUrl()).commit();
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylist_secondStartLoadsIt() {
        ActivityController<Audioplayer_Activity> first = Robolectric.buildActivity(Audioplayer_Activity.class).setup();
        host.until(() -> app.getFileStreamPath(Audioplayer_Activity.PLAYLIST_FILE).exists() && ServiceHost.cells(first.get()).size() == 3);
        assertEquals(Arrays.asList("Morning\nReady", "River\nReady", "Night\nReady"), ServiceHost.cells(first.get()));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_PlaylistManager.getStatus(app));
        first.pause().stop().destroy();

        Audioplayer_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_Activity second = Robolectric.buildActivity(Audioplayer_Activity.class).setup().get();
        host.until(() -> ServiceHost.cells(second).size() == 3);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_PlaylistManager.getStatus(app));
        assertTrue(ServiceHost.cells(second).get(2).startsWith("Night"));
    }
}
