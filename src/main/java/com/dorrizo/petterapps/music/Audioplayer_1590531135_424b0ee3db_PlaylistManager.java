/*
 * Runs playlist work on a background worker thread: loading from a file, building an expanded
 * playlist from string-array resources, and saving to a file. Each step's status is kept in a
 * field and also written to shared preferences. Results go out as local broadcasts. onHandleIntent
 * picks the branch from the intent action and handles one queued intent at a time. CANCEL is acted
 * on in onStartCommand, which runs on the main thread, so it can flag the loader or expander while
 * a request is still running. The static current playlist carries the result of LOAD or EXPAND
 * into later EXPAND and SAVE requests.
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

public class Audioplayer_1590531135_424b0ee3db_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives one service instance; it is set only after a successful load or expand,
   * and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last value persisted by setStatus; broadcasts report it and onDestroy checks it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1590531135_424b0ee3db_PlaylistManager()
  {
    super("Audioplayer_1590531135_424b0ee3db_PlaylistManager");
  }
  
  /**
   * Sets the max age to 0, which turns off the staleness test in load, because that test needs a
   * positive age; without the extra, onHandleIntent defaults to one day.
   */
  static Intent loadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.dorrizo.petterapps.music.Audioplayer_1590531135_424b0ee3db.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1590531135_424b0ee3db_PlaylistManager.class);
    localIntent.putExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null on a stale, missing, unreadable, cancelled or failed file. A cancelled header read
   * returns null without changing the status; a failed one sets ERROR_LOADING.
   */
  private Playlist load(String paramString, long paramLong)
  {
    // The loader is stored in the field so a CANCEL or onDestroy can mark it cancelled while
    // readHeader or readPlaylist is running.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l = System.currentTimeMillis();
        this.loader.readHeader(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Age is the current time minus the header timestamp; for example, now 10,000 with
          // timestamp 4,000 gives 6,000, which with a max age of 5,000 is STALE, and a negative
          // age counts as stale too.
          long l2 = l - this.loader.timestamp;
          // A file dated in the future or older than the allowed age is stale
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          // The body is read only after the header passed the cancel, failure and age checks;
          // AudioService is told before the method returns.
          localPlaylist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Both exception paths end here: the status is recorded and null is returned.
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Gives UNKNOWN when no STATUS key is stored; a stored string that is not an enum name makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.dorrizo.petterapps.music.Audioplayer_1590531135_424b0ee3db.PlaylistManager", 0);
    PlaylistStatus localPlaylistStatus2;
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus2 = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    } else {
      localPlaylistStatus2 = localPlaylistStatus1;
    }
    return localPlaylistStatus2;
  }
  
  /**
   * Prefix for broadcast actions; it is the shared-preferences file name followed by a dot.
   */
  public static String getPrefix()
  {
    return "com.dorrizo.petterapps.music.Audioplayer_1590531135_424b0ee3db.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * The preferences write is a synchronous commit, so readStatus callers see the new value as soon
   * as this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    writeStatus("STATUS", paramPlaylistStatus);
  }
  
  /**
   * Carries the current status name so receivers can tell which failure happened; filename and id
   * are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(getPrefix() + "broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These status helpers need no service instance; they read the persisted status, so they reflect
   * the latest setStatus call.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any broadcast, which holds because onCreate runs before any intent is
    // handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // The loader is not cancelled while saving, since save reuses the loader field for the writer.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.dorrizo.petterapps.music.Audioplayer_1590531135_424b0ee3db.PlaylistManager.action.LOAD".equals(str))
      {
        // LOADING is written before the filename is validated, so isLoadingOrExpanding is true for
        // the whole request.
        setStatus(PlaylistStatus.LOADING);
        String localFileName = paramIntent.getStringExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.FILENAME");
        long l = paramIntent.getLongExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty filename ends the request with ERROR_LOADING and never calls load.
        if ((localFileName == null) || ("".equals(localFileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(localFileName, null);
          return;
        }
        Playlist localPlaylist = load(localFileName, l);
        // Cancellation is checked after load and overrides whatever status load set, whether it
        // came from the CANCEL flag or the loader's or expander's own state.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(localFileName, null);
          return;
        }
        // The playlist becomes current before the broadcast, so receivers that call
        // getCurrentPlaylist get the new one.
        if (localPlaylist != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          setCurrentPlaylist(localPlaylist);
          localIntent.putExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.FILENAME", localFileName);
          localIntent.putExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          this.broadcastManager.sendBroadcast(localIntent);
          return;
        }
        // Reached for a null result without cancellation; the STATUS extra carries what load set,
        // such as STALE or NOT_FOUND.
        Intent localIntent = new Intent();
        localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.STATUS", this.status.name());
        localIntent.putExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.FILENAME", localFileName);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      if ("com.dorrizo.petterapps.music.Audioplayer_1590531135_424b0ee3db.PlaylistManager.action.EXPAND".equals(str))
      {
        // EXPAND builds on the current playlist; when there is none, it falls to ERROR_EXPANDING
        // with no filename or id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist = currentPlaylist;
        if (localPlaylist != null)
        {
          String str1 = localPlaylist.id;
          boolean bool = false;
          // A missing resource id defaults to 0, which is not a valid resource, so getStringArray
          // would throw Resources.NotFoundException.
          int m = paramIntent.getIntExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.FILES_RES_ID", 0);
          int n = paramIntent.getIntExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.TITLES_RES_ID", 0);
          int i1 = paramIntent.getIntExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int i2 = paramIntent.getIntExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str2 = paramIntent.getStringExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.FILENAME");
          // Saving after expanding needs the flag and a non-empty filename; a null filename passes
          // this test, and save then reports ERROR_SAVING.
          if ((!"".equals(str2)) && (paramIntent.getBooleanExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            bool = true;
          }
          Playlist localExpanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist.id);
            localExpanded = null;
            return;
          }
          else if (localPlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              // Stored in the field so CANCEL can stop it; it takes the id, name and shared
              // metadata of the current playlist.
              this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(m);
                String[] arrayOfString2 = localResources.getStringArray(n);
                String[] arrayOfString3 = localResources.getStringArray(i1);
                String[] arrayOfString4 = localResources.getStringArray(i2);
                Playlist.PlaylistExpander localExpander = this.expander;
                localExpander.artist = localPlaylist.artist;
                localExpander.genre = localPlaylist.genre;
                localExpander.album = localPlaylist.album;
                localExpander.coverArt = localPlaylist.coverArt;
                // The four arrays are passed in this order: files, titles, descriptions, track
                // types.
                localExpanded = localExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localExpanded = null;
              }
            }
            else
            {
              localExpanded = null;
            }
          }
          else
          {
            localExpanded = null;
          }
          // A cancelled expander wins over any result that was built.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str1);
            return;
          }
          if (localExpanded != null)
          {
            // AudioService is told before the expanded playlist replaces the current one and
            // before the broadcast.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localExpanded);
            Intent localIntent = new Intent();
            localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            setCurrentPlaylist(localExpanded);
            localIntent.putExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.PLAYLIST_ID", localExpanded.id);
            this.broadcastManager.sendBroadcast(localIntent);
            if (bool)
            {
              // The save runs on this same worker thread before the next queued intent.
              save(localExpanded, str2);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str1);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.dorrizo.petterapps.music.Audioplayer_1590531135_424b0ee3db.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; a null playlist or an empty filename gives
        // ERROR_SAVING.
        save(currentPlaylist, paramIntent.getStringExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL has no work here; it was already handled in onStartCommand.
      if (!"com.dorrizo.petterapps.music.Audioplayer_1590531135_424b0ee3db.PlaylistManager.action.CANCEL".equals(str)) {}
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Runs on the main thread even while the worker is busy, so flags set here reach the running
    // request; the intent is still queued by super.
    if ((paramIntent != null) && ("com.dorrizo.petterapps.music.Audioplayer_1590531135_424b0ee3db.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.dorrizo.petterapps.music.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  /**
   * Puts the playlist in a new loader in the field, which onDestroy leaves alone while the status
   * is SAVING.
   */
  private void save(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        // An IOException during the write falls through to ERROR_SAVING below.
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * The key is always STATUS from setStatus, and the value is the enum name that readStatus
   * parses.
   */
  private void writeStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.dorrizo.petterapps.music.Audioplayer_1590531135_424b0ee3db.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
}
