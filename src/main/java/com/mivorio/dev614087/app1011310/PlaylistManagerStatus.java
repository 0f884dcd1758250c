/*
 * Names each step of loading, expanding and saving a playlist together with its cancelled, error
 * and finished outcomes, plus UNKNOWN.
 */
package com.mivorio.dev614087.app1011310;

/**
 * The step a playlist manager is at, or the outcome of its last step. The managers persist the
 * name, so constants must not be renamed.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
