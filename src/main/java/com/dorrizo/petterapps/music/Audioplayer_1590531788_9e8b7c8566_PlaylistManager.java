/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread. Each
 * job records its progress through setStatus, which keeps the status in a field and in shared
 * preferences, so readStatus and the is* checks can report it from any component without binding.
 * Results go out as local broadcasts whose actions start with getActionPrefix(). A successful load
 * or expand stores its result in the static currentPlaylist, and a later expand or save works on
 * whatever playlist is there, so those jobs depend on a load or a setCurrentPlaylist call having
 * come first.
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

public class Audioplayer_1590531788_9e8b7c8566_PlaylistManager extends IntentService {
	/**
	 * Written by jobs on the worker thread and read by onStartCommand and onDestroy on the main
	 * thread, which is why these fields are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request; checked after a load and before an expand to end the job with a
	 * CANCELLED status.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; broadcasts copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * setCurrentPlaylist; load and expand replace it only on success.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Serves both as the shared preferences file name and as the base of every action string.
	 */
	private static final String ACTION_PREFIX = "com.dorrizo.petterapps.music.Audioplayer_1590531788_9e8b7c8566.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	private static final String EXTRA_FILENAME = "com.dorrizo.petterapps.music.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.dorrizo.petterapps.music.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorrizo.petterapps.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dorrizo.petterapps.music.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.dorrizo.petterapps.music.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dorrizo.petterapps.music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorrizo.petterapps.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorrizo.petterapps.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorrizo.petterapps.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Receivers can match all of these by the prefix that getActionPrefix returns.
	 */
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

	private static final String KEY_STATUS = "STATUS";

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Create an Intent to perform an load operation on a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590531788_9e8b7c8566_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		long maxAgeMillisecs = 0; // setting to zero means always load fresh
		// loadPlaylist treats any value at or below zero as no age limit; an intent without this
		// extra gets a one-day limit instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		return intent;
	}

	/**
	 * Determine whether an expand operation is in progress
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine whether a load operation is in progress
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, so during an expand
		// both checks return true.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine whether a save operation is in progress
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * get the most recently persisted status of this service
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that saveStatus writes.
		SharedPreferences sharedPrefs = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
			// saveStatus stores name(), so valueOf turns it back into the same constant; if
			// nothing was ever written the result stays UNKNOWN.
			status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * identifies values related to this service for which receivers can listen
	 */
	public static String getActionPrefix() {
		// The trailing dot lets a receiver test actions with a plain startsWith.
		return ACTION_PREFIX + ".";
	}

	public Audioplayer_1590531788_9e8b7c8566_PlaylistManager() {
		super("Audioplayer_1590531788_9e8b7c8566_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any intent is handled, so every broadcast in onHandleIntent has a
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent works through queued intents
		// on the worker, so a cancel handled here reaches the job that is running now instead of
		// waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by the superclass; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so a file write in progress
		// is not flagged by destroy.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				final Playlist playlist;
				String filename;

				// Set first, so a reader sees LOADING even when the filename then turns out to be
				// empty.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example with the one-day default: a file written 90,000,000 ms ago exceeds
				// 86,400,000, loadPlaylist returns null with STALE, and a NOT_LOADED broadcast
				// follows.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked before the result, so a playlist that was already built and marked
					// FRESH is still reported as a cancelled load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// A failed load leaves the previous playlist in place for later expand
							// and save jobs.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Reached when no playlist came back: STALE, NOT_FOUND or ERROR_LOADING. That
				// status goes out in the broadcast.
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcast);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so this job keeps working on the same playlist even if
				// the static field changes.
				Playlist basicPlaylist = currentPlaylist;
				if (basicPlaylist != null) {
					String playlistId = basicPlaylist.id;
					final Playlist expandedPlaylist;
					final boolean saveRequested;

					// Four array resources supply the parallel file, title, description and type
					// lists for the expander.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Only an empty filename is excluded here; a null filename with the flag set
					// reaches savePlaylist, which then reports ERROR_SAVING.
					saveRequested = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// This flag catches a cancel that arrived before expansion; a cancel during
					// expansion shows up through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basicPlaylist.id);
						expandedPlaylist = null;
						return;
					} else if (basicPlaylist != null) {
						Resources r = Audioplayer_1590531788_9e8b7c8566_PlaylistManager.this.getResources();
						if (r != null) {
							expandedPlaylist = expandPlaylist(r, basicPlaylist, filesResId, titlesResId, descriptionsResId, typesResId);
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Gets the expanded playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {

							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the expanded broadcast, moving the status from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveRequested) {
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
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// NOP
			}
		}
	}

	private Playlist loadPlaylist(String name, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field, so a cancel request or onDestroy acts on this read.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before the read, so time spent reading does not count toward the file's
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.readFile(this, name);
				// A cancelled read returns null and leaves the status at LOADING; a failed read
				// returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with maxAgeMillisecs 86,400,000: an age of 3,600,000 is accepted as
					// FRESH, while an age of -1,000 (timestamp in the future) fails the age >= 0
					// test and gives STALE.
					long age = currentTimeMillis - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// for a missing file to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private Playlist expandPlaylist(Resources r, Playlist basicPlaylist, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		Playlist expandedPlaylist = null;
		// Stored in the field, so cancel requests and onDestroy can reach this expander.
		expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.name);
		if (expander != null) {
			String[] filenames = r.getStringArray(filesResId);
			String[] titles = r.getStringArray(titlesResId);
			String[] descriptions = r.getStringArray(descriptionsResId);
			String[] types = r.getStringArray(typesResId);
			// Only the tracks come from resources; info, details, metadata and extras carry over
			// from the basic playlist.
			expander.info = basicPlaylist.info;
			expander.details = basicPlaylist.details;
			expander.metadata = basicPlaylist.metadata;
			expander.extras = basicPlaylist.extras;

			expandedPlaylist = expander.setTracks(filenames, titles, descriptions, types).build();
		}

		return expandedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; with the status at SAVING,
			// onDestroy does not mark it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;
				// Sent only after SAVED is stored, so receivers that read the status see the final
				// value.
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Missing input and an IOException from the write both end here with ERROR_SAVING and an
		// error broadcast that carries the filename.
		if (! saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated too because broadcastError reads it, so callers set the status
		// before broadcasting an error.
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call from another component right
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status from the field, which the caller has just set.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}
}
