/*
 * Tracks per-URL cache state in an access-ordered map, so the least recently touched entry is
 * evicted first and its downloaded file is removed through FileDeleter. Public methods lock on the
 * map object, but setStatus calls the status listener after leaving the lock. write and read give
 * a versioned binary form that keeps the recency order, so a map read back evicts in the same
 * order.
 */
package com.mivorio.dev614087.app1011310;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by internet source. Downloaded files lie in the cache directory. When the map
 * holds more than maxItems, the least recently used item is dropped and its file deleted.
 * AudioCacheLoader and AudioCacheSaver read and write the map with read and write.
 */
public class AudioCacheMap {

    /**
     * With a limit of 0 every insert is evicted at once, so this map stays empty and item writes
     * to it are lost.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);
    /**
     * Written first and checked first by read; any other value makes read fail.
     */
    private static final int FORMAT_VERSION = 1;

    public interface MapDeleteListener {
        void onFileDeleteResult(String fromUrl, String path, boolean success);
    }

    // Told of every status set on an item.
    CacheManager.StatusListener statusListener;
    // Told of the files deleted for dropped items.
    MapDeleteListener deleteListener;
    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxItems, MapDeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
        // The third argument orders entries by access, so get and put move a key to the newest end
        // and iteration runs from least to most recent.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insert: with maxItems 2, adding a third key evicts the least
                // recently used one.
                if (size() <= AudioCacheMap.this.maxItems) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        // Only items marked downloaded that hold a file name have a file to delete; the listener
        // is read when the delete finishes, not when it starts.
        if (item.downloaded && item.fileName.length() > 0) {
            final String path = new File(getCacheDirectory(), item.fileName).getPath();
            new FileDeleter(new FileDeleter.DeleteResultCallback() {
                @Override
                public void deleteFileDone(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onFileDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    // The item of the key, added when missing.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // This insert can evict the eldest entry and delete its file.
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String key) {
        // containsKey does not count as access, so asking leaves the order unchanged.
        return items.containsKey(key);
    }

    /**
     * @return the item of the key, or an empty item when the key is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        // get counts as access and moves a tracked key to the newest end; the empty item returned
        // for an untracked key is not stored.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Copied to a local so that a listener cleared on another thread between the check and the
        // call cannot cause a null call.
        CacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).downloaded = cached;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        // Size and status are set under separate locks, so a reader can see the new size with the
        // old status.
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * @return the path of the key's file in the cache directory, or "" when it has none.
     */
    public synchronized String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getCacheDirectory(), fileName).getPath() : "";
    }

    /**
     * Keeps the file name of a path in the cache directory as the key's file.
     */
    public synchronized void setFilePath(String key, String path) {
        // Only the name is kept: "/any/dir/a.mp3" is stored as "a.mp3" and read back by
        // getFilePath inside the cache directory.
        item(key).fileName = new File(path).getName();
    }

    /**
     * @return the path in the cache directory that a download of the key goes to. The same key
     *         always gives the same path.
     */
    public String generateFilePath(String key) {
        // The hex hash keeps apart two URLs whose guessed names match, unless their hashes are
        // equal.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getCacheDirectory(), name).getPath();
    }

    public String getTempPath(String key) {
        return generateFilePath(key) + ".tmp";
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev614087.app1011310/cache/audio").getPath();
    }

    /**
     * Folds the items of the other map into this one. Where both hold a key, the other's item wins.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // The other map's entries are copied under its lock and then added under this one, so
            // the two locks are never held together. The item objects are shared rather than
            // copied, and each put may evict an entry and delete its file.
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the items, least recently used first.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        // The stream is flushed but not closed; the caller owns it.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeInt(item.size);
        }
        out.flush();
    }

    /**
     * Reads a map written by write, with the default cache size and no listeners.
     * @throws IOException when the stream does not hold a map.
     */
    public static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown audio cache format");
        }
        // Entries come back in the order written, least recent first, so recency survives a round
        // trip; when the file holds more than the default size, the oldest entries are evicted as
        // they are read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException ex) {
                throw new IOException("Unknown cache status", ex);
            }
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            item.size = in.readInt();
        }
        return map;
    }
}
