package com.quatenix.hayati;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/**
 * Starts the program on this machine, with Robolectric as the host that launches
 * Audioplayer_Activity. It serves a few small audio files that it makes from 127.0.0.1, points
 * the base-URL setting at them, launches the player screen with its real services, taps the first
 * track, and prints what the screen then shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (TrackServer server = new TrackServer()) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(Audioplayer_Activity.PREF_BASE_URL, server.baseUrl()).commit();
            // the device's decoder: every file plays for a second
            ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            ServiceHost host = new ServiceHost();
            ActivityController<Audioplayer_Activity> screen = Robolectric.buildActivity(Audioplayer_Activity.class).setup();
            host.until(() -> ServiceHost.cells(screen.get()).size() > 0);
            ServiceHost.grid(screen.get()).getChildAt(0).performClick();
            host.until(() -> ServiceHost.cells(screen.get()).get(0).endsWith(app.getResources().getStringArray(R.array.cache_states)[3]));
            List<String> cells = ServiceHost.cells(screen.get());
            System.out.println("Tracks on the player screen:");
            for (String cell : cells) {
                System.out.println("  " + cell.replace("\n", ": "));
            }
            screen.pause().stop().destroy();
        }
    }
}
