package com.quatenix.hayati;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quatenix.hayati.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download in a cache file other than the one in use: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else read from its
 * file) and writes the file. Answers SAVED with the request's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if ((intent == null) || !"com.quatenix.hayati.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra("com.quatenix.hayati.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.quatenix.hayati.extra.KEY");
        Intent answer = new Intent("com.quatenix.hayati.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.readFrom(in);
                } catch (FileNotFoundException e) {
                    // not saved yet: the file starts with this download
                }
            }
            map.setDownloaded(key, true);
            map.setPath(key, intent.getStringExtra("com.quatenix.hayati.extra.PATH"));
            map.setState(key, CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
            }
            answer.putExtras(intent);
        } catch (Exception e) {
            answer.setAction("com.quatenix.hayati.AudioCacheUpdater.broadcast.ERROR");
            answer.putExtra("com.quatenix.hayati.extra.KEY", key);
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
