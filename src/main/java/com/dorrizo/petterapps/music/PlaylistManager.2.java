/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping the playlist they act on in the static currentPlaylist: a load sets it, an expand reads
 * it and replaces it with the expanded copy, and a save writes it to a file. Each step records a
 * PlaylistStatus both in the status field and in private shared preferences, so the static
 * readStatus and is* helpers can report progress from any ContextWrapper. Outcomes go out as local
 * broadcasts carrying filename, playlist id or status extras. A cancel request is handled at once
 * in onStartCommand on the main thread, which flags the running loader or expander while the
 * worker thread may still be using them.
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

public class PlaylistManager extends IntentService
{
	// ==STATIC FIELDS==
	private static final String ACTION_BASE = "com.dorrizo.petterapps.music.Audioplayer_1590531038_33779e78b4.PlaylistManager.action.";
	private static final String BROADCAST_BASE = "com.dorrizo.petterapps.music.Audioplayer_1590531038_33779e78b4.PlaylistManager.broadcast.";
	private static final String EXTRA_BASE = "com.dorrizo.petterapps.music.PlaylistManager.extra.";
	public static final String PREFIX = "com.dorrizo.petterapps.music.Audioplayer_1590531038_33779e78b4.PlaylistManager.";
	private static final String PREFS_NAME = "com.dorrizo.petterapps.music.Audioplayer_1590531038_33779e78b4.PlaylistManager";
	
	public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	
	/**
	 * Age limit used when a load intent omits EXTRA_MAX_AGE_MILLISECS: 1000 × 60 × 60 × 24 =
	 * 86,400,000 ms.
	 */
	public static final long MAX_PLAYLIST_AGE_MILLISECS_DEFAULT = 1000 * 60 * 60 * 24; // 1 day
	
	/**
	 * Key under which setStatus persists the enum's name in the PREFS_NAME preferences.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	// ==STATIC METHODS==
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when nothing has been stored yet; otherwise the enum name written by
		// putStatus is turned back into a constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving; an expand request can
		// end with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// maxAge > 0, so a file of any age is parsed.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	// ==STATIC FIELDS==
	private static Playlist currentPlaylist = null;

	// ==FIELDS==
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Like loader, set by onHandleIntent on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread; volatile makes the new reference visible there.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel intent and never cleared, so once set, every later load or expand
	 * handled by this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// ==CONSTRUCTORS==
	public PlaylistManager()
	{
		super("Audioplayer_1590531038_33779e78b4_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During a save, loader holds the one savePlaylist created for writing, so it is left
		// alone; a load still reading or parsing is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isParsing())) {
			cancelLoad();
		}
		
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy with an earlier request; the intent still goes to super and later reaches
		// onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) cancelLoad();
			if (expander != null) expander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			Resources resources;
			Playlist expandedPlaylist = null;
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS_DEFAULT);
				
				// A missing or empty filename fails before any loader is created; broadcastError
				// carries ERROR_LOADING because setStatus runs first.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				
				// The expander check also catches a cancelled expander left over from an earlier
				// expand in this service instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// EXTRA_STATUS tells receivers why nothing was loaded, using what loadPlaylist
				// set, e.g. STALE, NOT_FOUND or ERROR_LOADING.
				if (loadedPlaylist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
				
				if (loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Stored before broadcasting so a receiver that calls getCurrentPlaylist sees
					// the new playlist.
					currentPlaylist = loadedPlaylist;
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs an earlier load or setCurrentPlaylist call to have filled
				// currentPlaylist.
				Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = sourcePlaylist.id;
				
				// Each id must name a string array resource; 0 is never a valid resource id, so
				// getStringArray fails if any of these four extras is missing.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the save extra true savePlaylist still
				// runs and reports ERROR_SAVING; only an empty filename skips the save.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
								
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					expandedPlaylist = null;
					return;
				}
								
				else if (sourcePlaylist != null){
					resources = this.getResources();
					
					if (resources != null) {
						// Built from the source playlist's id and base URL; playlistId keeps that
						// id for the broadcasts below.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.baseUrl);
						
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Carry the source playlist's properties over to the expanded one
							expander.type = sourcePlaylist.type;
							expander.category = sourcePlaylist.category;
							expander.date = sourcePlaylist.date;
							expander.genre = sourcePlaylist.genre;
							
							expandedPlaylist = expander.addTracks(files,  titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel that arrived while tracks were being added is reported with the source
				// playlist's id.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
							
				if (expandedPlaylist != null) {
					// AudioService is told before currentPlaylist is replaced and before the
					// broadcast goes out.
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is passed the expanded playlist, not the source one.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expandedPlaylist;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING, each with its own broadcast.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
								
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever currentPlaylist holds now, loaded or expanded; null makes
				// savePlaylist report ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				
				savePlaylist(playlistToSave, filename);
				
				return;
			}
			
			if (ACTION_CANCEL.equals(action)) {
				
				return;
			}
		}
	}

	/**
	 * Returns the parsed playlist only when the read succeeds and the file is fresh enough; every
	 * other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) return playlist;
		
		try {
			final long loadStartTime = System.currentTimeMillis();
			loader.read(this, filename);
			
			// A cancelled read returns null and leaves the status at LOADING. A failed read returns
			// null with ERROR_LOADING.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Age runs from the loader's timestamp to the start of the read. With maxAge
				// 86,400,000 and a timestamp 90,000,000 ms before loadStartTime, the age exceeds
				// the limit and the result is STALE; a timestamp after loadStartTime gives a
				// negative age, also STALE.
				long ageMillisecs = loadStartTime - loader.timestamp;
				
				// If a non-zero max age was specified check the playlist is
				// not too old (and therefore stale)
				if (maxAge > 0 && (ageMillisecs < 0 || ageMillisecs > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				} else {
					playlist = loader.parse(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService gets the playlist here, before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// report NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Writes playlist to filename and reports SAVED or ERROR_SAVING by broadcast; a null playlist
	 * or a null or empty filename fails before anything is written.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field with one wrapping the playlist; onDestroy leaves this loader
		// alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
		return;
	}
	
	/**
	 * Sets the loader's state directly, from the main thread while the worker may still be
	 * reading; loader must not be null here, and both callers check this.
	 */
	private void cancelLoad()
	{
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	}
	
	/**
	 * Keeps the in-memory field, which broadcasts read, in step with the persisted copy, which
	 * readStatus reads; call it before broadcastError so the broadcast carries the new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEd = sharedPrefs.edit();
			
			if (prefsEd != null) {
				prefsEd.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after this sees the new
				// value.
				prefsEd.commit();
			}
		}
	}

	/**
	 * filename and playlistId are added only when non-null, so receivers must allow for either
	 * extra being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
