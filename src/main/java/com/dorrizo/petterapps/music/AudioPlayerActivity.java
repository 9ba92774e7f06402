/*
 * Connects the playlist grid to two services. PlaylistManager loads the playlist and answers with
 * local broadcasts that refill items. AudioCacheService is both started and bound, and the
 * resulting cacheManager backs the long-press menu and local file paths. cacheManager is null
 * until the binding connects, and every use of it here checks for that first. Track info is read
 * on a plain thread by a TrackLoader, and results come back to the main thread through
 * runOnUiThread. They show in managed dialog 2 (info) or dialog 3 (waiting).
 */
package com.dorrizo.petterapps.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: shows the playlist in a grid and offers, per item, its track info (tap) and its
 * download into the audio cache, the cancel of that download and the delete of the download
 * (long-press menu).
 */
public class AudioPlayerActivity extends Activity {
    /**
     * App file names: the playlist is loaded from and saved to the first, and the second is made
     * the active cache once the cache manager is bound.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String CACHE_FILENAME = "audio_cache.json";

    /**
     * None of these fields is assigned in this class. refreshAudioInfo turns infoArtist through
     * infoUrl into dialog 2's text, and onCreateDialog uses infoTitle as its title.
     */
    String trackInfoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoBitrate;
    String infoUrl;
    boolean trackInfoReady;
    /**
     * Message of dialog 2. onCreateDialog reads it only when it builds the dialog, so a new value
     * shows only after prepareAudioInfoDialog removes the cached one.
     */
    private String audioInfo = "";
    /**
     * Only the newest loader is held here, and clearTrackInfoTask drops it.
     */
    private TrackLoader trackInfoTask;

    /**
     * Backs the adapter and is indexed by adapter position, which also serves as the group id of
     * each context-menu entry.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private final PlaylistAdapter adapter = new PlaylistAdapter();
    /**
     * Null until onServiceConnected, and again after onServiceDisconnected.
     */
    CacheManager cacheManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both take the else branch, which copies PlaylistManager's
            // current playlist and skips the refresh while that is null.
            if (PlaylistManager.PLAYLIST_NOT_LOADED_EVENT.equals(intent.getAction())) {
                // No saved playlist: expand a base playlist from the resource arrays and save it
                PlaylistManager.setCurrentPlaylist(new Playlist("default", getString(R.string.app_name)));
                // The save target is the same file name onCreate asks PlaylistManager to load.
                Intent expand = new Intent(PlaylistManager.ACTION_EXPAND, null, context, PlaylistManager.class);
                expand.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
                expand.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
                expand.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expand.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                expand.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                expand.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else if (PlaylistManager.getCurrentPlaylist() != null) {
                // Clearing and refilling the same list keeps the adapter's reference valid;
                // notifyDataSetChanged redraws every cell because any position may have changed.
                items.clear();
                items.addAll(PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // An unchecked cast: it holds only when the bound service returns a ServiceBinder of a
            // CacheManager from this process.
            cacheManager = ((ServiceBinder<CacheManager>) service).getService();
            // Done as soon as the manager exists, so no menu action can reach it before the active
            // cache is set.
            cacheManager.setActiveCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this the null checks hide the download entries and ignore menu clicks.
            cacheManager = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        RecyclerView list = findViewById(R.id.playlist);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(adapter);

        // Registered before startService so that the answer to the load finds a receiver in place.
        IntentFilter filter = new IntentFilter(PlaylistManager.PLAYLIST_LOADED_EVENT);
        filter.addAction(PlaylistManager.PLAYLIST_EXPANDED_EVENT);
        filter.addAction(PlaylistManager.PLAYLIST_NOT_LOADED_EVENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

        // Started as well as bound, so the service keeps running after unbindService in onDestroy.
        Intent cache = new Intent("com.example.music.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cache);
        bindService(cache, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Dialog 3 waits while a TrackLoader reads the item's audio, the cached copy when there is one.
     */
    void showTrackInfo(final AudioItem item) {
        showDialog(3);
        String url = item.url;
        if (cacheManager != null && cacheManager.isItemDownloaded(item.url)) {
            url = "file://" + cacheManager.getItemPath(item.url);
        }
        final TrackLoader loader = new TrackLoader(url, new AudioItemTrackInfoListener(this, item));
        // Replaces any earlier loader in the field without stopping it.
        trackInfoTask = loader;
        // load runs off the main thread; only a false result is sent back here, through
        // runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                if (!loader.load()) {
                    runOnUiThread(new TrackInfoErrorTask(AudioPlayerActivity.this));
                }
            }
        }.start();
    }

    /**
     * Called on the loader's thread: the tag's artist, album and genre go to dialog 2 on the main
     * thread; audio with no readable tag shows the title and URL only.
     */
    void setTrackInfo(final AudioItem item, TrackData trackData) {
        // Stays null when there are no tag bytes or mp3agic rejects them; both cases show the
        // title-and-URL dialog.
        ID3v2 tag = null;
        try {
            if (trackData.tag != null) {
                tag = ID3v2TagFactory.createTag(trackData.tag);
            }
        } catch (NoSuchTagException | UnsupportedTagException | InvalidDataException e) {
            // shown as audio with no tag
        }
        if (tag == null) {
            runOnUiThread(new EmptyAudioInfoDialogTask(this, item));
            return;
        }
        // The tag is read on the loader's thread; only the finished TrackInfo crosses to the main
        // thread.
        final TrackInfo trackInfo = new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AudioInfoDialogCallback(AudioPlayerActivity.this, item).onTrackInfo(trackInfo);
            }
        });
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * Builds the text of dialog 2 from the info fields, leaving out the empty ones.
     */
    void refreshAudioInfo() {
        StringBuilder text = new StringBuilder();
        appendInfo(text, R.string.info_artist, infoArtist);
        appendInfo(text, R.string.info_album, infoAlbum);
        appendInfo(text, R.string.info_genre, infoGenre);
        appendInfo(text, R.string.info_bitrate, infoBitrate);
        appendInfo(text, R.string.info_url, infoUrl);
        audioInfo = text.toString();
    }

    /**
     * Skips null and empty values: with only infoArtist set to X, the text is the artist label,
     * then ": X" and a newline.
     */
    private void appendInfo(StringBuilder text, int labelId, String value) {
        if (value != null && value.length() > 0) {
            text.append(getString(labelId)).append(": ").append(value).append('\n');
        }
    }

    /**
     * Drops the dialog 2 that was built for an earlier item, so that showDialog builds it anew.
     */
    void prepareAudioInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are cached by id, so dialog 2 keeps the title and message it was built
        // with until removeDialog(2).
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(audioInfo)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.reading_track_info).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Clicks made before the binding connects return false, leaving the menu item unhandled.
        if (cacheManager == null) {
            return false;
        }
        // The group id is the adapter position read when the menu was built, and it indexes items
        // as they stand now.
        AudioItem item = items.get(menuItem.getGroupId());
        if (menuItem.getItemId() == R.id.download) {
            cacheManager.downloadItem(item.url);
        } else if (menuItem.getItemId() == R.id.cancel_download) {
            cacheManager.cancelDownload(item.url);
        } else if (menuItem.getItemId() == R.id.delete_download) {
            cacheManager.deleteItem(item.url);
        }
        return true;
    }

    private final class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The root of simple_list_item_1 is a TextView, which the cast in onBindViewHolder
            // relies on.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Both listeners are replaced on every bind, so a recycled view acts on the item of
            // its latest bind.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTrackInfo(item);
                }
            });
            holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // Read when the menu opens rather than captured at bind time, so it matches
                    // the view's current place in items.
                    int position = holder.getAdapterPosition();
                    menu.setHeaderTitle(item.title);
                    if (cacheManager == null) {
                        return;
                    }
                    // Queued or downloading items offer cancel instead of download; a downloaded
                    // item also gets delete, so a finished item shows both download and delete.
                    CacheItem.CacheStatus status = cacheManager.getCacheItem(item.url).status;
                    if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(position, R.id.cancel_download, 0, R.string.cancel_download);
                    } else {
                        menu.add(position, R.id.download, 0, R.string.download);
                    }
                    if (cacheManager.isItemDownloaded(item.url)) {
                        menu.add(position, R.id.delete_download, 0, R.string.delete_download);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
