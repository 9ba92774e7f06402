/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is kept in a field and in private shared preferences, and results are
 * announced through local broadcasts. A load reads a saved file with Playlist.PlaylistLoader and
 * can reject it as stale when a positive maximum age is given. A successful load becomes the
 * static current playlist and is passed to AudioService. An expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata, replaces the current playlist and
 * can save it right after. Cancel intents are handled on the main thread in onStartCommand, which
 * sets flags that the worker checks between steps.
 */
package com.dorrizo.petterapps.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590532018_1b0cd665e1_PlaylistManager extends IntentService {
    /**
     * Names the private preferences file whose PREF_STATUS entry holds the last status name, which
     * getStatus reads from outside any running service.
     */
    private static final String PREFS_NAME = "com.dorrizo.petterapps.music.Audioplayer_1590532018_1b0cd665e1.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Every action and broadcast name starts with the string getActionPrefix returns; the extras
     * below use a shorter prefix.
     */
    private static final String ACTION_LOAD = "com.dorrizo.petterapps.music.Audioplayer_1590532018_1b0cd665e1.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dorrizo.petterapps.music.Audioplayer_1590532018_1b0cd665e1.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dorrizo.petterapps.music.Audioplayer_1590532018_1b0cd665e1.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dorrizo.petterapps.music.Audioplayer_1590532018_1b0cd665e1.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dorrizo.petterapps.music.Audioplayer_1590532018_1b0cd665e1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dorrizo.petterapps.music.Audioplayer_1590532018_1b0cd665e1.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dorrizo.petterapps.music.Audioplayer_1590532018_1b0cd665e1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorrizo.petterapps.music.Audioplayer_1590532018_1b0cd665e1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorrizo.petterapps.music.Audioplayer_1590532018_1b0cd665e1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = "com.dorrizo.petterapps.music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorrizo.petterapps.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dorrizo.petterapps.music.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dorrizo.petterapps.music.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dorrizo.petterapps.music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorrizo.petterapps.music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorrizo.petterapps.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorrizo.petterapps.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorrizo.petterapps.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate and used by every broadcast, so nothing may broadcast before onCreate has
     * run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives each service instance; loads and expansions replace it, and
     * setCurrentPlaylist and getCurrentPlaylist let other classes share it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy change loader and expander state on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set by a cancel intent in onStartCommand and checked during load and expand handling.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Create a new playlist manager
     */
    public Audioplayer_1590532018_1b0cd665e1_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1590532018_1b0cd665e1_PlaylistManager");
    }
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
     * without this extra onHandleIntent would use a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590532018_1b0cd665e1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * loader leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        PlaylistStatus status;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so the time the load takes does not count
                // toward the file's age.
                long timestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: with maxAge 86,400,000 (one day) and a file stamped 90,000,000 ms
                    // before now, age exceeds the limit and the result is STALE; a maxAge of 0
                    // skips this test.
                    long age = timestamp - playlistLoader.timestamp;
                    // A positive maximum age rejects saved playlists that are too old or dated in the future
                    if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                    }
                    else {
                        result = playlistLoader.createPlaylist(this);
                        status = PlaylistStatus.FRESH;
                        setStatus(status);
                        // AudioService is told only after the status is FRESH, and before
                        // onHandleIntent makes the playlist current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return result;
    }
    /**
     * Reads the status persisted by putStatus, so callers see the last recorded step even when no
     * service is running; with no stored entry the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String status = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }
    /**
     * Matches the start of the ACTION_ and BROADCAST_ names above, so callers can build or match
     * them.
     */
    public static String getActionPrefix() {
        return "com.dorrizo.petterapps.music.Audioplayer_1590532018_1b0cd665e1.PlaylistManager.";
    }
    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1590532018_1b0cd665e1_PlaylistManager.currentPlaylist = playlist;
    }
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException during save ends in
        // ERROR_SAVING and an error broadcast; only a completed save returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // SAVED is persisted before the broadcast, so listeners that query getStatus see
                // the final state.
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Every status change goes both to the field and to preferences, so getStatus and the
     * broadcast extras agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }
    /**
     * The status comes from the field, so callers set the error status first; the filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * These checks read the persisted status, so they reflect whatever step was last recorded,
     * even by an instance that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A running load is cancelled, but a save is left to finish
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isStarted() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that has started or is running is cancelled whatever the current status is.
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 60*60*24*1000 = 86,400,000 ms, one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(60 * 60 * 24 * 1000));
                // A null or empty filename fails before any file access, with ERROR_LOADING in the
                // broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel during the load takes precedence over any result, so even a loaded
                    // playlist is dropped without becoming current.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null result here means the file was stale, missing or failed to load;
                        // the status extra carries which one loadPlaylist recorded.
                        if (playlist == null) {
                            final Intent broadcastErrorIntent = new Intent();
                            broadcastErrorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastErrorIntent);
                        }
                        else {
                            if (playlist != null) {
                                Intent broadcastLoadedIntent = new Intent();
                                broadcastLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes current before the broadcast is
                                // sent, so getCurrentPlaylist returns it to listeners.
                                currentPlaylist = playlist;
                                broadcastLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastLoadedIntent);
                            }
                        }
                    }
                }
            }
            else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion starts from whatever the last load or expansion left in
                    // currentPlaylist; with none it ends in ERROR_EXPANDING.
                    final Playlist playlist = currentPlaylist;
                    if (playlist != null) {
                        final String playlistId = playlist.id;
                        // Each resource id defaults to 0 when its extra is absent.
                        int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        boolean save = false;
                        // An empty filename disables saving; a null filename still reads the flag
                        // and then leads savePlaylist to ERROR_SAVING.
                        if (!"".equals(filename)) {
                            save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        }
                        final Resources resources;
                        Playlist newPlaylist = null;
                        // A cancel received before expansion starts stops here with
                        // CANCELLED_EXPANDING and the old playlist's id.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        }
                        else if (playlist != null) {
                            resources = getResources();
                            if (resources != null) {
                                // The expander takes the current playlist's id and title and
                                // copies its description, category, author and language before
                                // expanding with the four arrays.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    String[] justAudioFiles = resources.getStringArray(filesArrayId);
                                    String[] justTitles = resources.getStringArray(titlesArrayId);
                                    String[] justDescriptions = resources.getStringArray(descriptionsArrayId);
                                    String[] justTrackTypes = resources.getStringArray(trackTypeArrayId);
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.category = playlist.category;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.language = playlist.language;
                                    newPlaylist = playlistExpander.expand(justAudioFiles, justTitles, justDescriptions, justTrackTypes).toPlaylist();
                                }
                            }
                        }
                        // A cancel that arrives during expansion discards its result, and the
                        // current playlist stays unchanged.
                        if ((playlistExpander != null && playlistExpander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else {
                            if (newPlaylist != null) {
                                // On success the status, AudioService, currentPlaylist and the
                                // expanded broadcast are updated in that order, and only then does
                                // the optional save run, so PLAYLIST_EXPANDED is sent before
                                // PLAYLIST_SAVED.
                                setStatus(PlaylistStatus.EXPANDED);
                                AudioService.onPlaylistExpanded(newPlaylist);
                                if (newPlaylist != null) {
                                    Intent expandedIntent = new Intent();
                                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    currentPlaylist = newPlaylist;
                                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                    broadcastManager.sendBroadcast(expandedIntent);
                                }
                                if (save) {
                                    savePlaylist(newPlaylist, filename);
                                }
                            }
                            else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                else {
                    if (ACTION_SAVE.equals(action)) {
                        // SAVING is set here and again inside savePlaylist; a null current
                        // playlist or a missing filename ends in ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                    else {
                        // Cancellation is handled in onStartCommand
                        if (ACTION_CANCEL.equals(action)) {
                        }
                    }
                }
            }
        }
    }
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel intents are caught here on the main thread because onHandleIntent runs queued
        // intents one at a time, and a cancel queued behind a load or expansion would come too
        // late; the flag and states set here are checked by the running worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
