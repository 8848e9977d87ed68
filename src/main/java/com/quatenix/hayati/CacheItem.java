package com.quatenix.hayati;

import java.io.Serializable;

/**
 * What the audio cache knows of one key: its state, whether its file was downloaded, the file's
 * path, the bytes downloaded so far and the id of a status string.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheState state = CacheState.READY;
    public boolean downloaded;
    public String path = "";
    public int progressBytes;
    public int statusStringId;

    /** The item of a key that the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
