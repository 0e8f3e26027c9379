package com.dallarix.dangdutpantura;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries keyed by track uri, in insertion order. Holds at most capacity entries: adding
 * past it drops the oldest entry that is neither pinned nor downloading, deletes its file and
 * tells deleteListener. Pinned entries are never dropped, so a map of pinned entries may exceed
 * capacity. Listeners are called outside the lock.
 */
public class AudioCacheMap {

	/**
	 * toPath is the deleted file's path; result is true when the file is gone, including when it
	 * was already missing.
	 */
	interface DeleteResultListener {
		void onResult(String fromUri, String toPath, boolean result);
	}

	/** A placeholder that AudioCacheService treats as no map. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final String DIRECTORY = "dangdutpantura/audio_cache";

	/**
	 * Both listeners may be set after construction; they are read once into a local before each
	 * call.
	 */
	AudioCacheApi.StatusListener statusListener;
	DeleteResultListener deleteListener;

	/**
	 * A capacity of 0 drops every entry that is not pinned, queued, downloading or just changed.
	 */
	private final int capacity;
	/**
	 * Iteration order is the eviction order: the first entry is the oldest.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	////////////////////
	// Reading
	////////////////////

	synchronized boolean isCached(String uri) {
		return items.containsKey(uri);
	}

	synchronized boolean isStored(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.stored;
	}

	/** A copy of the entry, CacheItem.empty() when none. */
	synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// Returns a copy, so callers cannot change the entry outside the lock.
		return item != null ? item.copy() : CacheItem.empty();
	}

	synchronized CacheItem.CacheState getState(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	synchronized String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.path : "";
	}

	/** The local file's name (last part of its path), "" when none. */
	synchronized String getFileName(String uri) {
		// Calls a synchronized method while holding the same lock; Java locks are reentrant.
		String path = getFilePath(uri);
		return path.length() > 0 ? new File(path).getName() : "";
	}

	synchronized int size() {
		return items.size();
	}

	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
	}

	/**
	 * A path in getDirectory() named from the uri's last path segment (query and fragment cut,
	 * unsafe characters replaced), with a hash of the whole uri before the extension, so each uri
	 * has its own file: ".../song.mp3?x=1" gives "song_1a2b3c4d.mp3".
	 */
	String getTempPath(String uri) {
		String name = uri;
		int cut = name.indexOf('?');
		name = cut >= 0 ? name.substring(0, cut) : name;
		cut = name.indexOf('#');
		name = cut >= 0 ? name.substring(0, cut) : name;
		while (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		String extension = "";
		int dot = name.lastIndexOf('.');
		// A dot at position 0 is not an extension, and only an extension of up to 6 characters
		// with its dot is split off: ".flac" is kept apart, ".backup1" stays in the name.
		if (dot > 0 && name.length() - dot <= 6) {
			extension = name.substring(dot);
			name = name.substring(0, dot);
		}
		// The base name is cut to 64 characters; the extension and hash are added after the cut.
		if (name.length() > 64) {
			name = name.substring(0, 64);
		}
		// An empty name, or one of only dots and underscores (such as "." or ".."), becomes
		// "audio".
		if (name.matches("[._]*")) {
			name = "audio";
		}
		// %08x always gives 8 hex digits; a negative hash prints as its two's complement, for
		// example -1 gives "ffffffff".
		String hash = String.format("%08x", uri.hashCode());
		return new File(getDirectory(), name + "_" + hash + extension).getAbsolutePath();
	}

	////////////////////
	// Writing
	////////////////////

	/** Changes only an existing entry (a play position reset does not add a track). */
	synchronized void setProgress(String uri, int progress) {
		CacheItem item = items.get(uri);
		if (item != null) {
			item.progress = progress;
		}
	}

	void setProgressStatus(String uri, int progress, CacheItem.CacheState state) {
		List<CacheItem> dropped;
		synchronized (this) {
			CacheItem item = obtain(uri);
			if (item == null) {
				return;
			}
			item.progress = progress;
			item.state = state;
			// The entry just changed is passed as keep so it is never the one dropped.
			dropped = trim(uri);
		}
		// Files are deleted and listeners called only after the lock is released.
		reportDropped(dropped);
		notifyStatus(uri, state);
	}

	/** Adds the entry when missing and tells statusListener. */
	void setStatus(String uri, CacheItem.CacheState state) {
		List<CacheItem> dropped;
		synchronized (this) {
			CacheItem item = obtain(uri);
			if (item == null) {
				return;
			}
			item.state = state;
			dropped = trim(uri);
		}
		reportDropped(dropped);
		notifyStatus(uri, state);
	}

	void setPinned(String uri, boolean pinned) {
		List<CacheItem> dropped;
		synchronized (this) {
			CacheItem item = obtain(uri);
			if (item == null) {
				return;
			}
			// stored is the pin flag that trim never drops.
			item.stored = pinned;
			dropped = trim(uri);
		}
		reportDropped(dropped);
	}

	void setPath(String uri, String path) {
		List<CacheItem> dropped;
		synchronized (this) {
			CacheItem item = obtain(uri);
			if (item == null) {
				return;
			}
			item.path = path;
			dropped = trim(uri);
		}
		reportDropped(dropped);
	}

	/** Copies the entries of other that this map lacks. */
	void mergeFrom(AudioCacheMap other) {
		// The other map's entries are copied under its own lock before this lock is taken, so the
		// two locks are never held together.
		List<CacheItem> copies = other.copyItems();
		List<CacheItem> dropped;
		synchronized (this) {
			for (CacheItem item : copies) {
				if (!items.containsKey(item.fileName)) {
					items.put(item.fileName, item);
				}
			}
			// null keeps no entry back, so merged-in entries can be dropped at once when over
			// capacity.
			dropped = trim(null);
		}
		reportDropped(dropped);
	}

	////////////////////
	// JSON, shared by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
	////////////////////

	/** {"items":[{"uri":..,"stored":..,"state":..,"path":..,"progress":..}, ...]} in map order. */
	String toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (CacheItem item : copyItems()) {
			JSONObject object = new JSONObject();
			object.put("uri", item.fileName);
			object.put("stored", item.stored);
			object.put("state", item.state.name());
			object.put("path", item.path);
			object.put("progress", item.progress);
			array.put(object);
		}
		return new JSONObject().put("items", array).toString();
	}

	/** Adds the entries of json (replacing entries with the same uri); unknown states become NONE. */
	void fromJson(String json) throws JSONException {
		// Text that is not JSON, or that has no "items" array, throws here before any entry
		// changes.
		JSONArray array = new JSONObject(json).getJSONArray("items");
		List<CacheItem> dropped;
		synchronized (this) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				String uri = object.optString("uri", "");
				if (uri.length() == 0) {
					continue;
				}
				CacheItem item = new CacheItem(uri);
				item.stored = object.optBoolean("stored", false);
				try {
					item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
				} catch (IllegalArgumentException unknown) {
					item.state = CacheItem.CacheState.NONE;
				}
				item.path = object.optString("path", "");
				item.progress = object.optInt("progress", 0);
				// Removing before putting moves a replaced entry to the newest end; a plain put
				// would keep its old place.
				items.remove(uri);
				items.put(uri, item);
			}
			dropped = trim(null);
		}
		reportDropped(dropped);
	}

	/** Writes toJson() to the app's private file. */
	void writeTo(Context context, String fileName) throws IOException {
		try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(toJson().getBytes("UTF-8"));
		} catch (JSONException e) {
			// Wrapped so that callers have a single failure type to handle.
			throw new IOException(e);
		}
	}

	/** Reads the app's private file into this map; FileNotFoundException when missing. */
	void readFrom(Context context, String fileName) throws IOException {
		// openFileInput throws FileNotFoundException for a missing file, which passes through to
		// the caller.
		try (InputStream in = context.openFileInput(fileName)) {
			fromJson(Playlist.readText(in));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	////////////////////
	// Helpers
	////////////////////

	private synchronized List<CacheItem> copyItems() {
		List<CacheItem> copies = new ArrayList<CacheItem>(items.size());
		for (CacheItem item : items.values()) {
			copies.add(item.copy());
		}
		return copies;
	}

	/** The entry for uri, added when missing; null for an empty uri. */
	private CacheItem obtain(String uri) {
		// An empty or null uri never creates an entry; callers then return without notifying.
		if (uri == null || uri.length() == 0) {
			return null;
		}
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Removes the oldest droppable entries while over capacity. Queued and downloading entries
	 * are kept too, so a file is not deleted while it is being written, and so is keep (the
	 * entry just changed).
	 */
	private List<CacheItem> trim(String keep) {
		List<CacheItem> dropped = null;
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		// Skipped entries stay, so the map can still be over capacity when the iterator runs out.
		while (items.size() > capacity && iterator.hasNext()) {
			CacheItem item = iterator.next().getValue();
			// stored is the pin flag.
			if (item.stored || item.fileName.equals(keep) || item.state == CacheItem.CacheState.QUEUED || item.state == CacheItem.CacheState.DOWNLOADING) {
				continue;
			}
			iterator.remove();
			if (dropped == null) {
				dropped = new ArrayList<CacheItem>();
			}
			dropped.add(item);
		}
		return dropped;
	}

	/** Deletes the files of dropped entries; an entry without a path is dropped silently. */
	private void reportDropped(List<CacheItem> dropped) {
		if (dropped == null) {
			return;
		}
		for (CacheItem item : dropped) {
			if (item.path.length() == 0) {
				continue;
			}
			File file = new File(item.path);
			// A file that was already gone counts as deleted.
			boolean deleted = file.delete() || !file.exists();
			// Read once, so the null check and the call use the same listener.
			DeleteResultListener listener = deleteListener;
			if (listener != null) {
				listener.onResult(item.fileName, item.path, deleted);
			}
		}
	}

	private void notifyStatus(String uri, CacheItem.CacheState state) {
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, state);
		}
	}
}
