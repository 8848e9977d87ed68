package com.quatenix.hayati;

import android.app.PendingIntent;

import com.quatenix.hayati.CacheItem.CacheState;

/**
 * What a bound client may ask of the audio cache. Keys are the tracks' URLs.
 */
public interface AudioCacheApi {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheState state);
    }

    /** The listener that hears of every state change in the map in use; null removes it. */
    void setCacheStatusListener(CacheStatusListener listener);

    void setStatusStringId(String key, int statusStringID);

    void setProgress(String key, int progressBytes, CacheState state);

    void setState(String key, CacheState state);

    void setDownloaded(String key, boolean downloaded);

    boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    String getCacheDirectory();

    void mergeCacheFile(String key);

    void setCacheFile(String key);

    boolean requestDownload(String key);

    void cancelDownload(String key);

    CacheItem getCacheItem(String key);

    boolean isKnown(String key);

    boolean isDownloaded(String key);

    String getPath(String key);

    String getSuffix(String key);
}
