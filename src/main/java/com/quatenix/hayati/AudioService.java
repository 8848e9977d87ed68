package com.quatenix.hayati;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * The player: plays one cached track at a time and stops itself when the track ends. A play
 * request names the track's key and the cache file whose map holds its path.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.quatenix.hayati.AudioService.action.PLAY";
    static final String EXTRA_KEY = "com.quatenix.hayati.extra.KEY";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.quatenix.hayati.extra.AUDIO_CACHE_FILENAME";

    /** The instance that is playing, so that a playlist change can stop it. */
    private static AudioService playing;

    private MediaPlayer player;

    static Intent createPlayIntent(final Context context, final String cacheFileName, final String key) {
        return (new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName)
                .putExtra(EXTRA_KEY, key));
    }

    /** The list the user plays from has changed, so what is playing stops. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        stopPlaying();
    }

    public static void onPlaylistExpanded(final Playlist playlist) {
        stopPlaying();
    }

    /** The playlist managers call this from their worker threads. */
    private static void stopPlaying() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (playing != null)
                playing.stop();
        });
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null) && ACTION_PLAY.equals(intent.getAction())) {
            release();
            AudioCacheMap map = AudioCacheService.getCacheMap(intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            if (map == null) {
                stop();
                return (START_NOT_STICKY);
            }
            player = new MediaPlayer();
            player.setOnCompletionListener((final MediaPlayer mediaPlayer) -> stop());
            try {
                player.setDataSource(map.getPath(intent.getStringExtra(EXTRA_KEY)));
                player.prepare();
                player.start();
                playing = this;
            } catch (IOException | RuntimeException e) {
                stop();
            }
        }
        return (START_NOT_STICKY);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (playing == this)
            playing = null;
    }

    private void stop() {
        release();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return (null);
    }
}
