package com.dorrizo.petterapps.music;

/**
 * What clients bound to AudioCacheService (through its ServiceBinder) may ask of it. Keys are the
 * download URLs.
 */
public interface CacheManager {
    boolean downloadItem(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getCacheItem(String key);

    boolean isItemDownloaded(String key);

    String getItemPath(String key);

    void setActiveCache(String key);

    void mergeAndDeleteCache(String key);
}
