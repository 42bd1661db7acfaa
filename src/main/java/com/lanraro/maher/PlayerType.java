/*
 * Holds a single constant, STREAM; there is no other player type.
 */
package com.lanraro.maher;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
	STREAM
}
