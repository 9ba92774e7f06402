package com.dorrizo.petterapps.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, metadata and tracks (one {@link AudioItem} per entry).
 */
class Playlist {
    String id;
    String name;
    String title;
    String author;
    String description;
    String category;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from, and saves one to, a JSON file in the app's files: the playlist
     * fields, the time it was saved ("timestamp") and its tracks.
     */
    static class PlaylistLoader {

        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED on the main thread while load may run on the worker thread. */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; content that is not a
         * playlist leaves the loader FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
                loaded.title = json.optString("title", null);
                loaded.author = json.optString("author", null);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.getString("url"), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist to the file with the current time as its timestamp.
         */
        void save(Context context, String filename) throws IOException {
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                text = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("timestamp", timestamp).put("tracks", tracks).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
     */
    static class PlaylistExpander {
        String title;
        String author;
        String description;
        String category;
        /** Set to CANCELLED by cancel on the main thread while addTracks runs on the worker thread. */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private final Playlist playlist;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Adds one track per index of the arrays; stops early when cancelled. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        Playlist build() {
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            return playlist;
        }
    }
}
