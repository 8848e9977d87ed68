package com.quatenix.hayati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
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

import java.io.IOException;
import java.util.ArrayList;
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

    static RecyclerView grid(Audioplayer_Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (RecyclerView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    /** What the grid's cells show, in order. */
    static List<String> cells(Audioplayer_Activity activity) {
        RecyclerView grid = grid(activity);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            cells.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return cells;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylist_secondStartLoadsIt() {
        ActivityController<Audioplayer_Activity> first = Robolectric.buildActivity(Audioplayer_Activity.class).setup();
        host.until(() -> app.getFileStreamPath(Audioplayer_Activity.PLAYLIST_FILE).exists() && cells(first.get()).size() == 3);
        assertEquals(Arrays.asList("Morning\nReady", "River\nReady", "Night\nReady"), cells(first.get()));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_PlaylistManager.getStatus(app));
        first.pause().stop().destroy();

        Audioplayer_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_Activity second = Robolectric.buildActivity(Audioplayer_Activity.class).setup().get();
        host.until(() -> cells(second).size() == 3);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_PlaylistManager.getStatus(app));
        assertTrue(cells(second).get(2).startsWith("Night"));
    }
}
