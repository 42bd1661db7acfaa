/*
 * Static formatter. The milliseconds are cut down to whole seconds, so 61999 gives "1:01" and
 * 3600000 gives "1:00:00".
 */
package com.lanraro.maher;

/**
 * Formats a time in milliseconds as "m:ss", and from one hour on as "h:mm:ss".
 */
public class TimeFormatter {

	public static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;

		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
		}

		return String.format("%d:%02d", minutes, seconds % 60);
	}
}
