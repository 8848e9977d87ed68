package com.quatenix.hayati;

import android.os.Environment;

import com.quatenix.hayati.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key, in least-recently-used order. Past its capacity the eldest
 * item is dropped and its downloaded file deleted. It is read on the main thread and written out
 * by the saver on another, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** Stands for no map at all; it is never filled. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public volatile DeleteResultListener deleteListener;
    public volatile AudioCacheApi.CacheStatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity)
                    return (false);
                if (eldest.getValue().downloaded)
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                return (true);
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleteTask((final boolean deleted) -> {
            DeleteResultListener listener = deleteListener;
            if (listener != null)
                listener.onDeleteResult(key, path, deleted);
        }).execute(path);
    }

    private synchronized CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return (item);
    }

    private void notifyState(final String key, final CacheState state) {
        AudioCacheApi.CacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    /** Copies the other map's items in; they win over this map's items for the same keys. */
    public void merge(final AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized CacheItem getCacheItem(final String key) {
        CacheItem item = items.get(key);
        return ((item != null) ? item : CacheItem.empty());
    }

    public synchronized boolean isKnown(final String key) {
        return (items.containsKey(key));
    }

    public boolean isDownloaded(final String key) {
        return (getCacheItem(key).downloaded);
    }

    public String getPath(final String key) {
        return (getCacheItem(key).path);
    }

    public CacheState getState(final String key) {
        return (getCacheItem(key).state);
    }

    public void setState(final String key, final CacheState state) {
        item(key).state = state;
        notifyState(key, state);
    }

    public void setProgress(final String key, final int progressBytes, final CacheState state) {
        CacheItem item = item(key);
        item.progressBytes = progressBytes;
        item.state = state;
        notifyState(key, state);
    }

    public void setStatusStringId(final String key, final int statusStringId) {
        item(key).statusStringId = statusStringId;
    }

    public void setDownloaded(final String key, final boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setPath(final String key, final String path) {
        item(key).path = path;
    }

    /** Where downloads go: a folder of the app's own in the external music directory. */
    public String getCacheDirectory() {
        return (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "hayati").getAbsolutePath());
    }

    /** A file in the cache directory named from the key, keeping its suffix. */
    public String makeDownloadPath(final String key) {
        return (new File(getCacheDirectory(), key.replaceAll("[^A-Za-z0-9._-]", "_")).getAbsolutePath());
    }

    /** The key's suffix from its last dot after its last slash, as ".mp3", or "". */
    public String getSuffix(final String key) {
        int dot = key.lastIndexOf('.');
        return (((dot >= 0) && (dot > key.lastIndexOf('/'))) ? key.substring(dot) : "");
    }

    /** Writes the items, eldest first. */
    public synchronized void writeTo(final OutputStream out) throws IOException {
        ObjectOutputStream objects = new ObjectOutputStream(out);
        objects.writeObject(new LinkedHashMap<>(items));
        objects.flush();
    }

    /** Adds the items that writeTo wrote. */
    @SuppressWarnings("unchecked")
    public synchronized void readFrom(final InputStream in) throws IOException, ClassNotFoundException {
        items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
    }
}
