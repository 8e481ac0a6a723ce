/*
 * Progress and outcome states a playlist manager moves through while loading, expanding and
 * saving.
 */
package com.mivorio.dev626263.app690063;

/**
 * The state of a playlist manager's last LOAD, EXPAND or SAVE. The names are stored in
 * SharedPreferences and in the managers' STATUS extra and are read back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant breaks reading values already saved.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
