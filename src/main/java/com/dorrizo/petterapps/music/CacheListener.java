/*
 * Told by AudioCacheMap.setStatus whenever an item's status actually changes.
 */
package com.dorrizo.petterapps.music;

public interface CacheListener {
    void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
}
