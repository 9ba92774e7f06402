package com.dorrizo.petterapps.music;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.dorrizo.petterapps.music.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by key (the download URL), oldest first. Past the capacity the oldest item is
 * dropped and its downloaded file deleted. The main thread changes a map while AudioCacheSaver
 * writes it on a worker thread, so every access holds the map's lock.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Shared empty map. Its capacity is 0, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheListener listener;
    public DeleteCallback deleteCallback;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            final CacheItem item = eldest.getValue();
            if (item.downloaded) {
                final String path = pathOf(item);
                final boolean success = new File(path).delete();
                if (deleteCallback != null) {
                    deleteCallback.onFileDeleted(eldest.getKey(), path, success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteCallback callback) {
        this.capacity = capacity;
        this.deleteCallback = callback;
    }

    /**
     * The folder downloads go to: an app folder in the public Music directory.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
    }

    private String pathOf(CacheItem item) {
        return getDirectory() + File.separator + item.fileName;
    }

    /**
     * The item of key, added as a new item when there is none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Adds the items of other, replacing items of the same key.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheStatus status) {
        final CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * The full path of the item's file, or "" when it has no file name.
     */
    public synchronized String getPath(String key) {
        final CacheItem item = getItem(key);
        return item.fileName.length() > 0 ? pathOf(item) : "";
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * A file name for key from the URL's last path segment, made unique with a number: no other
     * item of this map uses it, and no file of another item is in the directory under that name.
     */
    public synchronized String generateFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;
        for (int i = 1; isFileNameTaken(key, fileName); i++) {
            fileName = base + "-" + i + extension;
        }
        return fileName;
    }

    private boolean isFileNameTaken(String key, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return !fileName.equals(getItem(key).fileName) && new File(getDirectory(), fileName).exists();
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Writes the items to the app file fileName as a JSON array, oldest first.
     */
    synchronized void writeFile(Context context, String fileName) throws IOException, JSONException {
        final JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                    .put("downloaded", item.downloaded).put("fileName", item.fileName).put("progress", item.progress));
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads a map written by writeFile. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException, JSONException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final CacheItem item = new CacheItem();
            item.status = CacheStatus.valueOf(object.getString("status"));
            item.downloaded = object.getBoolean("downloaded");
            item.fileName = object.getString("fileName");
            item.progress = object.getInt("progress");
            map.items.put(object.getString("key"), item);
        }
        return map;
    }
}
