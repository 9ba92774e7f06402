package com.dorrizo.petterapps.music;

/**
 * One entry of an AudioCacheMap: the state of the download of one URL.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheStatus status = CacheStatus.READY;
    /**
     * True once the file named fileName in the map's directory holds the download.
     */
    public boolean downloaded;
    public String fileName = "";
    public int progress;

    /**
     * A new item in its starting state, for keys that are not in a map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
