package com.zentetix.maro2107;

/**
 * The default play mode of the podcast preferences.
 */
public enum PlayerType {
	STREAM
}
