/*
 * Keeps a download cache of audio files as an Android service. It holds the active AudioCacheMap,
 * keeps a static registry of maps keyed by cache file name, and hands the real work to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater through intents. Those
 * services report back by local broadcasts, which the four inner receivers turn into status
 * changes on the map and into this service's own AudioCache broadcasts. A count of active
 * downloads keeps the service in the foreground with a progress notification; when the count
 * reaches zero the map is saved if dirty and the notification is dropped. Dirty state comes from
 * comparing the time of the last item change with the start time of the last successful save.
 */
package com.dorrizo.petterapps.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.dorrizo.petterapps.music.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind and call the public methods directly, or send action intents to
 * onStartCommand; both routes act on the same current map.
 */
public class AudioCacheService extends Service implements CacheManager {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so entries outlive any one service instance and can be found through findCacheMap by
     * name alone. It is created on first registration and stays null until then, which
     * findCacheMap treats as empty.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Count of downloads holding the foreground notification. showForegroundNotification raises it
     * once per started FileDownloader, the receivers lower it when a download they track ends, and
     * it is clamped at zero.
     */
    private int activeDownloads;
    /**
     * lastChangeTime is stamped on each item status change and after merges. lastSaveTime takes
     * saveStartTime only when the saver reports SAVED for the file it was given.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Recorded in startSave just before the saver is started.
     */
    private long saveStartTime;

    /**
     * File name of the active map. It stays empty until setActiveCache picks one, and while it is
     * empty saveIfChanged does nothing because startSave rejects empty keys.
     */
    private String currentCacheKey = "";
    /**
     * A load waiting for the running save. The saver receiver starts it once the save ends with
     * any outcome, and loadCache clears it when it starts that same file.
     */
    private String pendingLoadKey = "";
    /**
     * Optional outside observer; itemListener forwards each status change to it after
     * broadcasting.
     */
    private CacheListener listener;

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call raises the count and reposts the same notification id that PROGRESS updates use,
     * so one notification serves all downloads. stopForeground(true) in the receivers removes it
     * once the count drops to zero.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry, because ConcurrentHashMap rejects null values; null or empty
     * keys are ignored. Example: registerCacheMap("a", m) followed by registerCacheMap("a", null)
     * leaves findCacheMap("a") returning null.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(key, cacheMap);
        } else {
            cacheMaps.remove(key);
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or when nothing is registered
     * under the name; selectCache takes null to mean create the map and load it.
     */
    public static AudioCacheMap findCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Records in the service's private preferences, under notfound_ plus the name, that the cache
     * file is missing. mergeAndDeleteCache reads the same key to skip later requests; apply writes
     * in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + fileName, true);
            editor.apply();
        }
    }

    /**
     * Saves the current map under the given name; onStartCommand passes either the requested name
     * or currentCacheKey.
     */
    private void saveCache(String key) {
        startSave(key, cacheMap);
    }

    /**
     * A save still in flight for the same file (saverFileName) makes this a no-op; the saver
     * receiver clears saverFileName on SAVED, CANCELLED or ERROR. The map is registered first
     * because the intent carries only the file name, and the registry is where a map can be looked
     * up by that name.
     */
    private void startSave(String key, AudioCacheMap cacheMap) {
        if (key == null || key.length() <= 0 || cacheMap == null || key.equals(saverFileName)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(key, cacheMap);

        intent.putExtra("com.example.music.extra.FILENAME", key);
        saverFileName = key;
        // Stamped before the start, so any change made while the save runs is newer than the
        // lastSaveTime this value later becomes.
        saveStartTime = System.currentTimeMillis();
        // On Android O and later ContextCompat uses startForegroundService, which expects the
        // started service to call startForeground soon; on older versions it uses startService.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Same guard as startSave: a load already running for this file (loaderFileName) is not
     * started again. The loader receiver clears loaderFileName when that load reports back.
     */
    final void loadCache(String key) {
        if (key == null || key.length() <= 0 || key.equals(loaderFileName)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.music.extra.FILENAME", key);
        loaderFileName = key;
        startService(intent);

        if (key.equals(pendingLoadKey)) {
            pendingLoadKey = "";
        }
    }

    /**
     * Makes the map registered under key current, creating and loading it when none exists. On an
     * existing map it reattaches this service's callbacks and, when asked, merges the previous
     * current map into it. The load it starts comes back as LOADED; since key is then
     * currentCacheKey, the loader receiver calls this again with mergeCurrent true.
     */
    private void selectCache(String key, boolean mergeCurrent) {
        // Kept so the previous map can be merged into the chosen one below.
        AudioCacheMap oldCacheMap = cacheMap;
        cacheMap = findCacheMap(key);
        if (cacheMap == null) {
            // Cache doesn't exist yet
            // Create it
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteCallback);
            // Without the listener, item changes would not stamp lastChangeTime and the new map
            // would never count as dirty.
            cacheMap.listener = itemListener;
            registerCacheMap(key, cacheMap);
            // Fill it with whatever's in the file on disk (if anything)
            loadCache(key);
        } else {
            // Cache already exists
            // Make it the current cache
            cacheMap.deleteCallback = mapDeleteCallback;
            cacheMap.listener = itemListener;
            // A map is never merged into itself. With mergeCurrent false the old map is not
            // merged, but it keeps its data in the registry under its own name.
            if (mergeCurrent && oldCacheMap != null && cacheMap != oldCacheMap) {
                // Merge current data into new cache
                cacheMap.merge(oldCacheMap);
            }
        }
        // Set after the map is in place; the loader receiver compares LOADED file names with this
        // value to decide whether to merge.
        currentCacheKey = key;
    }

    /**
     * Called when the download count reaches zero and from onDestroy. It does nothing without a
     * current key, because startSave rejects an empty one.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSave(currentCacheKey, cacheMap);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE. When LOADED comes
     * back, the loader receiver merges the current map into the loaded one, makes that map current
     * under currentCacheKey, and deletes the file and its registry entry. Returns at once for the
     * current file or for a file recorded as missing.
     */
    public final void mergeAndDeleteCache(String key) {
        if (key.length() <= 0) {
            return;
        }

        // Check if the file has previously proven not to exist
        boolean fileNotFound = false;
        // markNotFound sets this preference after a finished merge or after FILE_NOT_FOUND on a
        // merge request, so a missing file is not probed again.
        if (key.length() > 0) {
            SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                fileNotFound = sp.getBoolean("notfound_" + key, false);
            }
        }
        if (fileNotFound || key.equals(currentCacheKey)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.music.extra.FILENAME", key);
        intent.putExtra("com.example.music.extra.MERGE_AND_DELETE", true);
        // Unlike loadCache, this neither checks nor sets loaderFileName, so it is not held back by
        // a load already running.
        startService(intent);
    }

    /**
     * Installed on the maps that onCreate, selectCache and the loader receiver put in place. Each
     * status change stamps lastChangeTime, which is what makes saveIfChanged save, then goes out
     * as a STATUS_CHANGE broadcast and to listener.
     */
    private final CacheListener itemListener = new CacheListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus newStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, newStatus);
            if (listener != null) {
                listener.onStatusChanged(key, newStatus);
            }
        }
    };

    private boolean hasChangesSinceSave() {
        // Dirty check by timestamps. itemListener stamps lastChangeTime on each status change, and
        // the saver receiver sets lastSaveTime, to the time that save started, only on SAVED. The
        // comparison is strictly greater, so a change in the same millisecond as the start counts
        // as saved. A cancelled or failed save leaves this true, so the next saveIfChanged tries
        // again.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Switches the current map to the one for key. Example: with current "a", a call for "b"
     * starts a save of the current map to "a" and then selects "b" without merging; a second call
     * for "b" returns at once. When no name is set yet, selectCache is asked to merge the unnamed
     * current map into the chosen one.
     */
    public final void setActiveCache(String key) {
        if (key.length() <= 0) {
            return;
        }

        if (cacheMap != null) {
            if (key.equals(currentCacheKey)) {
                return;
            }
            if (currentCacheKey == null || currentCacheKey.length() <= 0) {
                // No current cache yet: carry its data over into the new cache
                selectCache(key, true);
                return;
            }
            // Save the current cache before switching
            registerCacheMap(currentCacheKey, cacheMap);
            saveCache(currentCacheKey);
        }
        selectCache(key, false);
    }

    /**
     * Null-safe because pendingDownloads is set back to null whenever it empties.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Keys of the downloads this service tracks. A key is added when queueDownload starts a
     * download or a DOWNLOADING broadcast arrives, and removed when the download finishes, is
     * cancelled or fails.
     */
    private Set<String> pendingDownloads;

    /**
     * Creates the set on first use; adding a key that is already present changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Action intents are the unbound way to drive the service, and each action reads its file name
     * or URI from extras. START and SET_ITEM only make sure the service is running.
     * START_NOT_STICKY means the system does not restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.example.music.AudioCache.action.START")) {
        } else if (action.equals("com.example.music.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.example.music.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentCacheKey != null && currentCacheKey.length() > 0) {
                // No filename specified, default to the current cache file
                key = currentCacheKey;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless an item changed after the last
            // successful save started; without it, the save is requested regardless.
            if (!intent.getBooleanExtra("com.example.music.extra.ONLY_IF_CHANGED", false) || hasChangesSinceSave()) {
                saveCache(key);
            }
        } else if (action.equals("com.example.music.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.example.music.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentCacheKey != null && currentCacheKey.length() > 0) {
                // No filename specified, default to the current cache file
                key = currentCacheKey;
            }
            loadCache(key);
        } else if (action.equals("com.example.music.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.music.AudioCache.action.DOWNLOAD")) {
            // The autoplay PendingIntent goes along with the download request and is fired when
            // the matching DOWNLOADED or updater SAVED broadcast asks for autoplay.
            queueDownload(intent.getStringExtra("com.example.music.extra.FROM_URI"), intent.getBooleanExtra("com.example.music.extra.OVERWRITE", false), intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false), intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.music.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.example.music.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each bind returns a new ServiceBinder built on this instance, through which clients reach
     * the public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when new clients bind after all clients have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    android.support.v4.content.LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside the app process. Every result from the helper services and
        // every notice this service sends goes through this one manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // The application context, not the service, is stored in this static field, so the field
        // does not keep the service object alive.
        NetworkUtils.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on. The id audio_cache matches the one
        // getNotificationBuilder uses, and low importance with no lights, vibration, badge or
        // lock-screen content keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map. This replaces it only when it is null or the
        // shared EMPTY instance, so the listener below is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteCallback);
        }
        // The field initializer does not set the listener, so it is attached here; without it,
        // changes to the first map would not count as dirty.
        cacheMap.listener = itemListener;

        // Register to receive FileDownloader status updates
        if (downloaderReceiver == null) {
            // Each receiver is registered once, guarded by its field, and onDestroy unregisters it
            // and nulls it. The filter lists CATEGORY_DEFAULT because an IntentFilter matches only
            // when it contains every category the intent carries.
            final IntentFilter downloaderFilter = new IntentFilter("com.example.music.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.music.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.music.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.music.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.music.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Register to receive AudioCacheSaver status updates
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.example.music.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.music.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.music.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // saverFileName starts as null; here and in onDestroy it is set to empty to mark
                // that no save is in flight, and loaderFileName is treated the same way below.
                saverFileName = "";
            }
        }

        // Register to receive AudioCacheLoader status updates
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.example.music.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.music.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.music.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loaderFileName = "";
            }
        }

        // Register to receive AudioCacheUpdater status updates
        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.example.music.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.music.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.music.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are removed first, so no result arrives during teardown; a final save of a dirty
     * map is then started, but its SAVED will not reach this instance. The map is then detached
     * from this service's callbacks, because it may live on in the static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Reports deletions that the map carries out itself: DELETED on success, otherwise an error
     * message naming the path.
     */
    private final AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Must stay declared after mapDeleteCallback, because fields initialize in textual order and
     * an earlier position would hand the map a null callback. selectCache and the loader receiver
     * replace it and onDestroy sets it to null, which is why the accessors below check for null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteCallback);

    /**
     * Handles FileDownloader results. AUDIO_CACHE_FILENAME carries the cache name that was current
     * when the download was queued. A result applies to the current map when that name still
     * matches or when the map holds the key, so a download queued under an earlier cache still
     * lands if the item is present.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String cacheFileName = intent.getStringExtra("com.example.music.extra.AUDIO_CACHE_FILENAME");
            final boolean inCurrentCache = (cacheFileName != null && cacheFileName.equals(currentCacheKey));

            if ("com.example.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String downloadKey = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0) {
                    // Adding the key to the pending set does nothing more for keys that
                    // queueDownload already added, because a set ignores duplicates.
                    if (inCurrentCache || cacheMap.hasItem(downloadKey)) {
                        final String downloadFileName = intent.getStringExtra("com.example.music.extra.TO_PATH");
                        cacheMap.setStatus(downloadKey, CacheStatus.DOWNLOADING);
                        addPendingDownload(downloadKey);
                        broadcastDownloading(downloadKey, downloadFileName);
                    }
                }
            }
            if ("com.example.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String downloadKey = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0) {
                    if (inCurrentCache || cacheMap.hasItem(downloadKey)) {
                        final String downloadFileName = intent.getStringExtra("com.example.music.extra.TO_PATH");
                        // Both the downloaded flag and the status are set; the flag is what
                        // queueDownload checks before it skips a second download.
                        cacheMap.setDownloaded(downloadKey, true);
                        cacheMap.setStatus(downloadKey, CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // ignored so the bookkeeping below still runs.
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Remove from pending downloads
                        boolean pendingDownload = inCurrentCache;
                        // Whether this download held a count is decided before the key is removed
                        // from the set below, because isPendingDownload would be false after
                        // removal.
                        if (!pendingDownload) {
                            pendingDownload = isPendingDownload(downloadKey);
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(downloadKey, downloadFileName);
                        // Example: two queued downloads bring the count to 2. The first DOWNLOADED
                        // lowers it to 1 and the notification stays; the second lowers it to 0,
                        // saves the map if dirty and removes the notification.
                        if (pendingDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the download was queued under another cache file, AudioCacheUpdater
                    // records it in that file, even when the current map also held the item. The
                    // result returns through AudioCacheUpdaterReceiver.
                    if (!inCurrentCache) {
                        // Update another cache
                        String fileName = intent.getStringExtra("com.example.music.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() && downloadKey != null && !downloadKey.isEmpty() && fileName != null && !fileName.isEmpty()) {
                            final Intent updateIntent = new Intent("com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied so flags such as AUTOPLAY travel
                                // with the request; the three puts after this set the cache name,
                                // key and path.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.example.music.extra.KEY", downloadKey);
                            updateIntent.putExtra("com.example.music.extra.PATH", fileName);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.example.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String downloadKey = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0) {
                    if (inCurrentCache || cacheMap.hasItem(downloadKey)) {
                        // Sizes arrive as longs and default to 0 when absent; they are cast to int
                        // for setProgress.
                        final long progressBytes = intent.getLongExtra("com.example.music.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.example.music.extra.TOTAL_BYTES", 0);

                        String currentItem = "";
                        final String fileName = intent.getStringExtra("com.example.music.extra.TO_PATH");
                        if (fileName != null) {
                            // Only the last path segment is shown, for example "song.mp3" from
                            // "/music/a/song.mp3".
                            currentItem = basename(fileName);
                        }
                        // The shared builder is reused, so each update changes only the text and
                        // progress bar of the single notification, and setOnlyAlertOnce keeps
                        // those updates silent.
                        final NotificationCompat.Builder builder = getNotificationBuilder();
                        final Notification notification = builder.setContentText(currentItem).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.example.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String downloadKey = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0) {
                    if (inCurrentCache || cacheMap.hasItem(downloadKey)) {
                        cacheMap.setStatus(downloadKey, CacheStatus.CANCELLED);
                        // The count is lowered only when this download held one, judged the same
                        // way as for DOWNLOADED.
                        if (inCurrentCache || isPendingDownload(downloadKey)) {
                            // Not pending anymore
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(downloadKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.example.music.FileDownloader.broadcast.ERROR".equals(action)) {
                final String downloadKey = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0) {
                    if (inCurrentCache || cacheMap.hasItem(downloadKey)) {
                        cacheMap.setStatus(downloadKey, CacheStatus.ERROR);
                        final String errorMessage = intent.getStringExtra("com.example.music.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The downloader's own message is forwarded when one is given;
                            // otherwise a generic ERROR goes out.
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }

                        if (inCurrentCache || isPendingDownload(downloadKey)) {
                            // Not pending anymore
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(downloadKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the file this service last asked to save and ignores all others.
     * Every outcome clears saverFileName, so the next save of that file is not skipped, and then
     * starts any load that was waiting on the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (fileName != null && fileName.equals(saverFileName)) {
                    // lastSaveTime moves only here, so a cancelled or failed save leaves the cache
                    // dirty. It takes the time the save started, so changes made while it ran stay
                    // dirty.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    saverFileName = "";

                    // loadCache clears pendingLoadKey itself when the keys match; the reset after
                    // it leaves the field empty either way.
                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        loadCache(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
            if ("com.example.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (fileName != null && fileName.equals(saverFileName)) {
                    broadcastCancelled(fileName);
                    saverFileName = "";

                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        loadCache(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
            if ("com.example.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (fileName != null && fileName.equals(saverFileName)) {
                    broadcastError();
                    saverFileName = "";

                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        loadCache(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED result takes one of two paths. With MERGE_AND_DELETE it finishes the work begun by
     * mergeAndDeleteCache; otherwise, when the file is the current one, it runs selectCache again
     * with merging, so the map registered for that name and the map in memory are combined.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean isLoaded = false;
                    if (intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false)) {
                        if (fileName.length() > 0 && !fileName.equals(currentCacheKey)) {
                            // The loaded data is looked up in the registry by file name. When
                            // nothing is registered under that name, the result is ignored apart
                            // from clearing loaderFileName below.
                            AudioCacheMap cache = findCacheMap(fileName);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteCallback = mapDeleteCallback;
                                    cache.listener = itemListener;
                                    if (cache != cacheMap && cacheMap != null) {
                                        // Merge current data into new cache
                                        cache.merge(cacheMap);
                                    }
                                    cacheMap = cache;
                                    // The adopted map is registered under the current name, so the
                                    // next save writes the merged result to the current file and
                                    // not to the file that was merged away.
                                    registerCacheMap(currentCacheKey, cacheMap);
                                }

                                // Delete the merged cache file in the background
                                final File cacheFile = getFileStreamPath(fileName);
                                // A background task removes the file and its result is not
                                // checked; the notfound mark below keeps this file from being
                                // merged again.
                                final String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    })).execute(cachePath);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        // Dropping the registry entry leaves the map reachable
                                        // only as the current map under currentCacheKey.
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                // Stamped so the merged data counts as unsaved and the next
                                // saveIfChanged writes it out.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentCacheKey)) {
                        // Automatically merge current info with the loaded info when loading the current cache
                        selectCache(fileName, true);
                        // Reached only for the current file, right after selectCache has merged
                        // the in-memory map into the map registered for that name.
                        isLoaded = true;

                        if (fileName.equals(pendingLoadKey)) {
                            pendingLoadKey = "";
                        }
                    }
                    // A LOADED for any other file without MERGE_AND_DELETE leaves isLoaded false
                    // and only ends the load this service asked for.
                    if (isLoaded) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loaderFileName = "";
                    } else if (fileName.equals(loaderFileName)) {
                        loaderFileName = "";
                    }
                }
            }
            if ("com.example.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (fileName != null && fileName.equals(loaderFileName)) {
                    broadcastCancelled(fileName);
                    loaderFileName = "";
                }
            }
            if ("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
                // For a merge request the file is recorded as missing, so mergeAndDeleteCache
                // skips it next time, and no error is broadcast. For this service's own load the
                // result ends as an ERROR broadcast.
                if (intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false)) {
                    // Remember we don't need to keep looking for this file
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loaderFileName)) {
                    broadcastError();
                    loaderFileName = "";
                }
            }
            if ("com.example.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge loads are not reported; only this service's own load turns
                // into an ERROR broadcast.
                if (!intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false)) {
                    final String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
                    if (fileName != null && fileName.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Name of the file with a normal load in flight, null or empty when there is none; loadCache
     * sets it and the loader receiver clears it.
     */
    private String loaderFileName;
    /**
     * Built once on first use and shared by queueDownload and the PROGRESS updates. The ongoing
     * flag keeps users from swiping the notification away, and no time is shown.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Name of the file with a save in flight; startSave sets it and the saver receiver clears it.
     */
    private String saverFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Takes the text after the last '/', or after the last backslash only when there is no '/'.
     * Example: "/music/a/song.mp3" gives "song.mp3", "C:\m\tune.ogg" gives "tune.ogg",
     * "mix/a\b.mp3" gives "a\b.mp3"; a name without separators comes back unchanged, and null
     * gives an empty string.
     */
    static String basename(String str) {
        if (str == null) {
            return "";
        }
        int sep = str.lastIndexOf('/');
        if (sep < 0) {
            sep = str.lastIndexOf('\\');
        }
        if (sep >= 0) {
            return str.substring(sep + 1);
        } else {
            return str;
        }
    }

    /**
     * This accessor and the ones below read or change the current map. Once onDestroy has set it
     * to null, they fall back to an empty string, false, CacheItem.empty() or doing nothing.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Same as queueDownload without overwrite or autoplay; returns true when the item is pending,
     * already cached or newly started.
     */
    public final boolean downloadItem(String key) {
        return queueDownload(key, false, false, null);
    }

    /**
     * Only queued or downloading items get a cancel request. The result comes back as a
     * FileDownloader CANCELLED broadcast, where the status and the count are updated; the current
     * cache name goes with the request, as in queueDownload.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            final CacheStatus status = cacheMap.getStatus(key);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.example.music.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.example.music.extra.FROM_URI", key);
                cancelIntent.putExtra("com.example.music.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                startService(cancelIntent);
            }
        }
    }

    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isItemDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final String getItemFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    public final void setItemProgress(String key, int itemProgress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, itemProgress);
        }
    }

    public final void setItemProgressAndStatus(String key, int itemProgress, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, itemProgress, status);
        }
    }

    public final void setItemStatus(String key, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true when the key is already pending, when it is already downloaded with its file
     * present (unless overwrite is set), or when a download was started. Returns false for a null
     * map, a null or empty key, or no network. A downloaded flag whose file is gone falls through
     * to a new download.
     */
    public final boolean queueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before overwrite, so even an overwrite request for a pending key starts nothing.
        if (isPendingDownload(key)) {
            return true;
        }

        if (cacheMap != null && key != null && key.length() > 0) {
            if (!overwrite) {
                // Check whether the file is already downloaded
                if (cacheMap.isDownloaded(key)) {
                    String path = cacheMap.getPath(key);
                    if (new java.io.File(path).exists()) {
                        // READY together with ALREADY_IN_CACHE tells clients the file can be used
                        // without a download.
                        cacheMap.setStatus(key, CacheStatus.READY);
                        broadcastAlreadyInCache(key, path);
                        return true;
                    }
                }
            }

            if (NetworkUtils.isNetworkAvailable()) {
                cacheMap.setStatus(key, CacheStatus.QUEUED);

                (new java.io.File(cacheMap.getDirectory())).mkdirs();
                // The cache directory was just created, without checking the mkdirs result.
                // Storing the generated name next lets getPath below return the target path.
                String fileName = cacheMap.generateFileName(key);
                cacheMap.setFileName(key, fileName);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.music.extra.FROM_URI", key);
                intent.putExtra("com.example.music.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.example.music.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.music.extra.AUTOPLAY", autoplay);
                // The current cache name goes with the request, so the receiver can later tell
                // whether the result belongs to the map that is current by then.
                intent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                intent.putExtra("com.example.music.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.example.music.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.example.music.extra.OVERWRITE", overwrite);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Only a request that starts a FileDownloader counts a download.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                // The notification goes up, and the count rises, before the downloader starts, so
                // the service is in the foreground for the whole download.
                startService(intent);
                addPendingDownload(key);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the item is flagged downloaded and a delete has started or the file is
     * already gone. The outcome of a running delete comes later as DELETED or an error broadcast.
     */
    public final boolean deleteItem(final String key) {
        // Items not flagged as downloaded return false and nothing changes. A flagged item with an
        // empty path returns true, also with no change.
        if (cacheMap != null && key != null && key.length() > 0) {
            if (cacheMap.isDownloaded(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    if (new java.io.File(path).exists()) {
                        // The map is held here, since onDestroy nulls cacheMap while the delete runs.
                        final AudioCacheMap itemMap = cacheMap;
                        (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean success) {
                                if (success) {
                                    itemMap.setDownloaded(key, false);
                                    itemMap.setStatus(key, CacheStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })).execute(path);
                    } else {
                        // The file is already missing, so the flags are reset at once and no
                        // DELETED broadcast is sent.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheStatus.READY);
                    }
                 }
                return true;
            }
        }
        return false;
    }

    /**
     * Every broadcast helper below sends on the local manager with CATEGORY_DEFAULT, which matches
     * filters listing that category. File names travel in FILENAME, and items in FROM_URI with
     * TO_PATH, or in FILE.
     */
    final void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is sent as an empty string, so receivers that read it get an empty value rather than
     * null for an error tied to no file.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the two-argument form, this one names no file.
     */
    private void broadcastErrorMessage(String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.music.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.music.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheStatus newStatus) {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is sent as its enum constant name.
        intent.putExtra("com.example.music.extra.STATUS", newStatus.name());
        intent.putExtra("com.example.music.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String downloadKey, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.music.extra.FROM_URI", downloadKey);
        intent.putExtra("com.example.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloading(String downloadKey, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.music.extra.FROM_URI", downloadKey);
        intent.putExtra("com.example.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String downloadKey, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FROM_URI", downloadKey);
        intent.putExtra("com.example.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String downloadKey, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FROM_URI", downloadKey);
        intent.putExtra("com.example.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles results of AudioCacheUpdater runs, which start when a download finishes under
     * another cache file. SAVED means that file was updated: autoplay fires if requested,
     * DOWNLOADED goes out either way, and a pending key releases its count as in
     * FileDownloaderReceiver. CANCELLED and ERROR only release the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.example.music.extra.PATH");
                    if (intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A key is still pending here only if FileDownloaderReceiver did not release
                    // it, because the current map lacked the item; keys it did release were
                    // already counted down there.
                    if (isPendingDownload(key)) {
                        // Remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.example.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        // Not pending anymore
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        // Not pending anymore
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
