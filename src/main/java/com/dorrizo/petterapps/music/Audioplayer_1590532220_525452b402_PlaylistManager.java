/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onStartCommand sees every intent first on the
 * main thread, so a cancel intent can set the cancelled flag and cancel the current loader or
 * expander while an earlier request is still running. Each step goes through setStatus, which
 * writes the status to shared preferences before the matching broadcast is sent, so other
 * components can poll it through the static is... helpers. A successful load or expand keeps its
 * playlist in the static loadedPlaylist, which later expand and save requests read back.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1590532220_525452b402_PlaylistManager extends IntentService {
	/**
	 * Intent actions this service accepts; the broadcasts below share the prefix and are sent only
	 * through LocalBroadcastManager, so only receivers in this app's process get them.
	 */
	public static final String ACTION_BASE = "com.dorrizo.petterapps.music.Audioplayer_1590532220_525452b402.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

	// name of the shared preferences file holding the persisted status
	private static final String PREFS_NAME = "com.dorrizo.petterapps.music.Audioplayer_1590532220_525452b402.PlaylistManager";

	// extras use a shorter prefix than the actions and broadcasts
	private static final String PARAM_BASE = "com.dorrizo.petterapps.music.PlaylistManager.";
	public static final String PARAM_FILENAME = PARAM_BASE + "extra.FILENAME";
	public static final String PARAM_PLAYLIST_ID = PARAM_BASE + "extra.PLAYLIST_ID";
	public static final String PARAM_STATUS = PARAM_BASE + "extra.STATUS";
	public static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_BASE + "extra.SAVE_AFTER_EXPANDING";
	public static final String PARAM_FILES_RES_ID = PARAM_BASE + "extra.FILES_RES_ID";
	public static final String PARAM_TITLES_RES_ID = PARAM_BASE + "extra.TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_BASE + "extra.DESCRIPTIONS_RES_ID";
	public static final String PARAM_TRACK_TYPES_RES_ID = PARAM_BASE + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Max age for a load request; zero or a negative value turns the staleness check off, and when
	 * the extra is absent onHandleIntent uses one day.
	 */
	public static final String PARAM_MAX_AGE_MILLISECS = PARAM_BASE + "extra.MAX_AGE_MILLISECS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * runs on the worker thread; these fields are the handles used to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives one service instance; IntentService stops itself when its queue
	 * empties, and a later expand or save may run in a new instance.
	 */
	private static Playlist loadedPlaylist;

	public Audioplayer_1590532220_525452b402_PlaylistManager() {
		super("Audioplayer_1590532220_525452b402_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590532220_525452b402_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// returns the playlist loaded from the file, or null if it is stale or could not be loaded
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the time the read takes is not added to the file's
				// age.
				long currentTimeMilliseconds = System.currentTimeMillis();
				loader.read(this, filename);
				// if you're OK to proceed ...
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAgeMilliseconds = currentTimeMilliseconds - loader.lastModifiedMillis;
					// With maxAge one day (86,400,000 ms) and a file modified two days ago, the
					// age is 172,800,000 and the result is STALE; a negative age, a modification
					// time after now, is also STALE; maxAge 0 skips the check.
					if (maxAgeMilliseconds > 0 && (fileAgeMilliseconds < 0 || fileAgeMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// note that a playlist should've been deserialized by the loader at this point
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the last persisted status of this service.
	 *
	 * @param context the reference point
	 * @return the persisted status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String params1) {
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && params1 != null && !"".equals(params1)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, params1);
					// Reached only when write returns without an IOException; an IOException falls
					// through to ERROR_SAVING below.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(params1);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(params1, null);
	}

	/**
	 * Updates the in-memory copy that broadcastError and the NOT_LOADED broadcast read, then
	 * persists it for readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit returns after the write completes, so the status is stored before the
				// caller sends its broadcast and a receiver calling readStatus sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status, so callers run setStatus first; filename and id are added only
	 * when non-null.
	 */
	private void broadcastError(String paramFilename, String paramId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BASE + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_STATUS, status.name());
		if (paramFilename != null) {
			intent.putExtra(PARAM_FILENAME, paramFilename);
		}
		if (paramId != null) {
			intent.putExtra(PARAM_PLAYLIST_ID, paramId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Each of these reads the persisted status, not the instance field, so it can be called from a
	 * static context with no running instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any broadcast; IntentService calls onHandleIntent only after onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still pending or running is marked cancelled unless the status is SAVING, which
		// leaves a write alone; the expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String params1 = intent.getStringExtra(PARAM_FILENAME);
				// Defaults to one day when the extra is missing; createLoadIntent always supplies
				// 0.
				final long maxAge = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (params1 != null && !"".equals(params1)) {
					playlist = loadPlaylist(params1, maxAge);
					// Checked after loadPlaylist returns, so a cancel that arrives during the read
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(params1, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver calling getLoadedPlaylist
							// gets this playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(PARAM_FILENAME, params1);
							broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, the last also when
						// the loader failed without an exception.
						broadcastIntent.putExtra(PARAM_STATUS, status.name());
						broadcastIntent.putExtra(PARAM_FILENAME, params1);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(params1, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist left by an earlier load or expand; without
				// one it ends in ERROR_EXPANDING with neither filename nor id.
				final Playlist loadedPlaylist = getLoadedPlaylist();
				String playlistId = null;
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					Playlist expandedPlaylist = null;
					Resources resources = null;
					String[] filenames = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					// All four resource ids must name string arrays; a missing extra gives 0, and
					// getStringArray throws Resources.NotFoundException for it.
					final int params2_filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					final int params3_titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					final int params4_descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					final int params5_TrackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PARAM_FILENAME);
					// An empty filename turns saving off, but a null one passes, so a save
					// requested with no filename reaches savePlaylist and ends in ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
					// Checked once before expanding; a cancel that arrives during expansion shows
					// through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null && (resources = getResources()) != null
						&& (expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name)) != null) {
						filenames = resources.getStringArray(params2_filesResId);
						titles = resources.getStringArray(params3_titlesResId);
						descriptions = resources.getStringArray(params4_descriptionsResId);
						trackTypes = resources.getStringArray(params5_TrackTypesResId);
						expander.description = loadedPlaylist.description;
						expander.author = loadedPlaylist.author;
						expander.genre = loadedPlaylist.genre;
						expander.artwork = loadedPlaylist.artwork;
						expandedPlaylist = expander
							.addTracks(filenames, titles, descriptions, trackTypes).build();
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the stored playlist, so a following save request writes the
							// expanded one.
							Audioplayer_1590532220_525452b402_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs in the same worker call after the EXPANDED broadcast, so the status
						// moves on to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null loaded playlist or filename gives
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getLoadedPlaylist();
				final String params1 = intent.getStringExtra(PARAM_FILENAME);
				savePlaylist(playlist, params1);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so cancellation reaches the
			// task in progress and does not wait behind it; stopSelf leads to onDestroy, which
			// cancels any loader or expander still pending or running.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call queues every intent, a cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
