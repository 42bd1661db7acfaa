/*
 * Plain mutable holder. Each field is a String, the year included, and any of them may stay null.
 */
package com.lanraro.maher;

/**
 * Artist, album and year read from a track's tags.
 */
public final class TrackMetadata {
	public String artist;
	public String album;
	public String year;
}
