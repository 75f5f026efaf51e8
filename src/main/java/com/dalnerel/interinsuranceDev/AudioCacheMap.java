package com.dalnerel.interinsuranceDev;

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
import java.util.UUID;

/**
 * The items of one audio cache, keyed by their remote URI. It holds at most its size in downloaded
 * files: past that, the oldest downloaded item's file is deleted and reported to deleteListener.
 * The map can write itself to a stream and be read back from one.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }   // FileDeleteListener

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    volatile CacheManager.StatusListener statusListener;
    volatile FileDeleteListener deleteListener;
    private final int size;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(final int size, final FileDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }   // AudioCacheMap()

    private CacheItem obtain(final String fromUri) {
        // Return the item for this URI, adding it if it is new
        CacheItem item = items.get(fromUri);

        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }

        return item;
    }   // obtain()

    public synchronized boolean contains(final String fromUri) {
        return items.containsKey(fromUri);
    }   // contains()

    public synchronized boolean isDownloaded(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }   // isDownloaded()

    public void setDownloaded(final String fromUri, final boolean downloaded) {
        synchronized (this) {
            final CacheItem item = obtain(fromUri);
            item.downloaded = downloaded;

            if (downloaded) {
                item.downloadedAt = System.currentTimeMillis();
            }
        }

        if (downloaded) {
            trimToSize();
        }
    }   // setDownloaded()

    public synchronized CacheItem.CacheItemState getState(final String fromUri) {
        return getItem(fromUri).state;
    }   // getState()

    public void setState(final String fromUri, final CacheItem.CacheItemState state) {
        final boolean changed;

        synchronized (this) {
            final CacheItem item = obtain(fromUri);
            changed = item.state != state;
            item.state = state;
        }

        // Told outside the lock, since the listener may call back into this map
        final CacheManager.StatusListener listener = statusListener;

        if (changed && listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }   // setState()

    public synchronized void setPosition(final String fromUri, final int position) {
        obtain(fromUri).position = position;
    }   // setPosition()

    public void setPositionAndState(final String fromUri, final int position,
            final CacheItem.CacheItemState state) {
        setPosition(fromUri, position);
        setState(fromUri, state);
    }   // setPositionAndState()

    /**
     * Returns "" for a URI that has no local path.
     */
    public synchronized String getLocalPath(final String fromUri) {
        return getItem(fromUri).localPath;
    }   // getLocalPath()

    public synchronized void setLocalPath(final String fromUri, final String toPath) {
        obtain(fromUri).localPath = toPath != null ? toPath : "";
    }   // setLocalPath()

    /**
     * A new file path in getDirectory(), keeping the extension of the URI's file name.
     */
    public String createLocalPath(final String fromUri) {
        final String name = fromUri.substring(fromUri.lastIndexOf('/') + 1);
        final int dotPos = name.lastIndexOf('.');
        final String extension = dotPos > 0 ? name.substring(dotPos).replaceAll("[^A-Za-z0-9.]", "") : "";
        return new File(getDirectory(), UUID.randomUUID().toString() + extension).getAbsolutePath();
    }   // createLocalPath()

    /**
     * Returns "" when no item has this local path.
     */
    public synchronized String getUri(final String toPath) {
        for (final CacheItem item : items.values()) {
            if (item.localPath.length() > 0 && item.localPath.equals(toPath)) {
                return item.uri;
            }
        }

        return "";
    }   // getUri()

    /**
     * The cached files live in "audio_cache" under the temporary directory, which Android sets to
     * the application's cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }   // getDirectory()

    /**
     * A copy of the item for this URI, or CacheItem.empty() for an unknown URI.
     */
    public synchronized CacheItem getItem(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item.copy() : CacheItem.empty();
    }   // getItem()

    /**
     * Adds copies of the other map's items whose URIs this map does not hold yet.
     */
    public void merge(final AudioCacheMap other) {
        final List<CacheItem> otherItems;

        synchronized (other) {
            otherItems = new ArrayList<>(other.items.values());
        }

        synchronized (this) {
            for (final CacheItem item : otherItems) {
                if (!items.containsKey(item.uri)) {
                    items.put(item.uri, item.copy());
                }
            }
        }

        trimToSize();
    }   // merge()

    private void trimToSize() {
        // Delete the oldest downloaded file while more files are held than the size allows
        final CacheItem oldest;

        synchronized (this) {
            CacheItem found = null;
            int count = 0;

            for (final CacheItem item : items.values()) {
                if (item.downloaded) {
                    ++count;

                    if (found == null || item.downloadedAt < found.downloadedAt) {
                        found = item;
                    }
                }
            }

            if (count <= size) {
                return;
            }

            found.downloaded = false;
            oldest = found;
        }

        setState(oldest.uri, CacheItem.CacheItemState.READY);
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public final void onDeleted(boolean success) {
                final FileDeleteListener listener = deleteListener;

                if (listener != null) {
                    listener.onFileDeleted(oldest.uri, oldest.localPath, success);
                }
            }   // onDeleted()
        }).execute(oldest.localPath);
        trimToSize();
    }   // trimToSize()

    /**
     * Writes every item to the stream; read() gives them back.
     */
    public synchronized void write(final OutputStream stream) throws IOException {
        final DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());

        for (final CacheItem item : items.values()) {
            out.writeUTF(item.uri);
            out.writeUTF(item.localPath);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.position);
            out.writeLong(item.downloadedAt);
        }

        out.flush();
    }   // write()

    /**
     * Reads a map that write() wrote. A stream in any other format gives an IOException.
     */
    public static AudioCacheMap read(final InputStream stream, final int size,
            final FileDeleteListener deleteListener) throws IOException {
        final DataInputStream in = new DataInputStream(stream);

        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Not an audio cache file");
        }

        final AudioCacheMap map = new AudioCacheMap(size, deleteListener);
        final int count = in.readInt();

        try {
            for (int i = 0; i < count; ++i) {
                final CacheItem item = new CacheItem(in.readUTF());
                item.localPath = in.readUTF();
                item.downloaded = in.readBoolean();
                item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
                item.position = in.readInt();
                item.downloadedAt = in.readLong();
                map.items.put(item.uri, item);
            }
        }
        catch (IllegalArgumentException error) {
            throw new IOException("Unknown cache item state", error);
        }

        return map;
    }   // read() [static]
}   // class AudioCacheMap
