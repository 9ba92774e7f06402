/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string, and reports each outcome as a local broadcast
 * carrying filename, playlist ID and status extras. Each step records its PlaylistStatus both in
 * the volatile field and in shared preferences, so the static readStatus and is... helpers can
 * answer from any ContextWrapper without a service instance. Loading fills the static
 * loadedPlaylist, which later expand and save requests act on, and expansion replaces it. Cancel
 * requests are handled in onStartCommand on the main thread, which flags the current loader and
 * expander and stops the service; the worker checks those flags once a load or expansion returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1590530915_f338e0b901_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Shared by every instance of the service in the process. It is set after a successful load or
	 * expansion and read by ACTION_EXPAND and ACTION_SAVE, so an expand or save with nothing
	 * loaded ends in an error.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set only by a cancel request in onStartCommand on the main thread and read by the worker,
	 * hence volatile. It is never reset, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save. It is volatile because onStartCommand and
	 * onDestroy mark it cancelled from the main thread while the worker is using it.
	 */
	private volatile com.dorrizo.petterapps.music.Playlist.PlaylistLoader storage;
	private volatile com.dorrizo.petterapps.music.Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrors the value persisted by setStatus. broadcastError and the not-loaded broadcast send
	 * its name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * An {@link IntentService} subclass for handling asynchronous playlist requests in
	 * a service on a separate handler thread.
	 */
	public Audioplayer_1590530915_f338e0b901_PlaylistManager() {
		super("Audioplayer_1590530915_f338e0b901_PlaylistManager");
	}
	
	/**
	 * Builds the intent for startService. A max age of 0 turns off the staleness check in
	 * loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590530915_f338e0b901_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the playlist only when the file was read, the loader was neither cancelled nor
	 * failed, and the data is fresh enough; otherwise it returns null and leaves the reason in
	 * status. A successful result is also passed to AudioService.onPlaylistLoaded before the
	 * caller sees it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		storage = new com.dorrizo.petterapps.music.Playlist.PlaylistLoader();

		if (storage != null) {
			try {
				// now is read before load, so the time spent reading is not counted in the age.
				final long now = System.currentTimeMillis();

				storage.load(this, filename);

				// If the loader was cancelled, the status stays LOADING; if it failed, it becomes
				// ERROR_LOADING. Either way null is returned.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long ageMillis = now - storage.timestamp;

					// Example: with maxAgeMillis 86,400,000, a timestamp 90,000,000 ms before now
					// is stale and one 1,000 ms before now is fresh. A timestamp later than now
					// gives a negative age and also counts as stale. A maxAgeMillis of 0 or less
					// skips the check.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Reads the last status written by putStatus, or UNKNOWN when none has been stored. The stored
	 * string must be a PlaylistStatus constant name, or Enum.valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	    SharedPreferences w = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
	    
	    if (w!=null) {
	    	if (w.contains(PREFS_STATUS)) {
	    		status = Enum.valueOf(PlaylistStatus.class, w.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
	    
	    return status;
	}

	/**
	 * Each action string starts with getActionPrefix; onHandleIntent and onStartCommand match them
	 * with equals.
	 */
	final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private final static String BROADCAST_PACKAGE = getActionPrefix() + "broadcast.";
	
	// Broadcasts
	final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PACKAGE + "PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE + "PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PACKAGE + "PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PACKAGE + "PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = BROADCAST_PACKAGE + "ERROR";
	
	/**
	 * The preferences file name is the action prefix with its trailing dot removed: a prefix
	 * ending in "PlaylistManager." gives a name ending in "PlaylistManager".
	 */
	private final static String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length()-1);
	private final static String PREFS_STATUS = "STATUS";
	
	/**
	 * Static, so the static field initializers above can call it when the class loads.
	 */
	public static String getActionPrefix() {
		return "com.example.demoapps.music.Audioplayer_1590530915_f338e0b901.PlaylistManager.";
	}
	
	// Load
	final static String EXTRA_FILENAME = "com.example.demoapps.music.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.example.demoapps.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Expand
	final static String EXTRA_FILES_RES_ID = "com.example.demoapps.music.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.example.demoapps.music.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.example.demoapps.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.example.demoapps.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.example.demoapps.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Status
	final static String EXTRA_STATUS = "com.example.demoapps.music.PlaylistManager.extra.STATUS";
	
	// Playlist ID
	final static String EXTRA_PLAYLIST_ID = "com.example.demoapps.music.PlaylistManager.extra.PLAYLIST_ID";

	static Playlist getLoadedPlaylist() {
	    return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
	    loadedPlaylist = playlist;
	}  
	
	/**
	 * These helpers read the persisted status rather than an instance field, so they answer with
	 * the last status any instance stored, even after the service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper)==PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
				
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
				
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Obtained before any intent reaches onHandleIntent, so every broadcast path can use it.
		broadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running load is marked cancelled through
		// its state field. The expander is cancelled whatever the status.
		if (status!=PlaylistStatus.SAVING && storage!=null) {
			if (storage.isStarted() || storage.isRunning()) {
				storage.state = com.dorrizo.petterapps.music.Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander!=null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Status is set to LOADING before the filename is checked, so readStatus reports
				// LOADING even for a request that is then rejected.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra defaults to 24*60*60*1000 = 86,400,000 ms, which is one day;
				// createLoadIntent always supplies 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				
				if (filename!=null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the result, so a cancel during a load reports
					// CANCELLED_LOADING through BROADCAST_ERROR even when a playlist was read.
					if (cancelled || (storage!=null && storage.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Broadcast an "error"
						broadcastError(filename, null);
					} else if (playlist!=null) {
						// Broadcast the loaded playlist
						
						if (playlist!=null) {
							final Intent broadcastLoaded = new Intent();

							broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastLoaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast goes out, so getLoadedPlaylist already
							// returns this playlist when receivers get its ID.
							setLoadedPlaylist(playlist);
							broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
							broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

							broadcaster.a(broadcastLoaded);
						}
					} else {
						final Intent broadcastNotLoaded = new Intent();

						broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastNotLoaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
						broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);

						broadcaster.a(broadcastNotLoaded);
					}
					
				} else {
					// Broadcast an "error", as the filename was invalid
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the static loaded playlist, so an earlier successful load or
				// expansion is required.
				final Playlist p = getLoadedPlaylist();
				
				if (p!=null) {
					final String playlistId = p.playlistId;
					Playlist ep = null;
					Resources resources = null;
					
					// All four array IDs must be supplied: an absent extra defaults to 0, which
					// Resources.getStringArray rejects with NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Catches a cancel that arrived before expansion started; a cancel during
					// expansion is seen through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if ((resources = this.getResources())!=null) {
						expander = new com.dorrizo.petterapps.music.Playlist.PlaylistExpander(p.playlistId, p.folder);
						
						if (expander != null) {
							// Get arrays from resources
							final String[] files = resources.getStringArray(filesResId);	
							final String[] titles = resources.getStringArray(titlesResId);	
							final String[] descriptions = resources.getStringArray(descriptionsResId);	
							final String[] trackTypes = resources.getStringArray(trackTypesResId);	
							
							// Copy the playlist's data
							expander.title = p.title;
							expander.description = p.description;
							expander.trackType = p.trackType;
							expander.sortOrder = p.sortOrder;
							
							// Do Expand
							ep = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}		
					}

					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					} else if (ep!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(ep);
						
						// Broadcast the expanded playlist
						
						if (ep!=null) {
							final Intent broadcastIntent = new Intent();

							// Broadcast result
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							
							// Replaces the loaded playlist, so a later ACTION_SAVE writes the
							// expanded version.
							setLoadedPlaylist(ep);

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, ep.playlistId);

							broadcaster.a(broadcastIntent);
						}
						
						// The save runs on the same worker thread, so status moves through
						// EXPANDED, SAVING, then SAVED or ERROR_SAVING before the next queued
						// intent starts.
						if (saveAfterExpanding) {
							savePlaylist(ep, filename);
						}
					} else {
						// Reached when getResources returned null or expansion gave no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist checks the loaded playlist and the filename itself and sets
				// ERROR_SAVING if either is missing.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist p = getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes p to filename through a new loader kept in storage, so onDestroy finds it with status
	 * SAVING and does not cancel it. Success sets SAVED and sends BROADCAST_PLAYLIST_SAVED. A null
	 * playlist, a null or empty filename, or an IOException sets ERROR_SAVING and sends
	 * BROADCAST_ERROR with the filename.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		boolean result = false;
		
		if (p!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new com.dorrizo.petterapps.music.Playlist.PlaylistLoader(p);
			
			if (storage==null) {
				return;
			}
			
			try {
				storage.save(this, filename);
				
				// If we get this far then no exception was thrown
				result = true;
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (!result) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field and the preferences together, so this instance and the static readers
	 * agree.
	 */
	private void setStatus(final PlaylistStatus stat) {
		status = stat;
		
		// Store status in prefs
		putStatus(PREFS_STATUS, stat);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		// Broadcast result
		
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.a(broadcastIntent);
	}
	
	/**
	 * Sends the current status name along with whichever of filename and playlistId is non-null;
	 * callers pass null for the one that does not apply.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast result
		
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.a(broadcastIntent);
	}
	
	private void putStatus(final String key, final PlaylistStatus value) {
		// Write a key-value pair to prefs
		
		SharedPreferences w = getSharedPreferences(PREFS_NAME, 0);
	    
	    if (w!=null) {
	    	SharedPreferences.Editor e = w.edit();
	    	
	    	if (e!=null) {
	    		e.putString(key, value.name());
	    		
	    		// commit returns only after the write, so the status is stored before setStatus
	    		// returns.
	    		e.commit();
	    	}
	    }	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			
			if (storage!=null) {
				storage.state = com.dorrizo.petterapps.music.Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander!=null) {
				expander.cancel();
			}
			
			// stopSelf leads to onDestroy, which repeats the cancellation unless a save is under
			// way.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
