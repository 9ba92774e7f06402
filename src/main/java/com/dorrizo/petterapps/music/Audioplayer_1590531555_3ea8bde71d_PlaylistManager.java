/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on its
 * worker thread, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in the status field and in shared preferences, so static helpers such as
 * getStatus and isExpanding let other components check progress. A loaded or expanded playlist
 * becomes the static currentPlaylist, which a later EXPAND or SAVE request reads. Cancellation
 * arrives on the main thread in onStartCommand and reaches the worker through the volatile loader,
 * expander and cancelled fields.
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

public class Audioplayer_1590531555_3ea8bde71d_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so setStatus must run before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread and replaces these objects.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never cleared here, so it stays true for the life of this
	 * service instance and later LOAD and EXPAND requests it handles report cancellation.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and is shared with every caller of
	 * getCurrentPlaylist and setCurrentPlaylist in the process.
	 */
	static private Playlist currentPlaylist = null;
	
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String EXTRA_PREFIX = "com.dorrizo.petterapps.music.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Preferences file where storeStatus keeps the "STATUS" key that getStatus reads back.
	 */
	static final String PREFERENCES_NAME = "com.dorrizo.petterapps.music.Audioplayer_1590531555_3ea8bde71d.PlaylistManager";

	static final String BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.";
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	static public String getActionPrefix () {
		return "com.dorrizo.petterapps.music.Audioplayer_1590531555_3ea8bde71d.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started here accepts
	 * a playlist of any age.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1590531555_3ea8bde71d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored; values are written with status.name(), so
	 * valueOf gets a matching constant.
	 */
	static PlaylistStatus getStatus (ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding (ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audioplayer_1590531555_3ea8bde71d_PlaylistManager() {
		super("Audioplayer_1590531555_3ea8bde71d_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any request is handled, since onHandleIntent and the broadcast
		// helpers send through it without a null check.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load a playlist
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default 1000*60*60*24*1 = 86,400,000 ms, one day, applies only when the extra is
				// missing; createLoadIntent always puts 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24*1);
				
				// Check if a valid filename was supplied
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); // error loading playlist
				}
				else {
					// Load playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after loading returns, so a cancel arriving mid-load turns any
					// result, even a loaded playlist, into CANCELLED_LOADING; the expander test
					// also sees an expander left cancelled by an earlier request.
					if(cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null); // cancelled loading playlist
					}
					else {
						if (playlist != null) {
							// Playlist loaded
							if (playlist != null) {
								broadcastPlaylistLoaded (filename, playlist);
							}
						}
						else {
							// Playlist not loaded:
							String statusString = this.status.name(); // -> e.g. NOT_FOUND
							// Here status is whatever loadPlaylist left: NOT_FOUND, STALE,
							// ERROR_LOADING, or still LOADING when the loader stopped without an
							// exception.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, statusString);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expand playlist: inflate with information from backing arrays
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so the whole request works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist oldPlaylist = currentPlaylist;
	
				// Check if cached playlist is valid
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // error expanding, no current playlist
				}
				else {
					Playlist playlist = null;
					String playlistId = oldPlaylist.id;
					boolean saveAfterExpanding = false;
					
					// Get resource IDs from intent
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Each of these IDs must name a string array resource; getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, including the
					// default 0.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// Get file name and whether or not to save the expanded playlist
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist later rejects it and reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					
					// Only the flag is checked before expanding; a cancel that arrives during
					// expand is caught afterwards through expander.isCancelled().
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id); // cancelled expanding
						return;
					}
					else {
						// Get Resources
						Resources resources = getResources();
						if (resources != null) {
							// Expand playlist
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								// Get backing arrays for playlist
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expander gets these from the current playlist before expand
								// runs, so the expanded playlist can carry them over.
								expander.settings = oldPlaylist.settings;
								expander.options = oldPlaylist.options;
								expander.metadata = oldPlaylist.metadata;
								expander.extras = oldPlaylist.extras;

								// Expand the playlist
								playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
							}
						}
					}

					// If expanding was cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId); // cancelled expanding
					}
					else {
						// A null result, from null resources or an expander with no result, ends
						// in ERROR_EXPANDING with the old playlist's id.
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist, before setCurrentPlaylist stores it.
							AudioService.playlistExpanded(playlist);
							// Playlist expanded
							if (playlist != null) {
								setCurrentPlaylist(playlist);
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Save the expanded playlist if needed
							if (saveAfterExpanding) {
								// Runs on the same worker thread after the EXPANDED broadcast, so
								// receivers hear of the expansion before the status moves to
								// SAVING.
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId); // error expanding
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Save the current expanded playlist
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or a null
				// or empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Service is cancelled in onStartCommand
			}
		}		
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field before load runs so onStartCommand and onDestroy can mark this
		// loader cancelled while it works.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when the request began, not when
				// loading finished.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				if(loader.isCancelled() || loader.isStopped())
				{
					return null;
				}
				final long age = now - loader.lastModified;
				// The playlist is too old to be used
				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				final Playlist playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// playlistLoaded gets the playlist before broadcastPlaylistLoaded makes it current
				// and notifies receivers.
				AudioService.playlistLoaded(playlist);

				return playlist;
			}
			catch (FileNotFoundException ex) {
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Success ends in SAVED plus a saved broadcast; a null playlist, a null or empty filename, or
	 * an IOException all end in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel request during the save reaches this loader,
			// while onDestroy leaves it alone because status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); // error saving playlist
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		String key = "STATUS";
		storeStatus(key, status);
	}
	
	/**
	 * commit writes synchronously on the calling thread, so getStatus called after setStatus
	 * returns sees the new value.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Skipping the loader while status is SAVING lets a save in progress finish; an expander that
	 * is expanding or waiting is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		// Instruct the loader to stop unless it is saving, and the expander
		// to stop expanding the playlist
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isExpanding() || expander.isWaiting())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	// A cancel request stops any running work and the service itself
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so the flag
				// is set while the worker may still be busy with an earlier request.
				cancelled = true; // going to stop, stopSelf() just makes sure
				// stop loading or expanding
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// make sure the service shuts down
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing for
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcast(Intent intent) {
		// Every broadcast sent through this helper gets CATEGORY_DEFAULT, as do the NOT_LOADED and
		// EXPANDED broadcasts built inline.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent(BROADCAST_ACTION_PLAYLIST_LOADED);
		// Set before sending, so a receiver that calls getCurrentPlaylist sees the newly loaded
		// playlist.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent(BROADCAST_ACTION_ERROR);
		// Reads the status field, so callers set the error status first; filename and playlist id
		// are added only when they are non-null.
		String statusString = this.status.name(); // e.g. -> ERROR_EXPANDING
		intent.putExtra(EXTRA_STATUS, statusString);
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcast(intent);
	}
	
}
