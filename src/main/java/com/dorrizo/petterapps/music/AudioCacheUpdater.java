package com.dorrizo.petterapps.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the one read from the file) and saves that file. Answers
 * SAVED, CANCELLED (stopped before saving) or ERROR with the extras of the request. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.music.AudioCacheUpdater.broadcast.";
    /**
     * Neither AudioCacheService's nor AudioCacheSaver's notification id.
     */
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            final String fileName = intent.getStringExtra("com.example.music.extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra("com.example.music.extra.KEY");
            final String path = intent.getStringExtra("com.example.music.extra.PATH");
            String result = "ERROR";
            try {
                AudioCacheMap cacheMap = AudioCacheService.findCacheMap(fileName);
                if (cacheMap == null) {
                    cacheMap = AudioCacheMap.readFile(this, fileName);
                }
                cacheMap.setFileName(key, new File(path).getName());
                cacheMap.setDownloaded(key, true);
                cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    cacheMap.writeFile(this, fileName);
                    result = "SAVED";
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result).putExtras(intent));
        }
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
