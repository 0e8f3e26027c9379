package com.dallarix.dangdutpantura;

/**
 * One entry of an AudioCacheMap. stored means pinned: the downloaded file at path is kept.
 */
public class CacheItem {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public boolean stored;
	/**
	 * A new item is NONE and unpinned, with fileName and path empty unless given.
	 */
	public CacheState state = CacheState.NONE;
	public String fileName = ""; // the key: the track uri
	public String path = ""; // local file path, "" when none
	public int progress;

	public CacheItem() {
	}

	public CacheItem(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Copies each field, so later changes to the copy leave this item as it was.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem(fileName);
		item.stored = stored;
		item.state = state;
		item.path = path;
		item.progress = progress;
		return item;
	}

	/**
	 * A new, detached item each call, so callers may not change a shared instance.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
