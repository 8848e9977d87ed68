package com.quatenix.hayati;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's private files into a new AudioCacheMap and registers it under
 * the file's name. Answers LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and
 * MERGE_AND_DELETE as they were asked.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra("com.quatenix.hayati.extra.FILENAME");
        String result = "LOADED";
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.readFrom(in);
            AudioCacheService.putCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.quatenix.hayati.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.quatenix.hayati.extra.FILENAME", filename);
        answer.putExtra("com.quatenix.hayati.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.quatenix.hayati.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
