/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one queued
 * intent at a time. Each step records a PlaylistStatus twice: in a volatile field and in private
 * shared preferences. The static getStatus, isLoading, isExpanding and isSaving helpers read the
 * preferences copy, so they can be called from anywhere. Results go out as local broadcasts. The
 * loaded or expanded playlist is kept in the static currentPlaylist, and the expand and save
 * handlers read it from there; an expand can go straight on to a save. A cancel request is caught
 * in onStartCommand on the main thread, which sets volatile flags and loader or expander state
 * that the worker checks.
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

public class PlaylistManager extends IntentService {

	public PlaylistManager() {
		// The name passed to super is used to name the IntentService worker thread.
		super("Audioplayer_1590531914_58fd4ef9cd_PlaylistManager");
	}


	// Intent actions
	private static final String ACTION_LOAD =
			"com.example.audioapp.music.Audioplayer_1590531914_58fd4ef9cd.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.example.audioapp.music.Audioplayer_1590531914_58fd4ef9cd.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.example.audioapp.music.Audioplayer_1590531914_58fd4ef9cd.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.example.audioapp.music.Audioplayer_1590531914_58fd4ef9cd.PlaylistManager.action.CANCEL";

	// Intent statuses
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.example.audioapp.music.Audioplayer_1590531914_58fd4ef9cd.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.example.audioapp.music.Audioplayer_1590531914_58fd4ef9cd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.example.audioapp.music.Audioplayer_1590531914_58fd4ef9cd.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.example.audioapp.music.Audioplayer_1590531914_58fd4ef9cd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
			"com.example.audioapp.music.Audioplayer_1590531914_58fd4ef9cd.PlaylistManager.broadcast.ERROR";

	// Extra data keys
	private static final String EXTRA_FILENAME =
			"com.example.audioapp.music.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.example.audioapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.example.audioapp.music.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.example.audioapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.example.audioapp.music.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.example.audioapp.music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.example.audioapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.example.audioapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.example.audioapp.music.PlaylistManager.extra.STATUS";


	private static final String PREFS = "com.example.audioapp.music.Audioplayer_1590531914_58fd4ef9cd.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";


	/**
	 * This flag is written on the main thread in onStartCommand and read by the worker in
	 * onHandleIntent, which is why it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Each load or save replaces the loader. Cancellation and onDestroy set its state to CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * This is static, so it outlives each service instance, because an IntentService stops once
	 * its queue is empty. Load, expand, save and getCurrentPlaylist all share it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
	 * maxAgeMillisecs > 0. An intent without the extra defaults to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Every ACTION_ and BROADCAST_ name above starts with this string; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return "com.example.audioapp.music.Audioplayer_1590531914_58fd4ef9cd.PlaylistManager.";
	}

	/**
	 * Reads the status from preferences, so it works even when the service isn't running. It
	 * returns UNKNOWN when nothing has been stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			return PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, status.name()));
		}
		return status;
	}


	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as both loading and saving, because an expand can end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Returns null if no playlist has been loaded.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		PlaylistManager.currentPlaylist = playlist;
	}

	// Returns null if the saved playlist is stale, missing or could not be read
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.lastModified;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before onHandleIntent sends the loaded
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The field feeds the EXTRA_STATUS of outgoing broadcasts, and the preferences copy feeds
	 * getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	private void saveStatus(String parameter, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(parameter, status.name());
				// commit writes synchronously, so getStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}


	// Most recent status, also stored in the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so none of them may run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When the last status is SAVING, the loader is not marked CANCELLED. Outside a save, a
		// loader that is reading or writing is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);

			// A null or empty filename fails before any loader is created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillisecs);
			// This is checked after the load returns, because a cancel can arrive mid-read.
			// CANCELLED_LOADING then overwrites whatever loadPlaylist set, even FRESH.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					final Intent output = new Intent();
					output.setAction(BROADCAST_PLAYLIST_LOADED);
					output.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the send, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					output.putExtra(EXTRA_FILENAME, filename);
					output.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(output);
				}
				return;
			}
			// The status loadPlaylist left behind goes into EXTRA_STATUS, so receivers can tell
			// STALE, NOT_FOUND and ERROR_LOADING apart.
			final Intent output = new Intent();
			output.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			output.addCategory(Intent.CATEGORY_DEFAULT);
			output.putExtra(EXTRA_STATUS, status.name());
			output.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(output);
		} else if (ACTION_EXPAND.equals(action)) {
			// Expanding needs an earlier load or setCurrentPlaylist. A local copy keeps the same
			// playlist for the whole handler.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist current = currentPlaylist;
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			String playlistId = current.id;
			// Callers must supply all four array resource ids. A missing one defaults to 0, which
			// is not a valid resource id.
			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save happens only when the flag is true and the filename is not empty. A null
			// filename passes this test and is then rejected in savePlaylist with ERROR_SAVING.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);

			// An expand already queued when a cancel arrives stops here before doing any work.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else if (current != null) {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(current.id,
							current.title);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResID),
						titles = resources.getStringArray(titlesResID),
						descriptions = resources.getStringArray(descriptionsResID),
						trackTypes = resources.getStringArray(trackTypesResID);
						// The metadata is copied onto the expander so the expanded playlist keeps
						// the description, artwork, author and version of the current one.
						expander.description = current.description;
						expander.artwork = current.artwork;
						expander.author = current.author;
						expander.version = current.version;
						playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
					}
				}
			}
			// Cancellation is checked first, so a cancelled expand reports CANCELLED_EXPANDING
			// even if it produced a playlist. The error carries the id captured before the
			// expansion.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is told first; then currentPlaylist is replaced and the expanded
				// broadcast is sent.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					final Intent output = new Intent();
					output.setAction(BROADCAST_PLAYLIST_EXPANDED);
					output.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					output.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(output);
				}
				// With save set, the status moves from EXPANDED to SAVING, and then to SAVED or
				// ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, filename);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds. A null playlist or a missing filename ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// A new loader wraps the playlist and replaces the field, so a cancel or onDestroy targets
		// this writer.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.write(this, filename);
				// SAVED is set only when write returns without an IOException.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Broadcasts that the playlist has been saved
	 *
	 * @param name
	 *            File name the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String name) {
		final Intent output = new Intent();
		output.setAction(BROADCAST_PLAYLIST_SAVED);
		output.addCategory(Intent.CATEGORY_DEFAULT);
		output.putExtra(EXTRA_FILENAME, name);
		broadcastManager.sendBroadcast(output);
	}

	/**
	 * Broadcasts error status
	 *
	 * @param filename
	 *            The playlist file name, or null
	 * @param id
	 *            The playlist ID, or null
	 */
	private void broadcastError(String filename, String id) {
		final Intent output = new Intent();
		output.setAction(BROADCAST_ERROR);
		output.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field, set just before each call, tells the receiver which stage failed. The
		// filename and id extras are left out when they are null.
		output.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			output.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			output.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(output);
	}

}
