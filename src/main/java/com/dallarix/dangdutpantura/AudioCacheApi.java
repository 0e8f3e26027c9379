/*
 * Declares the cache operations keyed by track uri: progress, state and pin setters, lookups of an
 * entry and its local file, and download and delete requests. StatusListener receives each state
 * change along with that key.
 */
package com.dallarix.dangdutpantura;

/**
 * Operations of the audio cache, implemented by AudioCacheService. Keys are track uris.
 */
public interface AudioCacheApi {

	interface StatusListener {
		void onStatusChanged(String fileName, CacheItem.CacheState newState);
	}

	void setProgress(String fromUrl, int percent);

	void setProgressStatus(String fromUrl, int percent, CacheItem.CacheState state);

	void setStatus(String fromUrl, CacheItem.CacheState state);

	void setPinned(String fromUrl, boolean pinned);

	CacheItem getCacheItem(String fromUrl);

	boolean isStored(String fromUrl);

	boolean hasCacheFile(String fromUri);

	String getCacheFilePath(String fromUri);

	String getCacheFileName(String fromUri);

	boolean download(String fromUri);

	boolean deleteCache(String fromUri);
}
