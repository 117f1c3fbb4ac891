/*
 * Names the states a playlist manager reports: a step in progress (loading, expanding, saving),
 * its outcome, or that step's error or cancellation.
 */
package com.mivorio.dev872461.app995822;

/**
 * What a playlist manager last did with its playlist. The managers keep it in their preferences
 * by name() and send it in their STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
