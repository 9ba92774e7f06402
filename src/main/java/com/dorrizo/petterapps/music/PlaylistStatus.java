package com.dorrizo.petterapps.music;

/**
 * Status of the PlaylistManager, persisted by name in its shared preferences.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    STALE,
    FRESH,
    NOT_FOUND,
    SAVED,
    ERROR_SAVING
}
