package com.calralia.obs.api;

/**
 * The code of a package in a build result.
 */
public enum Code {
    UNRESOLVABLE,
    SUCCEEDED,
    FAILED,
    BROKEN,
    BLOCKED,
    SCHEDULED,
    DISPATCHING,
    BUILDING,
    SIGNING,
    FINISHED,
    DISABLED,
    EXCLUDED,
    LOCKED,
    UNKNOWN
}
