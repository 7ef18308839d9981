package com.calralia.obs.api;

/**
 * The state of a repository and architecture in a build result.
 */
public enum State {
    UNKNOWN,
    BROKEN,
    SCHEDULING,
    BLOCKED,
    BUILDING,
    FINISHED,
    PUBLISHING,
    PUBLISHED,
    UNPUBLISHED
}
