/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each request records a PlaylistStatus both in the
 * status field and in a private preference file, so the static getStatus, isLoading, isSaving and
 * isExpanding helpers can read it from any ContextWrapper. A successful load or expansion replaces
 * the static currentPlaylist, which expansion then uses as its source and a save request writes
 * out. Cancel requests are caught in onStartCommand on the main thread, which sets the volatile
 * cancelled flag and cancels the active loader or expander while the worker is still busy.
 */
package com.dorrizo.petterapps.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously loads a playlist
 */
public class Audioplayer_1590531271_10f8818321_PlaylistManager extends IntentService {

    /**
     * Prefix shared by the incoming request actions, the outgoing broadcast actions and the
     * preference file name; getActionPrefix returns it with a trailing dot so receivers can match
     * all of these actions by prefix.
     */
    private static final String ACTION_BASE = "com.dorrizo.petterapps.music.Audioplayer_1590531271_10f8818321" + ".PlaylistManager";
    private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    /**
     * Broadcast payloads: LOADED carries the filename and playlist id, NOT_LOADED the status name
     * and filename, EXPANDED the new playlist id, SAVED the filename, and ERROR the status name
     * plus whichever of filename and playlist id is non-null.
     */
    private static final String ACTIVITY_ACTION = ACTION_BASE + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTIVITY_ACTION_NO_CATALOG = ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTIVITY_ACTION_EXPANDED = ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTIVITY_ACTION_SAVED = ACTION_BASE + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTIVITY_ACTION_ERROR = ACTION_BASE + ".broadcast.ERROR";

    /**
     * Extra keys use their own prefix, which differs from ACTION_BASE, so senders and receivers
     * must use these constants rather than building keys from the action prefix.
     */
    private static final String EXTRA_BASE = "com.dorrizo.petterapps.music.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
    /**
     * Status lives in a private preference file under one key as a PlaylistStatus name, so the
     * last written status can still be read after the service has stopped.
     */
    private static final String PREF_NAME = ACTION_BASE;
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so it outlives one service start and can be read through getPlaylist; replaced after
     * a successful load or expansion, used as the source for expansion and written out by a save
     * request.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
     * onHandleIntent assigns and runs them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request on the main thread and read by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1590531271_10f8818321_PlaylistManager() {
        super("Audioplayer_1590531271_10f8818321" + "_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a stored file is read
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context ctx, final String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1590531271_10f8818321_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    /**
     * Returns a playlist only when the file loads, the loader ends neither cancelled nor done, and
     * the age check passes; the failure paths return null and leave the reason in status as STALE,
     * NOT_FOUND or ERROR_LOADING. On success AudioService is told of the playlist before the
     * caller broadcasts it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                final long then = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isDone()) {
                    // Age is measured from when loading began: with a max age of 3600000 and a
                    // file timestamp 7200000 ms before then, the age 7200000 exceeds the limit and
                    // the result is STALE; a negative age, meaning a timestamp in the future, is
                    // also STALE.
                    final long timestamp = then - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (timestamp < 0 || timestamp > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // can tell the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted preference, not the status field, so an activity can query
     * them without holding a service instance.
     */
    static boolean isExpanding(final ContextWrapper activity) {
        return getStatus(activity) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expansion can end
     * with a save.
     */
    static boolean isLoading(final ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // reads the last written status from the shared preferences
    static PlaylistStatus getStatus(final ContextWrapper activity) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The stored text is turned back into an enum with valueOf, so it must be a PlaylistStatus
        // name as writeStatusPref writes it; with no stored key the result is UNKNOWN.
        final SharedPreferences prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }

        return result;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a new loader wrapping the playlist; a null playlist or a null or empty
     * filename goes straight to ERROR_SAVING, as does an IOException, and the error broadcast
     * includes the filename when it is non-null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Report "cannot save"
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field, which broadcastError and the NOT_LOADED broadcast copy into
     * EXTRA_STATUS, and the preference the static helpers read; call it before broadcasting so the
     * broadcast carries the new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    /**
     * Receivers tell the failed operation apart by the status name it carries, for example
     * CANCELLED_LOADING or ERROR_EXPANDING.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent bi = new Intent();

        bi.setAction(ACTIVITY_ACTION_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bi.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(bi);
    }

    // Override Service
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast path can rely on
        // broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, the cancel one included, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running so a save in progress is not cut short; an
        // unfinished expander is cancelled regardless of status.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is used only when the extra is absent; createLoadIntent always sets
                // it to 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default is 24 hrs

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancellation, whether by the flag, the loader or the expander, discards
                    // the result and reports CANCELLED_LOADING even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if(playlist != null) {
                            if (playlist != null) {
                                // Broadcast playlist loaded
                                final Intent bi = new Intent();

                                bi.setAction(ACTIVITY_ACTION);
                                bi.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so a receiver that calls getPlaylist sees the
                                // new playlist.
                                currentPlaylist = playlist;

                                bi.putExtra(EXTRA_FILENAME, filename);
                                bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(bi);
                            }
                        }
                        else {
                            // Report "cannot load"
                            final Intent bi = new Intent();

                            bi.setAction(ACTIVITY_ACTION_NO_CATALOG);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason loadPlaylist left in status, such as STALE or
                            // NOT_FOUND.
                            bi.putExtra(EXTRA_STATUS, status.name());
                            bi.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(bi);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources res = null;
                // Snapshot of the shared playlist; with none loaded there is nothing to expand and
                // ERROR_EXPANDING is broadcast with no filename or id.
                final Playlist originalPlaylist = currentPlaylist;
                String newPlaylistId = "";
                if(originalPlaylist != null) {
                    newPlaylistId = originalPlaylist.id;
                    // An absent resource id defaults to 0, which getStringArray cannot resolve, so
                    // all four ids must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty; a null filename
                    // still passes this test and then fails in savePlaylist as ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;

                    // A cancel that arrived before this point stops expansion before any resources
                    // are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null && ((res = getResources()) != null)) {
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander is seeded with the original playlist's track arrays
                            // before the resource arrays are passed to expand, and build yields
                            // the new playlist.
                            expander.files = originalPlaylist.files;
                            expander.titles = originalPlaylist.titles;
                            expander.descriptions = originalPlaylist.descriptions;
                            expander.trackTypes = originalPlaylist.trackTypes;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Cancellation is checked after expand returns, so a playlist built during a
                    // cancel is dropped and currentPlaylist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistReplaced(newPlaylist);
                        if (newPlaylist != null) {
                            // Broadcast playlist expanded
                            final Intent bi = new Intent();

                            bi.setAction(ACTIVITY_ACTION_EXPANDED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;

                            bi.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcastManager.sendBroadcast(bi);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistId);
                        return;
                    }

                    // A save after expansion moves status from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING, each with its own broadcast.
                    if (save && newPlaylist != null) {
                        savePlaylist(newPlaylist, filename);
                    }
                    return;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with nothing loaded savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if(ACTION_CANCEL.equals(action)) {
                // already handled by onStartCommand
                return;
            }
        }
    }

    private void writeStatusPref(final String name, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString(name, value.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows reaches a receiver that reads it.
                prefEdit.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        // broadcast playlist saved
        final Intent bi = new Intent();

        bi.setAction(ACTIVITY_ACTION_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(bi);
    }

    public static String getActionPrefix() {
        return ACTION_BASE + ".";
    }

}
