/*
 * Background IntentService that loads a playlist from a file, expands the current playlist with
 * tracks listed in string-array resources, and saves playlists back to a file. Requests run one at
 * a time through onHandleIntent on the worker thread, while onStartCommand catches cancel requests
 * on the main thread by flagging the running loader and expander. Results go out as local
 * broadcasts, and each step is recorded by setStatus both in the volatile field and in shared
 * preferences, which the static is* helpers read. The loaded or expanded playlist is kept in a
 * static field that other classes reach through getCurrentPlaylist and setCurrentPlaylist.
 */
package com.dorrizo.petterapps.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that manages playlists in a background
 * thread.
 *
 * @see IntentService
 */
public class PlaylistManager extends IntentService {

    /**
     * Shared across the process and outliving any one service instance; replaced after a
     * successful load or expand and used as the source for expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Base of every action string and of the broadcast actions; getActionPrefix returns it for
     * intent filters.
     */
    private static final String ACTION_PREFIX = "com.dorrizo.petterapps.music.Audioplayer_1590530704_8ad7fdeaa0.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use their own prefix, separate from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.dorrizo.petterapps.music.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * Honored only when the filename extra is not an empty string; see onHandleIntent.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * STATUS holds a PlaylistStatus name in not-loaded and error broadcasts; PLAYLIST_ID holds a
     * playlist id.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Preferences file that keeps the last status so readStatus can report it from any component,
     * even after a restart.
     */
    private static final String PREFERENCES_NAME = "com.dorrizo.petterapps.music.Audioplayer_1590530704_8ad7fdeaa0.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Action of the playlist loaded broadcast
     */
    public static final String PLAYLIST_LOADED_EVENT = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Action of the playlist not loaded broadcast
     */
    public static final String PLAYLIST_NOT_LOADED_EVENT = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Action of the playlist saved broadcast
     */
    public static final String PLAYLIST_SAVED_EVENT = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Action of the error broadcast
     */
    public static final String ERROR_EVENT = BROADCAST_PREFIX + "ERROR";
    /**
     * Action of the playlist expanded broadcast
     */
    public static final String PLAYLIST_EXPANDED_EVENT = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel request and never cleared in this class, so for the rest of this instance a
     * load still runs but reports CANCELLED_LOADING, and an expand stops early.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the current load or save, replaced by each; cancel requests and onDestroy mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the most recent expand request, cancelled by a cancel request or by onDestroy
     * while pending or running.
     */
    private volatile Playlist.PlaylistExpander expander;

    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent for this service; the max-age extra is set because onHandleIntent
        // otherwise defaults it to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Get the action prefix for this class. This is primarily meant for use
     * by applications that want to build their own intent filters for this
     * service - like in the <intent-filter> declaration found in an android
     * Manifest file.
     *
     * @return String the action prefix (ends with a period).
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Get the status of this PlaylistManager from the shared preferences (which
     * survive system reboots). Meant for use by other parts of the application;
     * from within this class, use the instance variable "status" instead.
     *
     * @param context the ContextWrapper (e.g. Activity) to use when retrieving
     *                preferences
     * @return PlaylistStatus status
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when the preferences or the key are missing; valueOf throws
        // IllegalArgumentException if the stored text names no PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            String statusStr = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Whether the playlist is being loaded or expanded.
     *
     * @param context ContextWrapper (e.g. Activity)
     * @return boolean whether the playlist is being loaded
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the playlist is currently being expanded.
     *
     * @param context ContextWrapper (e.g. Activity)
     * @return boolean whether the playlist is being expanded
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the playlist is currently being saved (or expanded).
     *
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public PlaylistManager() {
        // Names the worker thread on which onHandleIntent runs requests one at a time.
        super("Audioplayer_1590530704_8ad7fdeaa0_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any request is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { // a running save is not cancelled
            // Only the loader is spared during a save; the expander below is cancelled whatever
            // the status.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent carries no action, so it is ignored.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so readers see loading for the
            // whole attempt.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means one day; a value of 0 or less turns the age check off in
            // loadPlaylist.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename ends with ERROR_LOADING; broadcastError adds the filename
            // extra only when it is not null, so an empty one is sent as an empty string.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename,maxAge);
                // Cancellation takes precedence over the result: a playlist already loaded is not
                // published and currentPlaylist keeps its old value, although AudioService was
                // already given it inside loadPlaylist.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                } else if(playlist != null ) {
                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_EVENT);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers can
                        // fetch it with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast that playlist was not loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( PLAYLIST_NOT_LOADED_EVENT );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // Status holds the reason loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // While EXPANDING, isLoading and isSaving both return true.
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so the whole expansion works on one playlist even if the
            // static field changes meanwhile.
            final Playlist playlist = currentPlaylist;
            if (playlist != null) {
                final String playlistId = playlist.id;
                Playlist newPlaylist = null;
                // Each id defaults to 0 when absent; all four must name string-array resources,
                // since getStringArray throws Resources.NotFoundException otherwise.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a missing (null) one passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,false);

                // A cancel that arrived earlier ends the request here, before any resources are
                // read or the expander is replaced.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = this.getResources();
                    if(res != null) {
                        // Stored in the field before the build so a cancel request or onDestroy
                        // can reach this expansion.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            final String[] files = res.getStringArray(filesId);
                            final String[] titles = res.getStringArray(titlesId);
                            final String[] descriptions = res.getStringArray(descriptionsId);
                            final String[] types = res.getStringArray(trackTypesId);
                            // Descriptive fields are copied from the source playlist; id and name
                            // went to the constructor.
                            this.expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.category = playlist.category;

                            // Files, titles, descriptions and types are passed in that order; a
                            // null build result leads to ERROR_EXPANDING below.
                            newPlaylist = expander.addTracks(files, titles,
                                                           descriptions, types)
                                    .build();
                        } // can't happen.  this.expander != null
                    }
                }
                // Checked after the build, so a cancel during expansion discards newPlaylist and
                // leaves currentPlaylist unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // newPlaylist is still null here when getResources returned null.
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if(newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_EVENT);
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id );
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs inside this same request after the broadcast, so the
                        // status goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, playlistId );
                    }
                }
            } else {
                // With no current playlist the error broadcast carries neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and turns a null current playlist or a null or empty
            // filename into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // Runs on the main thread for each start, so a cancel takes effect while an earlier
        // request is still running on the worker thread; the cancel intent is still passed to
        // super, and the cancel branch of onHandleIntent does nothing with it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which repeats the cancellation but spares the
                // loader while a save runs.
                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Published to the field before loading starts so a cancel request can reach it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status and returns null; onHandleIntent detects the
                // cancel from the flags.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Example with a max age of one day (86,400,000 ms): a file stamped
                        // 90,000,000 ms before now has that age and is STALE; one stamped 1,000 ms
                        // after now gives age -1,000 and is STALE too; with a max age of 0 both
                        // are accepted.
                        long age = now - loader.timestamp;
                        if (maxAgeMilliSecs > 0 && (age < 0L || age > maxAgeMilliSecs)) {
                            // Too old, or dated in the future
                            setStatus(PlaylistStatus.STALE);
                        } else {

                            playlist = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService gets the playlist here, before onHandleIntent checks
                            // for cancellation and replaces currentPlaylist.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e1) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to map a missing file to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Shared by SAVE requests and the save-after-expand step; each outcome is stored as a status
     * and broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces the field, so a cancel request marks it CANCELLED, while
            // onDestroy leaves it alone during SAVING.
            loader = new Playlist.PlaylistLoader( playlist );
            if( loader == null ) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the status of this PlaylistManager and store it in a SharedPreference
     * (which survives system reboots).
     *
     * @param status the desired status
     */
    private void setStatus(final PlaylistStatus status) {
        // Field and preference are written together so this instance and readStatus callers see
        // the same value.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Broadcast the playlist saved Event.
     *
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(PLAYLIST_SAVED_EVENT);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadCastIntent);
    }

    /**
     * Write a key-status pair to a Shared Preference
     *
     * @param key the key that maps to the status
     * @param status the value - usually a "status code"
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        // commit writes synchronously on the worker thread, so the stored status is up to date
        // before the broadcast that follows.
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }

    }

    /**
     * Broadcast an error event with the current status and, where given, the
     * file name and playlist id, using the local broadcast manager.
     *
     */
    private void broadcastError(String filename, final String playlistId) {

        final Intent broadCastIntent = new Intent();
        broadCastIntent.setAction( ERROR_EVENT );
        broadCastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // The status is read from the field, so every caller sets it just before broadcasting.
        broadCastIntent.putExtra( EXTRA_STATUS, status.name() );
        if (filename != null)
            broadCastIntent.putExtra(EXTRA_FILENAME, filename);
        if( playlistId != null )
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId );
        broadcastManager.sendBroadcast(broadCastIntent);
    }
}
