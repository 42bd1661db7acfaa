/*
 * Single callback keyed by url, so one listener can follow several cached items at once.
 */
package com.lanraro.maher;

import com.lanraro.maher.CacheItem.CacheState;

/**
 * Receives every status change of an audio cache.
 */
public interface StatusListener {
	void setStatus(String url, CacheState status);
}
