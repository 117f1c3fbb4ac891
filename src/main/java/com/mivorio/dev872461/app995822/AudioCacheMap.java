/*
 * Keeps per-uri cache state in a ConcurrentHashMap and sends every change through a few helpers.
 * find looks an item up, obtain creates one on first write, changed reports to statusListener, and
 * removeFile deletes a replaced local copy. The setters change a field and call changed only when
 * the value really differs. merge takes in a newer map, and write and read store the whole map as
 * one JSON object keyed by uri.
 */
package com.mivorio.dev872461.app995822;

import android.content.Context;
import android.webkit.URLUtil;

import com.mivorio.dev872461.app995822.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: one CacheItem per uri, with the path of its local copy in the cache folder.
 * Every change of an item is told to statusListener; a local copy that an item gives up is deleted
 * and the result told to removalCallback. Saved to and read from a JSON cache file.
 */
public class AudioCacheMap
{
    /**
     * Told after a deletion started by removeFile finishes: the uri, the path that was deleted and
     * whether deletion succeeded.
     */
    public interface RemovalCallback
    {
        void onRemovalResult(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    StatusListener statusListener;
    RemovalCallback removalCallback;
    // Read by the saver's thread and the screens' sync tasks while the main thread changes it.
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int initialSize, RemovalCallback removalCallback)
    {
        items = new ConcurrentHashMap<>(initialSize);
        this.removalCallback = removalCallback;
    }

    /**
     * The audio folder inside the app's cache folder, which Android hands to every app process as
     * java.io.tmpdir.
     */
    final String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    private CacheItem find(String uri)
    {
        // A ConcurrentHashMap throws NullPointerException when get is called with a null key, so a
        // null uri is answered with null here.
        return uri == null ? null : items.get(uri);
    }

    private CacheItem obtain(String uri)
    {
        if (uri == null)
            return null;

        // Any setter called with an unlisted uri adds it here, even when the call then returns
        // without a change.
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    private void changed(CacheItem item)
    {
        // Copied to a local so the null check and the call use the same value, even if another
        // thread clears the field in between.
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(item.fileName, item.state);
    }

    /**
     * True when the uri has a complete local copy.
     */
    final boolean isCached(String uri)
    {
        CacheItem item = find(uri);
        return item != null && item.available;
    }

    /**
     * True when the cache lists the uri at all, whatever its state.
     */
    final boolean isDownloaded(String uri)
    {
        return find(uri) != null;
    }

    final CacheItem getCacheItem(String uri)
    {
        CacheItem item = find(uri);
        // Never returns null: an unlisted uri gets CacheItem.empty() and is not added.
        return item != null ? item : CacheItem.empty();
    }

    final CacheState getStatus(String uri)
    {
        CacheItem item = find(uri);
        return item != null ? item.state : CacheState.NONE;
    }

    final void setStatus(String uri, CacheState status)
    {
        CacheItem item = obtain(uri);
        // A null uri, or a status the item already has, returns without calling changed.
        if (item == null || item.state == status)
            return;

        item.state = status;
        changed(item);
    }

    /**
     * Sets the status together with the position kept in the item's size.
     */
    final void setStatusAt(String uri, int index, CacheState status)
    {
        CacheItem item = obtain(uri);
        // Both values must match to skip. For example, an item in status S at index 5 called with
        // S and 5 reports nothing, while S and 6 updates size and reports once.
        if (item == null || (item.state == status && item.size == index))
            return;

        item.size = index;
        item.state = status;
        changed(item);
    }

    final void setFlag(String uri, boolean flag)
    {
        CacheItem item = obtain(uri);
        if (item == null || item.available == flag)
            return;

        item.available = flag;
        changed(item);
    }

    final void setSize(String uri, int size)
    {
        CacheItem item = obtain(uri);
        if (item == null || item.size == size)
            return;

        item.size = size;
        changed(item);
    }

    final String getItemPath(String uri)
    {
        CacheItem item = find(uri);
        return item != null ? item.path : "";
    }

    /**
     * Points the item at another local file; the file it had is deleted.
     */
    final void setItemPath(String uri, String path)
    {
        CacheItem item = obtain(uri);
        // A null path or the current path is ignored, so nothing is deleted.
        if (item == null || path == null || path.equals(item.path))
            return;

        // The old path is kept aside so that the old file, not the new one, goes to removeFile,
        // and only after listeners hear of the change.
        String oldPath = item.path;
        item.path = path;
        changed(item);
        removeFile(uri, oldPath);
    }

    /**
     * The path of the item's partial file, empty once its copy is complete.
     */
    final String getItemTempPath(String uri)
    {
        CacheItem item = find(uri);
        return item != null && !item.available ? item.path : "";
    }

    /**
     * A path in the cache folder, named after the uri, that neither a file nor another item uses.
     */
    final String createTempPath(String uri)
    {
        // Only the uri is used to guess the name; content disposition and mime type are passed as
        // null.
        String name = URLUtil.guessFileName(uri, null, null);
        File directory = new File(getDirectory());
        File file = new File(directory, name);
        // Example: if the guessed name is song.mp3 and that file exists or an item already uses
        // it, the loop tries 1_song.mp3, then 2_song.mp3, and so on until one is free.
        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++)
            file = new File(directory, i + "_" + name);

        return file.getAbsolutePath();
    }

    private boolean isPathUsed(String path)
    {
        // Scans every item, so the cost grows with the size of the cache.
        for (CacheItem item : items.values())
        {
            if (path.equals(item.path))
                return true;
        }
        return false;
    }

    private void removeFile(final String uri, final String path)
    {
        // Empty paths and files that no longer exist are skipped, so removalCallback is only told
        // about a file that existed when the delete started.
        if (path == null || path.length() == 0 || !new File(path).exists())
            return;

        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
        {
            @Override
            public void onDeleteResult(boolean success)
            {
                // Read when the delete reports back, not when it starts, so whatever callback is
                // set at that moment gets the result.
                RemovalCallback callback = removalCallback;
                if (callback != null)
                    callback.onRemovalResult(uri, path, success);
            }
        }).execute(path);
    }

    /**
     * Takes in the items of a map that holds newer states: their states win, and their local
     * copies where they have one; a copy of this map that one of them replaces is deleted.
     */
    final void merge(AudioCacheMap other)
    {
        for (CacheItem newer : other.items.values())
        {
            // Items are matched by key. An item found only in other is taken over as the same
            // object, so afterwards both maps hold it.
            CacheItem item = items.get(newer.fileName);
            if (item == null)
            {
                items.put(newer.fileName, newer);
                continue;
            }

            // State and size always follow the newer item, but path and available change only when
            // the newer item has a path.
            item.state = newer.state;
            item.size = newer.size;
            if (newer.path.length() > 0)
            {
                String oldPath = item.path;
                item.path = newer.path;
                item.available = newer.available;
                // Example: this item has /c/a.mp3 and the newer one has /c/1_a.mp3, so the item
                // takes the newer path and /c/a.mp3 is deleted. Unlike the setters, merge never
                // calls changed.
                if (!newer.path.equals(oldPath))
                    removeFile(item.fileName, oldPath);
            }
        }
    }

    /**
     * Writes the map to the cache file fileName in the app's files folder.
     */
    final void write(Context context, String fileName) throws IOException, JSONException
    {
        // Each value holds path, state as the enum name, available and size under exactly the
        // names that read expects.
        JSONObject json = new JSONObject();
        for (CacheItem item : items.values())
        {
            JSONObject entry = new JSONObject();
            entry.put("path", item.path);
            entry.put("state", item.state.name());
            entry.put("available", item.available);
            entry.put("size", item.size);
            json.put(item.fileName, entry);
        }
        // MODE_PRIVATE replaces any existing file of that name, so each write stores the full map
        // again.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try
        {
            // UTF-8 here must match the decoding in read.
            out.write(json.toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Adds the items of the cache file fileName in the app's files folder; FileNotFoundException
     * when there is no such file.
     */
    final void read(Context context, String fileName) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try
        {
            // The whole file is gathered in memory before it is parsed.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        }
        finally
        {
            in.close();
        }

        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        Iterator<String> uris = json.keys();
        while (uris.hasNext())
        {
            String uri = uris.next();
            // A missing field makes getJSONObject, getString, getBoolean or getInt throw
            // JSONException, and valueOf throws IllegalArgumentException for a state name the enum
            // lacks.
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem(uri);
            item.path = entry.getString("path");
            item.state = CacheState.valueOf(entry.getString("state"));
            item.available = entry.getBoolean("available");
            item.size = entry.getInt("size");
            // Items already in the map under the same uri are replaced by the ones from the file.
            items.put(uri, item);
        }
    }
}
