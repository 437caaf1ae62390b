package com.QuariRio.RadioPlayer;

/**
 * Where a playlist manager stands with its playlist; kept by name in its preferences and sent in
 * its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	EXPANDING,
	EXPANDED,
	SAVING,
	SAVED,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
