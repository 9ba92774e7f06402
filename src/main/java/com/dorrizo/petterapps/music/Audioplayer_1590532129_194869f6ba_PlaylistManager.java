/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * file and checks its age, EXPAND builds a fuller playlist from string-array resources, and SAVE
 * writes a playlist to a file. The actions share the static lastPlaylist, so EXPAND and SAVE act
 * on what the last LOAD, EXPAND or setLastPlaylist left there. Each step records a PlaylistStatus
 * through setStatus, which persists it to SharedPreferences for static readers such as isLoading.
 * CANCEL takes effect in onStartCommand on the main thread through volatile fields the worker
 * checks, and outcomes go out as broadcast intents.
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

public class Audioplayer_1590532129_194869f6ba_PlaylistManager extends IntentService {

    /** ACTIONS, EXTRAS, BROADCASTS */
    private static final String ACTION_PREFIX = "com.dorrizo.petterapps.music.Audioplayer_1590532129_194869f6ba.";
    /**
     * Actions dispatched by onHandleIntent; a CANCEL intent also reaches onHandleIntent after
     * onStartCommand, but does nothing there.
     */
    public static final String ACTION_LOAD =
        ACTION_PREFIX + "PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
        ACTION_PREFIX + "PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        ACTION_PREFIX + "PlaylistManager.action.CANCEL";

    /**
     * Input extra for LOAD, SAVE and EXPAND-with-save, and also echoed in the result broadcasts
     * that concern a file.
     */
    public static final String EXTRA_FILENAME =
        "com.dorrizo.petterapps.music.PlaylistManager.extra.FILENAME";
    /**
     * When the extra is missing, DEFAULT_MAX_AGE_MILLISECS is used; a value of zero or less turns
     * off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dorrizo.petterapps.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.dorrizo.petterapps.music.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name() in BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED intents.
     */
    public static final String EXTRA_STATUS =
        "com.dorrizo.petterapps.music.PlaylistManager.extra.STATUS";

    /**
     * Read only for EXPAND, and honoured only when EXTRA_FILENAME is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dorrizo.petterapps.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of the four parallel string arrays that EXPAND reads; each defaults to 0 when
     * absent, and getStringArray(0) throws Resources.NotFoundException, so callers must supply all
     * four.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.dorrizo.petterapps.music.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.dorrizo.petterapps.music.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dorrizo.petterapps.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dorrizo.petterapps.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Result actions handed to broadcastManager, each with CATEGORY_DEFAULT added.
     */
    static final String BROADCAST_ERROR =
        ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Common prefix of every action and broadcast name above, so receivers can match them by
     * prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    /**
     * SharedPreferences file holding the STATUS_KEY entry, written by saveStatus and read by
     * readStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.dorrizo.petterapps.music.Audioplayer_1590532129_194869f6ba.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before it is
     * widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /** STATIC FIELDS */
    private static Playlist lastPlaylist;

    /** VOLATILE FIELDS */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read the loader
     * that the worker thread created; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by EXPAND and kept afterwards, so that a cancel and onDestroy can reach it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; broadcasts read it, so setStatus must come before
     * sendErrorBroadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** PRIVATE FIELDS */
    private android.support.v4.content.c broadcastManager;

    /** STATIC METHODS */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // PlaylistStatus constant.
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    static void setLastPlaylist(Playlist newPlaylist) {
        lastPlaylist = newPlaylist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Counts EXPANDING as loading too, so it overlaps isSavingOrExpanding in that state.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the age check, so a load started with this intent accepts the file
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590532129_194869f6ba_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /** LIFE CYCLE METHODS */
    public Audioplayer_1590532129_194869f6ba_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audioplayer_1590532129_194869f6ba_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Ready before any intent is handled, since onCreate runs before onHandleIntent.
        broadcastManager = android.support.v4.content.c.a(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the stored status as it was.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before validation, so isLoading reports the job from the start.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // Both a null and an empty name end with ERROR_LOADING and an error broadcast, without
            // creating a loader.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }
            final Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
            // Cancellation is checked after loadPlaylist returns, so a CANCEL that arrived during
            // the read discards a playlist that was read and leaves lastPlaylist untouched.
            if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist is set before the broadcast, so a receiver can fetch the
                    // playlist through getLastPlaylist.
                    lastPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.a(broadcastIntent);
                }
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING, which is also set if the loader fails without throwing.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.a(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist left by an earlier LOAD or EXPAND; with none, it stores
            // ERROR_EXPANDING and broadcasts an error.
            Playlist playlistToExpand = lastPlaylist;
            String masterId = null;
            if (playlistToExpand != null) {
                masterId = playlistToExpand.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a fileName of "" gives false whatever the flag says; a null fileName passes
            // this test, and savePlaylist then stores ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // A cancel that was already received makes EXPAND stop before it reads any resources.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // Assigned to the field before building, so onStartCommand and onDestroy can
                    // cancel it.
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                    if (expander != null) {
                        // The four arrays are handed together to addTracks as parallel lists of
                        // track data.
                        final String[] trackFilePaths = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The master playlist's metadata is carried over to the expanded playlist.
                        expander.description = playlistToExpand.description;
                        expander.author = playlistToExpand.author;
                        expander.coverArt = playlistToExpand.coverArt;
                        expander.comment = playlistToExpand.comment;
                        expandedPlaylist = expander.addTracks(trackFilePaths, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during addTracks or build discards the result, even if a playlist was
            // built.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, masterId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the expanded playlist, not the master one.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the master in lastPlaylist, so a later SAVE
                    // or EXPAND uses it.
                    lastPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, lastPlaylist.id);
                    broadcastManager.a(broadcastIntent);
                }
                // Saving runs on the same worker before the next intent, so the status moves from
                // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, masterId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist stores SAVING again; it is set here first so isSavingOrExpanding sees
            // it at once.
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever lastPlaylist holds; a null playlist or a missing name ends in
            // ERROR_SAVING.
            savePlaylist(lastPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a CANCEL takes effect
        // while the worker is still busy instead of waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker reads this flag at its cancel checks in LOAD and EXPAND.
                cancelled = true;
                if (this.loader != null) {
                    // The loader is cancelled by setting its state, and the expander through
                    // cancel().
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf() ends the service after the CANCEL, which leads to onDestroy.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent; without this call, no action would run.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop a pending or running load unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            // The SAVING test above keeps a save's loader from being marked cancelled, since
            // savePlaylist reuses the loader field.
            if (this.loader != null
                    && (this.loader.isPending() || this.loader.isRunning()))
            {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop a pending or running expansion.
        if (this.expander != null
                && (expander.isPending() || expander.isRunning()))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /** PRIVATE METHODS LOADING AND SAVING */
    private void setStatus(PlaylistStatus newStatus) {
        // Each change is both kept in status and persisted, so broadcasts and readStatus agree.
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Returns null when the file is stale, not found, failed or cancelled, and status then tells
     * which; a cancel leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }
        try {
            // The time is taken before open, so the age is measured from when the load started.
            long nowMilis = System.currentTimeMillis();
            loader.open(this, fileName);
            if (!loader.isCancelled()
                    && !loader.isFailed()) {
                // Example: now 1,000,000 and lastModified 900,000 give an age of 100,000; with the
                // default 86,400,000 the file is FRESH, and with maxAge 50,000 it is STALE.
                long ageMillis = nowMilis - loader.lastModifiedMillis;
                // A positive maxAge rejects files that are older than it or dated in the future.
                if (maxAge > 0
                        && (ageMillis < 0 || ageMillis > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before the cancel check and
                    // broadcast in onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty name, stores ERROR_SAVING and broadcasts an error
     * without writing anything.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null
                || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader built around the playlist does the writing and replaces the field, which is why
        // onDestroy checks for SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    /**
     * The status comes from the field, so the caller sets it first; the file name and playlist id
     * are added only when they are non-null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.a(broadcastIntent);
    }

    /**
     * Sent only after loader.save returns without an IOException.
     */
    private void sendPlaylistSavedBroadcast(String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.a(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so readStatus elsewhere sees the new value as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }
}
