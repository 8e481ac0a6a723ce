/*
 * Keeps download and playback state per uri in an access-ordered LinkedHashMap whose
 * removeEldestEntry enforces the capacity. Setters create an entry on first use through item and
 * mark a change only when a value differs. write and read give the versioned binary form used by
 * the loader, saver and updater services. Reads through getItem count as use and move an entry to
 * the newest end.
 */
package com.mivorio.dev626263.app690063;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: uri -> CacheItem, least recently used first. Past its capacity the least
 * recently used entry is dropped together with its downloaded file, and deleteListener is told.
 * Every change of an entry moves lastChangeTime forward; a change of its status is also passed to
 * statusListener. Thread safe; the saver writes it on a
 * worker thread.
 */
public class AudioCacheMap {
    /**
     * Called after an evicted entry's file was deleted, with whether the delete succeeded.
     */
    public interface DeleteListener {
        void onDeleteComplete(String originalUri, String path, boolean success);
    }

    /** A marker for "no map" */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * Written first by write and checked by read; a file with any other number is rejected whole.
     */
    private static final int FORMAT = 1;

    public DeleteListener deleteListener;
    public StatusChangeListener statusListener;
    /** When an entry last changed (ms), 0 when none has */
    public volatile long lastChangeTime;
    private final int capacity;
    /**
     * The constructor argument true orders entries by access, so get and put move an entry to the
     * end and the eldest is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after every insertion. With capacity 2, the third distinct put evicts one
            // entry; capacity 0, as in EMPTY, evicts each entry as soon as it is added.
            if (size() <= capacity) {
                return false;
            }
            String path = eldest.getValue().fileName;
            // An entry with no path, or whose file is already gone, is dropped without calling the
            // listener.
            if (path != null && new File(path).exists()) {
                boolean success = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteComplete(eldest.getKey(), path, success);
                }
            }
            // The entry leaves the map even when its file could not be deleted.
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Inserting a blank entry for an unknown key can itself evict the least recently used entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        lastChangeTime = System.currentTimeMillis();
    }

    private void statusChanged(String key, CacheItem item) {
        changed(key, item);
        // The listener is copied into a local once, so it is checked and called as the same
        // object.
        StatusChangeListener listener = statusListener;
        if (listener != null) {
            listener.onChange(key, item.status);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key gives CacheItem.empty() and adds nothing. A known key counts as used and
     * moves to the newest end.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getState(String key) {
        return getItem(key).status;
    }

    public synchronized void setState(String key, CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        // An unchanged status neither moves lastChangeTime nor calls the listener.
        if (item.status != status) {
            item.status = status;
            statusChanged(key, item);
        }
    }

    /** The saved playback position in ms, -1 when there is none */
    public synchronized int getProgress(String key) {
        return getItem(key).progress;
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = item(key);
        if (item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    public synchronized void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setState(key, status);
    }

    public synchronized boolean hasFile(String key) {
        return getItem(key).filePresent;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = item(key);
        if (item.filePresent != downloaded) {
            item.filePresent = downloaded;
            changed(key, item);
        }
    }

    public synchronized void setFilePath(String key, String path) {
        CacheItem item = item(key);
        item.fileName = path;
        changed(key, item);
    }

    /** A known uri gives its file's path, an absolute path stays as it is, a name is taken in getDirectory() */
    public synchronized String getFilePath(String uriOrName) {
        // A known uri with no path gives an empty string, not null.
        if (items.containsKey(uriOrName)) {
            String path = items.get(uriOrName).fileName;
            return path != null ? path : "";
        }
        // For example "a.mp3" becomes the directory path plus /a.mp3, while "/sdcard/a.mp3" is
        // returned unchanged.
        return new File(uriOrName).isAbsolute() ? uriOrName : new File(getDirectory(), uriOrName).getPath();
    }

    /** The uri whose file is at path, or "" */
    public synchronized String getKey(String path) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (path != null && path.equals(e.getValue().fileName)) {
                return e.getKey();
            }
        }
        return "";
    }

    public String getDirectory() {
        Context context = MivorioApplication.getInstance();
        // Falls back to internal cache storage when getExternalCacheDir returns null.
        File base = context.getExternalCacheDir();
        return new File(base != null ? base : context.getCacheDir(), "audio").getAbsolutePath();
    }

    /** A path in getDirectory() named after the uri that no file and no entry uses yet */
    public synchronized String createFilePath(String uri) {
        // If audio/ep.mp3 is taken, the loop tries 1_ep.mp3, then 2_ep.mp3, until a name is
        // neither on disk nor an entry's path.
        String name = URLUtil.guessFileName(uri, null, null);
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || getKey(file.getAbsolutePath()).length() > 0; n++) {
            file = new File(getDirectory(), n + "_" + name);
        }
        return file.getAbsolutePath();
    }

    /** Takes in the other map's entries; where both hold a uri, the other's entry wins */
    public synchronized void merge(AudioCacheMap other) {
        // putAll inserts entries one by one, so taking in more entries than the capacity evicts
        // the least recently used ones and deletes their files.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Layout: the format number, the entry count, then for each entry the uri, the status name,
     * the file flag, the path ("" for none) and the progress.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.filePresent);
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeInt(item.progress);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        // Entries are put in file order, so the access order after reading matches the order in
        // which they were written.
        if (in.readInt() != FORMAT) {
            throw new IOException("Not an audio cache file");
        }
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                // An unknown status name becomes an IOException, so callers treat it as an
                // unreadable file.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.filePresent = in.readBoolean();
            String path = in.readUTF();
            // The empty string written for a missing path is turned back into null.
            item.fileName = path.length() > 0 ? path : null;
            item.progress = in.readInt();
            items.put(key, item);
        }
    }
}
