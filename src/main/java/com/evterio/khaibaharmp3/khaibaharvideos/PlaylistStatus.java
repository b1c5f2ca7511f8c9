package com.evterio.khaibaharmp3.khaibaharvideos;

/**
 * Status of a playlist manager's last load, expand or save. Stored by name() in the manager's
 * preferences (key "STATUS") and sent by name() in its STATUS extra.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
