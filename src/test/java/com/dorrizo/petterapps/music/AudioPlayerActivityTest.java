/*
 * Robolectric tests of the player activity. Each test starts with no current playlist and no
 * registered map for the activity's cache file, launches the activity and runs the cache service's
 * started work. It then checks the titles in the playlist view, the info dialog or toast that a
 * tap produces, and downloads made through the context menu. launchWithServedPlaylist saves a
 * three-track playlist under the activity's playlist file before launch, and the activity then
 * shows those tracks.
 */
package com.dorrizo.petterapps.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestAudioServer server;
    private StartedServices services;
    private AudioPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestAudioServer();
        // Both statics are cleared, so a playlist or cache map left by an earlier test cannot
        // change what the activity shows.
        PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap(AudioPlayerActivity.CACHE_FILENAME, null);
        services = new StartedServices(Robolectric.buildService(AudioCacheService.class).create().get());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void launch() {
        activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        // The launch is followed by running the services the activity started, so its cache work
        // is done before the assertions.
        services.runAll();
    }

    /** Saves a playlist of the test server's tagged, untagged and missing tracks and launches. */
    private void launchWithServedPlaylist() throws Exception {
        Playlist playlist = new Playlist("served", "Served");
        playlist.tracks.add(new AudioItem(server.url("/morning-walk.mp3"), "Morning Walk", "", "audio/mpeg"));
        playlist.tracks.add(new AudioItem(server.url("/plain-tone.mp3"), "Plain Tone", "", "audio/mpeg"));
        playlist.tracks.add(new AudioItem(server.url("/missing.mp3"), "Missing", "", "audio/mpeg"));
        // The playlist is saved through PlaylistLoader, in the JSON form the loader reads back.
        new Playlist.PlaylistLoader(playlist).save(app, AudioPlayerActivity.PLAYLIST_FILENAME);
        launch();
    }

    private List<String> shownTitles() {
        RecyclerView list = activity.findViewById(R.id.playlist);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row of the playlist view is expected to be a single TextView holding the track
            // title.
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Taps item i and waits for the track loader's thread to answer on the main thread. */
    private void tapAndWait(int i) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.playlist);
        list.getChildAt(i).performClick();
        // The tap is answered from another thread. The wait ends on either outcome: the dialog
        // data is ready, or a toast is shown.
        StartedServices.waitFor(() -> activity.trackInfoReady || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void gridShowsTheExpandedPlaylistAndSavesIt() {
        launch();
        // With no saved playlist, the activity shows these three titles in this order and writes
        // its playlist file.
        assertEquals(List.of("Morning Walk", "Night Drive", "Plain Tone"), shownTitles());
        assertTrue(app.getFileStreamPath(AudioPlayerActivity.PLAYLIST_FILENAME).exists());
    }

    @Test
    public void taggedTrackShowsArtistAlbumAndGenre() throws Exception {
        launchWithServedPlaylist();
        // The titles appear in the order in which the saved playlist lists its tracks.
        assertEquals(List.of("Morning Walk", "Plain Tone", "Missing"), shownTitles());
        tapAndWait(0);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Artist: The Test Band"));
        assertTrue(message, message.contains("Album: First Light"));
        assertTrue(message, message.contains("Genre: Jazz"));
        assertTrue(message, message.contains("URL: " + server.url("/morning-walk.mp3")));
    }

    @Test
    public void untaggedTrackShowsTitleAndUrlOnly() throws Exception {
        launchWithServedPlaylist();
        tapAndWait(1);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Plain Tone", dialog.getTitle().toString());
        // Without a tag, the message is only the URL line with its trailing newline, and the
        // dialog title is the track title.
        assertEquals("URL: " + server.url("/plain-tone.mp3") + "\n", dialog.getMessage().toString());
    }

    @Test
    public void unreachableTrackShowsToast() throws Exception {
        launchWithServedPlaylist();
        tapAndWait(2);
        // A track the server does not have produces the toast, and trackInfoReady stays false.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.trackInfoReady);
    }

    @Test
    public void downloadThenDeleteThroughTheMenu() throws Exception {
        launchWithServedPlaylist();
        String url = server.url("/morning-walk.mp3");
        // The menu item is selected without naming a row, and the test expects the first track's
        // URL to be downloaded.
        activity.onContextItemSelected(new RoboMenuItem(R.id.download));
        services.runAll();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, activity.cacheManager.getCacheItem(url).status);
        File file = new File(activity.cacheManager.getItemPath(url));
        assertTrue(file.exists());

        activity.onContextItemSelected(new RoboMenuItem(R.id.delete_download));
        // Deletion finishes asynchronously, so the test polls the cache before checking the file.
        StartedServices.waitFor(() -> !activity.cacheManager.isItemDownloaded(url));
        assertFalse(file.exists());
    }
}
