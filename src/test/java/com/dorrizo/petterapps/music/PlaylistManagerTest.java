/*
 * Drives PlaylistManager's load, save, expand and cancel paths by calling onHandleIntent directly
 * on intent services built by Robolectric, and records the local broadcasts they send. setUp
 * clears the static current playlist and registers one receiver for the five event actions, and
 * tearDown unregisters it. Each test then checks the last broadcast's action and status extra, the
 * static current playlist, and the status and flags that readStatus, isLoading, isExpanding and
 * isSaving read for the app. savePlaylist writes a one-track playlist that the load and cancel
 * tests then read back.
 */
package com.dorrizo.petterapps.music;

import static com.dorrizo.petterapps.music.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Drives PlaylistManager through its intents and listens to its local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Used only as data stored in a track and compared after loading; no test here fetches it.
     */
    private static final String URL = "http://localhost:8089/morning-walk.mp3";

    private Application app;
    /**
     * Holds the broadcasts in delivery order: last reads the final one, and the expand test reads
     * index 0.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static and outlives a test, so it is reset before each one;
        // otherwise a playlist left by an earlier test could satisfy a save or a load.
        PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {PLAYLIST_LOADED_EVENT, PLAYLIST_NOT_LOADED_EVENT,
                PLAYLIST_SAVED_EVENT, PLAYLIST_EXPANDED_EVENT, ERROR_EVENT}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static PlaylistManager service() {
        // Each call builds a fresh service; create() runs onCreate but starts no worker, which is
        // why the tests call onHandleIntent themselves.
        return Robolectric.buildIntentService(PlaylistManager.class).create().get();
    }

    /** Handles the intent as the worker thread would, then delivers the broadcasts. */
    private void handle(PlaylistManager service, Intent intent) {
        // Runs synchronously on the test thread; LocalBroadcastManager posts its deliveries to the
        // main looper, so the idle that follows is what fills broadcasts.
        service.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    /** The action of the last broadcast; asserts its status extra when one is given. */
    private String last(String status) {
        // Throws IndexOutOfBoundsException, failing the test, when nothing has been broadcast yet.
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        if (status != null) {
            assertEquals(status, intent.getStringExtra(EXTRA_STATUS));
        }
        return intent.getAction();
    }

    private Intent intent(String action, String filename) {
        // The filename extra may be null, as the cancel test passes for its cancel and expand
        // intents.
        return new Intent(action, null, app, PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    /** Saves a one-track playlist through a SAVE intent. */
    private void savePlaylist(String filename) {
        Playlist playlist = new Playlist("p1", "Walks");
        playlist.tracks.add(new AudioItem(URL, "Morning Walk", "A walk", "audio/mpeg"));
        // The save works from the static current playlist; it is cleared afterwards so that a
        // later load must fill it from the file.
        PlaylistManager.setCurrentPlaylist(playlist);
        handle(service(), intent(ACTION_SAVE, filename));
        assertEquals(PLAYLIST_SAVED_EVENT, last(null));
        PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void savedPlaylistLoadsFresh() {
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        savePlaylist("walks.json");
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        assertFalse(isSaving(app));

        // The max age is 60000 ms, one minute, and the file was written just before, so the load
        // counts as FRESH.
        handle(service(), createLoadIntent(app, "walks.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 60000L));
        assertEquals(PLAYLIST_LOADED_EVENT, last(null));
        assertEquals("p1", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Walks", loaded.name);
        assertEquals(1, loaded.tracks.size());
        assertEquals(URL, loaded.tracks.get(0).url);
        assertEquals("Morning Walk", loaded.tracks.get(0).title);
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        assertFalse(isLoading(app));
    }

    @Test
    public void playlistPastMaxAgeIsStale() throws Exception {
        savePlaylist("old.json");
        File file = new File(app.getFilesDir(), "old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Back-dates the stored timestamp by 3600000 ms, one hour; that is past the 60000 ms max
        // age, so the load reports STALE and leaves the current playlist null.
        json.put("timestamp", System.currentTimeMillis() - 3600000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        handle(service(), createLoadIntent(app, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 60000L));
        assertEquals(PLAYLIST_NOT_LOADED_EVENT, last("STALE"));
        assertNull(getCurrentPlaylist());
        assertEquals(PlaylistStatus.STALE, readStatus(app));
    }

    @Test
    public void missingFileIsNotFound() {
        handle(service(), createLoadIntent(app, "missing.json"));
        assertEquals(PLAYLIST_NOT_LOADED_EVENT, last("NOT_FOUND"));
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus(app));
    }

    @Test
    public void unreadableFileFailsWithoutThrowing() throws Exception {
        // Writes plain text that is not JSON, so the load has a file to find but nothing it can
        // parse.
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        handle(service(), createLoadIntent(app, "bad.json"));
        // The loader failed without throwing: the load has ended in ERROR_LOADING.
        assertEquals(PLAYLIST_NOT_LOADED_EVENT, last("ERROR_LOADING"));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
        assertFalse(isLoading(app));
    }

    @Test
    public void expandFromResourcesSavesAndLoadsBack() {
        Playlist source = new Playlist("p2", "Tones");
        source.title = "Tones";
        source.author = "Petter";
        PlaylistManager.setCurrentPlaylist(source);
        // With the save flag this one intent both expands and saves, giving two broadcasts:
        // expanded at index 0 and saved as the last one.
        Intent expand = intent(ACTION_EXPAND, "expanded.json")
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        handle(service(), expand);
        assertEquals(PLAYLIST_EXPANDED_EVENT, broadcasts.get(0).getAction());
        assertEquals("p2", broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PLAYLIST_SAVED_EVENT, last(null));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        Playlist expanded = getCurrentPlaylist();
        // The expanded playlist is also expected, as an equal object, in AudioService.playlist.
        assertEquals(expanded, AudioService.playlist);

        PlaylistManager.setCurrentPlaylist(null);
        // Loads back the file that the expand's save wrote; the loop below checks both the
        // expanded and the reloaded playlist track by track against the resource arrays, with the
        // type audio/mpeg for every track.
        handle(service(), createLoadIntent(app, "expanded.json"));
        assertEquals(PLAYLIST_LOADED_EVENT, last(null));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Petter", loaded.author);
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        assertEquals(3, files.length);
        for (Playlist playlist : new Playlist[] {expanded, loaded}) {
            assertEquals(3, playlist.tracks.size());
            for (int i = 0; i < 3; i++) {
                AudioItem item = playlist.tracks.get(i);
                assertEquals(files[i], item.url);
                assertEquals(res.getStringArray(R.array.playlist_titles)[i], item.title);
                assertEquals(res.getStringArray(R.array.playlist_descriptions)[i], item.description);
                assertEquals("audio/mpeg", item.type);
            }
        }
    }

    @Test
    public void expandWithoutArraysThrowsAndStaysExpanding() {
        PlaylistManager.setCurrentPlaylist(new Playlist("p3", "None"));
        // Without the array extras, the resource lookup throws out of onHandleIntent; after it,
        // the test expects status EXPANDING and the loading, expanding and saving flags all still
        // true.
        assertThrows(Resources.NotFoundException.class,
                () -> service().onHandleIntent(intent(ACTION_EXPAND, "none.json")));
        assertEquals(PlaylistStatus.EXPANDING, readStatus(app));
        assertTrue(isLoading(app));
        assertTrue(isExpanding(app));
        assertTrue(isSaving(app));
    }

    @Test
    public void saveWithoutPlaylistIsErrorSaving() {
        // setUp left no current playlist, so the save ends in ERROR_EVENT with status ERROR_SAVING
        // and no file is created.
        handle(service(), intent(ACTION_SAVE, "empty.json"));
        assertEquals(ERROR_EVENT, last("ERROR_SAVING"));
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(app));
        assertFalse(new File(app.getFilesDir(), "empty.json").exists());
    }

    @Test
    public void cancelDropsLaterLoadsAndExpands() {
        savePlaylist("walks.json");
        PlaylistManager service = service();
        // The cancel goes through onStartCommand on the same instance that then handles the load
        // and the expand; both later requests end in ERROR_EVENT with a CANCELLED status instead
        // of running.
        service.onStartCommand(intent(ACTION_CANCEL, null), 0, 1);
        handle(service, createLoadIntent(app, "walks.json"));
        assertEquals(ERROR_EVENT, last("CANCELLED_LOADING"));
        // The playlist saved earlier in this test is not loaded.
        assertNull(getCurrentPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));

        PlaylistManager.setCurrentPlaylist(new Playlist("p1", "Walks"));
        handle(service, intent(ACTION_EXPAND, null));
        assertEquals(ERROR_EVENT, last("CANCELLED_EXPANDING"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
    }
}
