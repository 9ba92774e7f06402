/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the operation from an intent action built on ACTION_PREFIX. Every state change goes
 * through setStatus, which stores it both in the volatile status field and in private
 * SharedPreferences, so static helpers such as getStatus can read it through any ContextWrapper.
 * Results are packed into intents handed to the LocalBroadcastManager field. A successful load or
 * expand also replaces the static currentPlaylist that later EXPAND and SAVE requests work on. A
 * CANCEL intent is caught in onStartCommand on the main thread, which flags the loader, the
 * expander and the cancelled field; the worker checks these after each step.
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
public class Audioplayer_1590531661_48281d88ff_PlaylistManager extends IntentService
{
	/**
	 * Extra keys read from request intents. EXPAND takes four array resource ids plus an optional
	 * filename and save flag.
	 */
	private static final String EXTRA_FILENAME = "com.dorrizo.petterapps.music.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorrizo.petterapps.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dorrizo.petterapps.music.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dorrizo.petterapps.music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorrizo.petterapps.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorrizo.petterapps.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorrizo.petterapps.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Actions of the result intents, which receivers use to tell outcomes apart. The error and
	 * not-loaded intents also carry the status name under EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dorrizo.petterapps.music.Audioplayer_1590531661_48281d88ff.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorrizo.petterapps.music.Audioplayer_1590531661_48281d88ff.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorrizo.petterapps.music.Audioplayer_1590531661_48281d88ff.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dorrizo.petterapps.music.Audioplayer_1590531661_48281d88ff.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dorrizo.petterapps.music.Audioplayer_1590531661_48281d88ff.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.dorrizo.petterapps.music.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dorrizo.petterapps.music.PlaylistManager.extra.PLAYLIST_ID";

	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_PREFIX = "com.dorrizo.petterapps.music.Audioplayer_1590531661_48281d88ff.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	/**
	 * Name of the SharedPreferences file that holds the persisted status under the key STATUS.
	 */
	private static final String STATUS_KEY = "com.dorrizo.petterapps.music.Audioplayer_1590531661_48281d88ff.PlaylistManager";
	
	/**
	 * Written from onStartCommand on the main thread and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status. broadcastError reads it, so each path sets the status
	 * before building an error intent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns UNKNOWN when the key was never written. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(STATUS_KEY, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			retVal = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return retVal;		
	}
	static boolean isExpanding(ContextWrapper c) { return getStatus(c) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Replaced for each load, save and expand. onStartCommand and onDestroy reach the running
	 * instance through these fields to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		saveStatus("STATUS", value);
	}	
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sp = getSharedPreferences(STATUS_KEY, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString(key, value.name());
				// commit writes synchronously, which is acceptable because setStatus is only
				// called from onHandleIntent on the worker thread.
				ed.commit();
			}
		}
	}
	
	/**
	 * Static, so it outlives each service instance. EXPAND and SAVE read it, and it is replaced
	 * only by a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }
	
	public Audioplayer_1590531661_48281d88ff_PlaylistManager()
	{
		super("Audioplayer_1590531661_48281d88ff_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the playlist from the
	 * given file, regardless of its age.
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audioplayer_1590531661_48281d88ff_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
		// used when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, stale data, a missing file or an I/O error. On cancel the
	 * status stays LOADING; on failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge)
	{
		Playlist retVal = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			// here we try to load the specified playlist		
			try
			{
				// Taken before loading, so the age is measured from the time of the request.
				long timeStamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// retVal will be null!
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{				
					// Example: with maxAge 86,400,000 ms and a loader timestamp 90,000,000 ms old,
					// age exceeds maxAge and the result is STALE. A negative age, from a saved
					// timestamp later than now, is also treated as stale.
					long age = timeStamp - loader.timeStamp;
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						// no playlist is loaded in this case either
					}
					else
					{
						retVal = loader.getPlaylist(this);				
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent installs the playlist
						// as currentPlaylist and builds the loaded intent.
						AudioService.onPlaylistLoaded(retVal);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// retVal stays null
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// something went wrong..
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return retVal;
	}

	private void savePlaylist(Playlist playlist, final String playlistFilename)
	{
		// If there is no playlist, or the filename is null or empty, nothing is written and the
		// status becomes ERROR_SAVING.
		if ((playlist != null) && (playlistFilename != null) && (!"".equals(playlistFilename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the shared field makes it visible to onDestroy, which
			// leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			else
			{
				try
				{
					loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
				
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}		
	}
		
	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(i);
	}
	
	/**
	 * Either argument may be null and is then left out of the intent. The status extra reflects
	 * whatever setStatus stored last.
	 */
	private void broadcastError(final String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		broadcastManager.a(i);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, because every result path passes its intent to
		// this field.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	@Override
	public void onDestroy()
	{
		// Only a load or an expansion is cut short here, so a save in progress is not interrupted
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;		
		
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
				
		super.onDestroy();
	}	

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms, one day, when the extra is missing.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFilename, maxAge);
					// Checked after loading because onStartCommand can set these flags while
					// loadPlaylist runs. Cancellation takes precedence over any playlist that was
					// produced.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// cancelled!
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist != null) {
						Intent i = new Intent();
						if (playlist != null) {
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, playlistFilename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.a(i);
						}					
					} else {
						// The status extra tells receivers why nothing was loaded, for example
						// STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastManager.a(i);
					}
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist pl = currentPlaylist;
				if (pl == null)
				{
					// we don't have a playlist to expand!!!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Kept so that the error intents can name the playlist whose expansion failed.
					String currentPlaylistFilename = pl.id;
					
					// All four ids default to 0 and each is passed to getStringArray, so callers
					// must supply every one of them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean willSaveAfterExpanding = false;
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);				
					// A missing filename gives null, which is not equal to the empty string, so it
					// still passes this test; savePlaylist then rejects it with ERROR_SAVING.
					willSaveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist playlist = null;

					if (cancelled)
					{
						// cancelled!
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);

								// Copying shuffle, repeat, current track and position carries the
								// playback state into the expanded playlist.
								expander.shuffleMode = pl.shuffleMode;
								expander.repeatMode = pl.repeatMode;
								expander.currentTrack = pl.currentTrack;
								expander.currentPosition = pl.currentPosition;
								playlist = expander.addTracks(filenames, titles, descs, types).build();
							}
						}
					}
					// onStartCommand may cancel the expander while addTracks or build runs, so
					// this is checked before the result is used.
					if (expander != null && expander.isCancelled()) {
						// cancelled!
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistFilename);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						Intent i = new Intent();
						if (playlist != null) {
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.a(i);
						}				 

						// The save runs only after the expanded playlist has been installed as
						// currentPlaylist and its intent handed on, so it writes the new playlist.
						if (willSaveAfterExpanding) {
							savePlaylist(playlist, playlistFilename);
						}
					} else { // expanded playlist is null
						// we couldn't expand the playlist!
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistFilename);
					}
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued for the worker, so a CANCEL takes effect
	 * even while an earlier request is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);		
	}
}
