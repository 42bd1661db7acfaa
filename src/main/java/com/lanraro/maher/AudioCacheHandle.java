/*
 * Per-uri audio cache contract covering status, size, download flag and file name, keyed by the
 * uri string; AudioCacheMap implements it.
 */
package com.lanraro.maher;

import com.lanraro.maher.CacheItem.CacheState;

/**
 * The audio cache: per uri its CacheItem and the name of its file in the cache folder.
 */
public interface AudioCacheHandle {
	CacheItem getItem(String url);

	String getCacheDirectory();

	void setListener(StatusListener listener);

	void setSize(String url, int size);

	void setSizeAndStatus(String url, int size, CacheState status);

	void setStatus(String url, CacheState status);

	void setPath(String url, String fileName);

	void setDownloaded(String url, boolean value);

	boolean containsItem(String url);

	// True when the uri's file has been downloaded
	boolean isCached(String url);

	CacheState getStatus(String url);

	// The full path of the uri's file, or "" when it has no file name
	String getFilePath(String url);

	String getFileName(String url);

	/**
	 * In AudioCacheMap this only computes a name; setPath is what stores it.
	 */
	String generateFileName(String fromUri);
}
