/*
 * Robolectric tests of the audio cache service. Each test drives the service either through its
 * bound CacheManager or through onStartCommand intents built from the ACTION and EXTRA prefixes,
 * lets the StartedServices helper run the work, then checks item status, files on disk and the
 * broadcast names collected in events. setUp creates the service and registers one local receiver
 * for PROGRESS and five AudioCache broadcasts; tearDown unregisters it, destroys the service and
 * closes the test server. Keys are the URLs TestAudioServer.url gives for stub track names.
 */
package com.dorrizo.petterapps.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dorrizo.petterapps.music.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Each prefix is joined with a name such as DOWNLOAD or FROM_URI to form the action or extra
     * key the service reads, for example ACTION + "SAVE_CACHE".
     */
    private static final String ACTION = "com.example.music.AudioCache.action.";
    private static final String EXTRA = "com.example.music.extra.";

    private Application app;
    private TestAudioServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private CacheManager cache;
    private StartedServices services;
    /** AudioCache broadcasts of the service, by the last part of their action. */
    private final List<String> events = new ArrayList<>();
    /** The download notification as it stood at the last FileDownloader PROGRESS. */
    private Notification progressNotification;

    /**
     * Keeps PROGRESS broadcasts apart from the rest: a PROGRESS broadcast only refreshes
     * progressNotification, while every other matched broadcast adds one entry to events.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                // Registered after the service's receiver, so this sees the notification it updated.
                NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                progressNotification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
            } else {
                // The entry is the text after the last dot, so
                // "com.example.music.AudioCache.broadcast.SAVED" is recorded as "SAVED".
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
    };

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestAudioServer();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // onBind hands back a ServiceBinder, and the tests call the CacheManager it holds; the
        // cast is unchecked because the binder's type argument is erased.
        cache = ((ServiceBinder<CacheManager>) service.onBind(new Intent())).getService();
        services = new StartedServices(service);
        IntentFilter filter = new IntentFilter("com.example.music.FileDownloader.broadcast.PROGRESS");
        // These are the five AudioCache broadcast names the tests assert on; any other AudioCache
        // broadcast never reaches events.
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction("com.example.music.AudioCache.broadcast." + event);
        }
        // Broadcasts that carry the default category still match the filter, because Android
        // delivers an intent only if the filter holds every category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        server.close();
    }

    /**
     * Queues one download and runs the started services. It returns the key only once the item
     * counts as downloaded, and it fails the test if downloadItem refuses the request.
     */
    private String download(String name) {
        String key = server.url(name);
        assertTrue(cache.downloadItem(key));
        services.runAll();
        assertTrue(cache.isItemDownloaded(key));
        return key;
    }

    @Test
    public void downloadLandsOnDiskWithProgressAndAutoplay() throws Exception {
        // The DOWNLOAD intent asks for autoplay with an immutable broadcast PendingIntent. After
        // the download, the first broadcast the app sent must be that test.PLAY intent.
        String key = server.url("morning-walk.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", key)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        // Right after onStartCommand, before any service has run, the item is only queued.
        assertEquals(CacheStatus.QUEUED, cache.getCacheItem(key).status);
        services.runAll();

        File file = new File(cache.getItemPath(key));
        // The file keeps the last segment of the URL as its name and lives in the service's cache
        // directory.
        assertEquals(new File(service.getCacheDirectory(), "morning-walk.mp3"), file);
        assertArrayEquals(Files.readAllBytes(new File("stubs/audio/morning-walk.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(CacheStatus.DOWNLOADED, cache.getCacheItem(key).status);
        assertTrue(cache.isItemDownloaded(key));
        assertTrue(events.contains("DOWNLOADED"));
        // The last progress notification shows completion: both its maximum and its progress equal
        // the file length.
        assertEquals(file.length(), progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(file.length(), progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void itemInCacheAnswersAlreadyInCacheAndCountsNoDownload() {
        // An active cache is set first, so that the later download ends with a SAVED broadcast.
        cache.setActiveCache("main.cache");
        services.runAll();
        String key = download("night-drive.mp3");
        // A second request for a downloaded key is still accepted, but no service starts for it;
        // the answer comes as an ALREADY_IN_CACHE broadcast once the main looper runs.
        assertTrue(cache.downloadItem(key));
        ShadowLooper.idleMainLooper();
        assertTrue(events.contains("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The next download still ends with the cache saved and the foreground stopped.
        events.clear();
        download("plain-tone.mp3");
        // Because events was cleared, this pins the exact order for a new download: DOWNLOADED,
        // then SAVED, with no other broadcast in between.
        assertEquals(Arrays.asList("DOWNLOADED", "SAVED"), events);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void noNetworkQueuesNothing() {
        // With no active network, NetworkUtils.isNetworkAvailable returns false. downloadItem must
        // then refuse, start no service and leave the item READY.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String key = server.url("night-drive.mp3");
        assertFalse(cache.downloadItem(key));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheStatus.READY, cache.getCacheItem(key).status);
    }

    @Test
    public void httpErrorAndHtmlEndInErrorWithNoFile() {
        // A missing track and an HTML page must both end in ERROR with no file left behind, and
        // each sends exactly one ERROR broadcast.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            String key = server.url(name);
            assertTrue(cache.downloadItem(key));
            // The path is read before the services run, so the check covers the file this download
            // would have written.
            String path = cache.getItemPath(key);
            services.runAll();
            assertEquals(name, CacheStatus.ERROR, cache.getCacheItem(key).status);
            assertFalse(name, new File(path).exists());
        }
        assertEquals(Arrays.asList("ERROR", "ERROR"), events);
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String key = server.url("slow.mp3");
        assertTrue(cache.downloadItem(key));
        String path = cache.getItemPath(key);
        // The test holds the download intent itself, so it can run it on a FileDownloader it
        // controls and cancel mid-transfer.
        Intent download = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> downloaderController = Robolectric.buildIntentService(FileDownloader.class, download).create();
        FileDownloader downloader = downloaderController.get();
        // Through onStartCommand the download runs on the service's own worker thread.
        downloader.onStartCommand(download, 0, 1);
        // The test waits until bytes are on disk, so the cancel arrives while slow.mp3 is still
        // being transferred.
        StartedServices.waitFor(() -> cache.getCacheItem(key).status == CacheStatus.DOWNLOADING && new File(path).length() > 0);

        cache.cancelDownload(key);
        // cancelDownload starts another intent; delivering it to the same downloader as startId 2
        // lets it reach the running download.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        StartedServices.waitFor(() -> cache.getCacheItem(key).status != CacheStatus.DOWNLOADING);
        assertEquals(CacheStatus.CANCELLED, cache.getCacheItem(key).status);
        // A cancelled download leaves neither its status as DOWNLOADING nor its partial file.
        assertFalse(new File(path).exists());
        downloaderController.destroy();
    }

    @Test
    public void deleteRemovesTheFileOfflineEvenIfTheServiceStops() throws Exception {
        cache.setActiveCache("main.cache");
        services.runAll();
        String key = download("plain-tone.mp3");
        File file = new File(cache.getItemPath(key));
        assertTrue(file.exists());
        AudioCacheMap map = AudioCacheService.findCacheMap("main.cache");
        // The network is turned off before the DELETE, so deleting must not depend on
        // connectivity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", key), 0, 2);
        // The service is destroyed right after the DELETE starts, and the map is polled until the
        // item is no longer downloaded. The deletion must therefore finish even after onDestroy.
        controller.destroy();
        StartedServices.waitFor(() -> !map.isDownloaded(key));
        assertFalse(file.exists());
        assertEquals(CacheStatus.READY, map.getStatus(key));
        assertTrue(events.contains("DELETED"));
    }

    @Test
    public void savedCacheLoadsBackWithItsItems() throws Exception {
        String key = download("morning-walk.mp3");
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"), 0, 2);
        services.runAll();
        assertTrue(app.getFileStreamPath("saved.cache").exists());

        // Forget the map, so only the file can give the items back.
        AudioCacheService.registerCacheMap("saved.cache", null);
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"), 0, 3);
        services.runAll();
        AudioCacheMap loaded = AudioCacheService.findCacheMap("saved.cache");
        assertTrue(loaded.isDownloaded(key));
        assertEquals(CacheStatus.DOWNLOADED, loaded.getStatus(key));
        // The reloaded item keeps the same file path that the live cache reports.
        assertEquals(cache.getItemPath(key), loaded.getPath(key));

        // That load has ended, though saved.cache is not the current cache: it can be loaded again.
        AudioCacheService.registerCacheMap("saved.cache", null);
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"), 0, 4);
        services.runAll();
        assertTrue(AudioCacheService.findCacheMap("saved.cache").isDownloaded(key));
    }

    @Test
    public void statusChangedWhileSavingIsSavedNextTime() throws Exception {
        cache.setActiveCache("main.cache");
        services.runAll();
        String key = download("night-drive.mp3");
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 2);
        // The saver writes the file; its SAVED is delivered after the change below.
        services.run(shadowOf(app).getNextStartedService());
        // This short pause puts the status change later in time than the save that has just run.
        Thread.sleep(5);
        service.setItemStatus(key, CacheStatus.READY);
        services.runAll();

        // With ONLY_IF_CHANGED, the save must still write, because the status changed after the
        // last save. The file then holds READY, not DOWNLOADED.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        services.runAll();
        assertEquals(CacheStatus.READY, AudioCacheMap.readFile(app, "main.cache").getStatus(key));
    }

    @Test
    public void setActiveCacheSwitchesAndSavesTheOldOne() throws Exception {
        cache.setActiveCache("first.cache");
        services.runAll();
        String key = download("night-drive.mp3");
        // Deleting first.cache means the file can only come back if switching away writes the old
        // cache.
        assertTrue(app.getFileStreamPath("first.cache").delete());

        cache.setActiveCache("second.cache");
        services.runAll();
        // The newly active cache does not contain the item from the previous cache.
        assertFalse(cache.isItemDownloaded(key));
        assertTrue(AudioCacheMap.readFile(app, "first.cache").isDownloaded(key));

        // Switching back loads the item again from the rewritten first.cache.
        cache.setActiveCache("first.cache");
        services.runAll();
        assertTrue(cache.isItemDownloaded(key));
    }

    @Test
    public void mergeAndDeleteCacheFoldsTheOtherFileIn() throws Exception {
        cache.setActiveCache("other.cache");
        services.runAll();
        String key = download("plain-tone.mp3");
        cache.setActiveCache("main.cache");
        services.runAll();
        assertFalse(cache.isItemDownloaded(key));
        String mainKey = download("night-drive.mp3");

        // Forget the map, so only the file can give the items.
        AudioCacheService.registerCacheMap("other.cache", null);
        // Merging must bring the other file's items into the active cache, keep the active cache's
        // own items, then delete the other file and drop its map.
        cache.mergeAndDeleteCache("other.cache");
        services.runAll();
        assertTrue(cache.isItemDownloaded(key));
        assertTrue(cache.isItemDownloaded(mainKey));
        // The file is removed asynchronously, so the test polls for it before checking that no map
        // is registered.
        StartedServices.waitFor(() -> !app.getFileStreamPath("other.cache").exists());
        assertNull(AudioCacheService.findCacheMap("other.cache"));
    }

    @Test
    public void downloadForInactiveCacheIsWrittenIntoItsFile() throws Exception {
        cache.setActiveCache("a.cache");
        services.runAll();
        String key = server.url("morning-walk.mp3");
        assertTrue(cache.downloadItem(key));
        // The download intent is held back while the active cache switches to b.cache, so the
        // download finishes for a cache that is no longer active.
        Intent download = shadowOf(app).getNextStartedService();
        cache.setActiveCache("b.cache");
        services.runAll();
        // At the switch, a.cache is written while the item is still not downloaded.
        assertFalse(AudioCacheMap.readFile(app, "a.cache").isDownloaded(key));

        services.run(download);
        services.runAll();
        assertFalse(cache.isItemDownloaded(key));
        // The finished download is recorded in a.cache's file, not in the active b.cache.
        assertTrue(AudioCacheMap.readFile(app, "a.cache").isDownloaded(key));
        assertTrue(events.contains("DOWNLOADED"));
    }

    @Test
    public void pastCapacityTheOldestItemsFileIsDeleted() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The map holds two items; its listener records each eviction as the key plus "deleted" or
        // "kept", depending on whether the file removal succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? " deleted" : " kept")));
        // The directory must exist for createNewFile to succeed.
        new File(map.getDirectory()).mkdirs();
        List<File> files = new ArrayList<>();
        for (String name : new String[] {"one.mp3", "two.mp3", "three.mp3"}) {
            String key = server.url(name);
            map.setFileName(key, map.generateFileName(key));
            map.setDownloaded(key, true);
            files.add(new File(map.getPath(key)));
            assertTrue(files.get(files.size() - 1).createNewFile());
        }
        // Adding a third downloaded item evicts the oldest one, one.mp3, and deletes only its
        // file. For example, the listener records "<url of one.mp3> deleted" and the file of
        // two.mp3 stays.
        assertFalse(map.hasItem(server.url("one.mp3")));
        assertFalse(files.get(0).exists());
        assertTrue(files.get(1).exists());
        assertEquals(Arrays.asList(server.url("one.mp3") + " deleted"), deleted);
    }
}
