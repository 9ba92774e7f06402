/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, choosing the work by intent action in onHandleIntent. Every step goes through setStatus,
 * which keeps the status in a volatile field and in shared preferences so other components can
 * poll it through readStatus and the is* helpers. Each outcome goes out as a local broadcast
 * carrying the status name, filename or playlist id. A successful load or expand replaces the
 * static currentPlaylist, which expand and save read, so those need an earlier load or
 * setCurrentPlaylist.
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
 * An {@link IntentService} subclass for handling background work.
 */
public class Audioplayer_1590531367_4417235241_PlaylistManager extends android.app.IntentService
{
	/**
	 * Actions and outgoing broadcasts share ACTION_PREFIX, which getActionPrefix exposes, while
	 * extras use the shorter EXTRA_PREFIX; senders and receivers must use these constants rather
	 * than retyped strings.
	 */
	private static final String ACTION_PREFIX = "com.dorrizo.petterapps.music.Audioplayer_1590531367_4417235241.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dorrizo.petterapps.music.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Preferences file in which setStatus stores the status name under STATUS_KEY and from which
	 * readStatus reads it back.
	 */
	public static final String PREFS_NAME = "com.dorrizo.petterapps.music.Audioplayer_1590531367_4417235241.PlaylistManager";
	public static final String STATUS_KEY = "STATUS";

	/**
	 * Static so it outlives each service instance, since an IntentService stops once its queue is
	 * empty; set by a successful load or expand and by setCurrentPlaylist, read by expand and
	 * save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel request in onStartCommand and not cleared anywhere in this class, so a
	 * later load with a filename, or an expand with a current playlist, handled by the same
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Audioplayer_1590531367_4417235241_PlaylistManager()
	{
		super("Audioplayer_1590531367_4417235241_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Builds an explicit ACTION_LOAD intent for this service; with a max age of 0 loadPlaylist
	 * skips its age test, so any file that reads without failure becomes FRESH.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590531367_4417235241_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // force reload every time

		return intent;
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
		// While status is SAVING, playlistLoader holds the writer made by savePlaylist and is left
		// alone; otherwise a running or pending loader is marked cancelled by setting its state,
		// and the expander through cancel().
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist;
				// A null filename gives an error broadcast without a filename extra, since
				// broadcastError skips null, while an empty string is sent as the extra; both
				// leave status ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); // status already set
					return;
				}

				// fail-safe "cancelled" check
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					// Reached after loadPlaylist returns, so a cancel arriving mid-read turns even
					// a freshly read playlist into CANCELLED_LOADING with no loaded broadcast.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING. EXTRA_STATUS tells them
				// apart.
				if (playlist == null) {
					// Broadcast an indication that a non-null & fresh playlist was NOT loaded from the file.
					Intent statusIntent = new Intent();
					statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra(EXTRA_STATUS, status.name());
					statusIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.a(statusIntent);
				}
				else {
					// Broadcast an indication that a non-null & fresh playlist was loaded from the file.
					broadcastPlaylistLoaded(playlist, filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the static can be replaced while this expand runs
				// without changing the playlist being expanded.
				final Playlist existingPlaylist = currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist = null;
				if (existingPlaylist != null) {
					playlistId = existingPlaylist.id;
					// All four resource ids must be supplied: a missing one defaults to 0, and
					// Resources.getStringArray throws Resources.NotFoundException for an id that
					// names no array, which nothing here catches.
					final int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because only the empty string is excluded;
					// with the flag set, savePlaylist then rejects it, leaving ERROR_SAVING and an
					// error broadcast without a filename.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// fail-safe check on "cancelled"
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					}
					else if (existingPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field rather than a local so a cancel in onStartCommand,
							// or onDestroy, can reach it while addTracks runs.
							playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id,
									existingPlaylist.name);
							if (playlistExpander != null) {
								final String[] trackFiles = res.getStringArray(tracksResId);
								final String[] trackTitles = res.getStringArray(titlesResId);
								final String[] trackDescriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = existingPlaylist.author;
								playlistExpander.artworkUrl = existingPlaylist.artworkUrl;
								playlistExpander.description = existingPlaylist.description;
								playlistExpander.link = existingPlaylist.link;
								newPlaylist = playlistExpander.addTracks(trackFiles,
										trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}

					// fail-safe check on "cancelled" status
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					}

					// newPlaylist stays null when getResources returns null or build yields null,
					// which ends as ERROR_EXPANDING with the old playlist's id.
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist before broadcastPlaylistExpanded
						// replaces currentPlaylist.
						AudioService.onPlaylistExpanded(newPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						if (saveAfterExpanding) {
							// Saving comes after the expanded broadcast, so receivers get EXPANDED
							// first and the status then moves on to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The local of the same name shadows the static field; savePlaylist gets null and
				// reports ERROR_SAVING when nothing has been loaded, expanded or set.
				final Playlist currentPlaylist = Audioplayer_1590531367_4417235241_PlaylistManager.currentPlaylist;
				savePlaylist(currentPlaylist, filename); // resets status to Saving, Saved or Error_Saving
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread before super queues the intent, so a cancel
			// reaches work already running on the worker thread instead of waiting behind it; the
			// cancel intent is still queued and later hits the empty branch in onHandleIntent.
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file reads without cancel or failure and passes the age
	 * test; every other path returns null and leaves its reason in status.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try
			{
				// Taken before readFile so the time spent reading is not counted in the age.
				final long lastModified = System.currentTimeMillis();
				playlistLoader.readFile(this, filename);
				// A cancelled read leaves the status at LOADING and a failed read sets ERROR_LOADING;
				// both return null.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// With the default max age of 86400000, a loader lastModified 2 hours before
					// now gives age 7200000 and FRESH, 2 days before gives 172800000 and STALE,
					// and a lastModified later than now gives a negative age and STALE unless
					// maxAge is 0 or less.
					final long age = lastModified - playlistLoader.lastModified;
					// if 'maxAge' is 0, that means reload every time
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent
						// broadcasts it and sets currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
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

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Reuses the playlistLoader field for the writer, which onDestroy leaves alone while
		// status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		boolean saved = false;
		// Only an IOException from writeFile leads to ERROR_SAVING; SAVED is set before the
		// broadcast so a receiver calling readStatus already sees it.
		try {
			playlistLoader.writeFile(this, filename);
			saved = true;
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers call setStatus first; a null filename
	 * or id leaves that extra out, so getStringExtra on the receiver returns null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.a(intent);
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
	{
		if (playlist != null) { // already checked elsewhere
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast so a receiver calling getCurrentPlaylist gets the playlist
			// just announced; the expanded broadcast below does the same.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.a(intent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist newPlaylist)
	{
		if (newPlaylist != null) { // already checked elsewhere
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = newPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcaster.a(intent);
		}
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.a(intent);
	}

	private void setStatus(final PlaylistStatus status)
	{
		// commit() writes synchronously, so once setStatus returns, readStatus in the same process
		// sees the new value.
		this.status = status;
		persistStatus(STATUS_KEY, status);
	}

	private void persistStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// A missing key gives UNKNOWN; a stored string that matches no PlaylistStatus constant
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// These checks read the persisted status, not the field, so callers need only a
		// ContextWrapper and no reference to the service.
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
