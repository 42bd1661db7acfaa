/*
 * Answers which player the app uses; every call gives PlayerType.STREAM, whatever context is
 * passed.
 */
package com.lanraro.maher;

import android.content.Context;

/**
 * The player settings. The app offers no choice of player, so it always streams.
 */
public class PodcastPreferences {

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
