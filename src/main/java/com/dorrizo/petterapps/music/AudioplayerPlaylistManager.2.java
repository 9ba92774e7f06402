/*
 * Background service that loads, expands and saves playlists one request at a time and reports
 * each outcome by local broadcast. onHandleIntent dispatches on the intent's action and sets a
 * status. It then calls loadPlaylist or savePlaylist, or builds an expanded playlist from four
 * string-array resources. The last loaded or expanded playlist sits in a static field shared with
 * callers, and expand and save requests work on it, so a load or setLoadedPlaylist must come
 * first. Every status change is also persisted to shared preferences, which the static helpers
 * read. Cancel intents are caught in onStartCommand on the main thread and flag the running loader
 * and expander.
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

public class AudioplayerPlaylistManager extends IntentService
{
	/**
	 * Static so it outlives service instances and is visible to callers without a running service;
	 * EXPAND and SAVE requests read it.
	 */
	private static Playlist loadedPlaylist = null;
	
	private static final String ACTION_PREFIX =
			"com.dorrizo.petterapps.music.Audioplayer_1590531464_29c3d6b08a.PlaylistManager.";
	
	private static final String PREFERENCES_NAME =
			"com.dorrizo.petterapps.music.Audioplayer_1590531464_29c3d6b08a.PlaylistManager";
	
	private static final String LOAD_ACTION =
			"com.dorrizo.petterapps.music.Audioplayer_1590531464_29c3d6b08a.PlaylistManager.action.LOAD";
	
	private static final String FILES_RES_ID_EXTRA =
			"com.dorrizo.petterapps.music.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String TITLES_RES_ID_EXTRA =
			"com.dorrizo.petterapps.music.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String DESCRIPTIONS_RES_ID_EXTRA =
			"com.dorrizo.petterapps.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String TRACK_TYPES_RES_ID_EXTRA =
			"com.dorrizo.petterapps.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String SAVE_AFTER_EXPANDING_EXTRA =
			"com.dorrizo.petterapps.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String SAVE_ACTION =
			"com.dorrizo.petterapps.music.Audioplayer_1590531464_29c3d6b08a.PlaylistManager.action.SAVE";
	
	private static final String EXPAND_ACTION =
			"com.dorrizo.petterapps.music.Audioplayer_1590531464_29c3d6b08a.PlaylistManager.action.EXPAND";
	
	private static final String CANCEL_ACTION =
			"com.dorrizo.petterapps.music.Audioplayer_1590531464_29c3d6b08a.PlaylistManager.action.CANCEL";
	
	private static final String FILENAME_EXTRA =
			"com.dorrizo.petterapps.music.PlaylistManager.extra.FILENAME";
	
	private static final String MAX_AGE_MILLISECS_EXTRA =
			"com.dorrizo.petterapps.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String PLAYLIST_LOADED_ACTION =
			"com.dorrizo.petterapps.music.Audioplayer_1590531464_29c3d6b08a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String PLAYLIST_NOT_LOADED_ACTION =
			"com.dorrizo.petterapps.music.Audioplayer_1590531464_29c3d6b08a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String PLAYLIST_SAVED_ACTION =
			"com.dorrizo.petterapps.music.Audioplayer_1590531464_29c3d6b08a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String PLAYLIST_EXPANDED_ACTION =
			"com.dorrizo.petterapps.music.Audioplayer_1590531464_29c3d6b08a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String ERROR_ACTION =
			"com.dorrizo.petterapps.music.Audioplayer_1590531464_29c3d6b08a.PlaylistManager.broadcast.ERROR";
	
	private static final String STATUS_EXTRA =
			"com.dorrizo.petterapps.music.PlaylistManager.extra.STATUS";
	
	private static final String PLAYLIST_ID_EXTRA =
			"com.dorrizo.petterapps.music.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * One day in milliseconds, used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel intent in onStartCommand and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i =
				new Intent(LOAD_ACTION, null, context,
						AudioplayerPlaylistManager.class);
		
		i.putExtra(FILENAME_EXTRA, filename);
		
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
		// age is used; without this extra the one-day default applies.
		i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		
		return i;
	}
	
	/**
	 * Returns null on cancel, loader failure, staleness or an exception. On cancel the status is
	 * left as the caller set it; otherwise it becomes STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
			
			try
			{
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				// A cancelled loader returns null without touching the status, so the cancel check
				// in onHandleIntent decides what is reported.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					if (playlistLoader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// The clock was read before loading, so age counts from when the load began.
				// Example: a stamp 1000 ms before now with max age 86400000 gives age 1000 and the
				// playlist is used; a stamp later than now gives a negative age and counts as
				// stale.
				long age = now - playlistLoader.timestamp;
				
				// A saved playlist older than the allowed age is not used
				if (maxAgeMillisecs > 0 &&
						(age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					
					return playlist;
				}
				
				playlist = playlistLoader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND; any other IOException keeps
				// ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			setStatus(errorStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Lets other components query the persisted status without a service instance; a missing
	 * preferences object or key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME,
				android.content.Context.MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			String key = "STATUS";
			
			if (sharedPreferences.contains(key))
			{
				// putStatus stores PlaylistStatus.name(), so valueOf maps it back; valueOf throws
				// IllegalArgumentException on text that is not a constant name.
				status = PlaylistStatus.valueOf(sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips SAVING and goes straight to ERROR_SAVING
	 * with an error broadcast. An IOException ends the same way after its stack trace is printed.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null &&
				filename != null &&
				!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Assigning the field lets a cancel in onStartCommand reach this save, while onDestroy
			// leaves it alone because status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null)
			{
				return;
			}
			
			try
			{
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	/**
	 * The same value is persisted, so readStatus in any component sees each transition.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		putStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		
		intent.setAction(PLAYLIST_SAVED_ACTION);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(FILENAME_EXTRA, filename);
		
		broadcaster.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				PREFERENCES_NAME,
				android.content.Context.MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor ed = sharedPreferences.edit();
			
			if (ed != null)
			{
				ed.putString(key, status.name());
				// commit writes synchronously, so the status is stored before setStatus returns
				// and before any broadcast that follows.
				ed.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction(ERROR_ACTION);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Receivers get the status current at send time, for example ERROR_SAVING or
		// CANCELLED_LOADING.
		intent.putExtra(STATUS_EXTRA, status.name());
		
		if (filename != null)
		{
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last request any instance
	 * handled.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	public AudioplayerPlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1590531464_29c3d6b08a_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Created here because onCreate runs before any onHandleIntent, and every broadcast needs
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left running so destroying the service does not
		// cancel the save; a running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null &&
					(playlistLoader.isLoading() || playlistLoader.isSaving()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null &&
				(playlistExpander.isPreparing() || playlistExpander.isExpanding()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the IntentService worker thread, one queued intent at a time.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (LOAD_ACTION.equals(action))
			{
				// LOADING is persisted first so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation wins over any result: a playlist that did load is discarded and
					// CANCELLED_LOADING goes out as an error broadcast.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent resIntent = new Intent();
							
							resIntent.setAction(PLAYLIST_LOADED_ACTION);
							
							resIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The static field is set before the broadcast so receivers calling
							// getLoadedPlaylist get this playlist.
							loadedPlaylist = playlist;
							
							resIntent.putExtra(FILENAME_EXTRA, filename);
							
							resIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							
							broadcaster.sendBroadcast(resIntent);
						}
					}
					else
					{
						Intent resIntent = new Intent();
						
						resIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						
						resIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						resIntent.putExtra(STATUS_EXTRA, status.name());
						
						resIntent.putExtra(FILENAME_EXTRA, filename);
						
						broadcaster.sendBroadcast(resIntent);
					}
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the playlist kept by the last load, expansion or
				// setLoadedPlaylist; with none, the request ends in ERROR_EXPANDING with no id in
				// the broadcast.
				Playlist playlist = loadedPlaylist;
				
				if (playlist != null)
				{
					String playlistId = playlist.id;
					
					// Missing resource-id extras default to 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id it cannot find, so callers must pass
					// all four.
					int filesResId = intent.getIntExtra(
							FILES_RES_ID_EXTRA, 0);
					
					int titlesResId = intent.getIntExtra(
							TITLES_RES_ID_EXTRA, 0);
					
					int descriptionsResId = intent.getIntExtra(
							DESCRIPTIONS_RES_ID_EXTRA, 0);
					
					int trackTypesResId = intent.getIntExtra(
							TRACK_TYPES_RES_ID_EXTRA, 0);
					
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					
					// Only an empty filename turns saving off here; a null filename with the flag
					// set still reaches savePlaylist, which rejects it with ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename) &&
									intent.getBooleanExtra(
											SAVE_AFTER_EXPANDING_EXTRA, false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						Resources resources = this.getResources();
						
						if (resources != null)
						{
							// Stored in the field before tracks are added so a cancel arriving
							// meanwhile can reach it.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.description = playlist.description;
								
								playlistExpander.author = playlist.author;
								
								playlistExpander.imageUrl = playlist.imageUrl;
								
								playlistExpander.link = playlist.link;
								
								expandedPlaylist = playlistExpander.addTracks(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during addTracks is reported even if build returned a playlist.
					if (playlistExpander != null &&
							playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent resIntent = new Intent();
							
							resIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							
							resIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the loaded one, so a later SAVE
							// request writes the expanded version.
							loadedPlaylist = expandedPlaylist;
							
							resIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							
							broadcaster.sendBroadcast(resIntent);
						}
						
						if (saveAfterExpanding)
						{
							// Saving runs after the expanded broadcast, so status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = loadedPlaylist;
				
				String filename = intent.getStringExtra(
						FILENAME_EXTRA);
				
				savePlaylist(playlist, filename);
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy with an earlier request.
			if (CANCEL_ACTION.equals(intent.getAction()))
			{
				cancelled = true;
				
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels any loader or expander still active.
				stopSelf();
			}
		}
		
		// Passing to super queues the intent for onHandleIntent, where the CANCEL branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
