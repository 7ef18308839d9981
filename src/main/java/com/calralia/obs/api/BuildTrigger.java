package com.calralia.obs.api;

/**
 * The rebuild attribute of a repository. DEFAULT leaves it out of the project meta.
 */
public enum BuildTrigger {
    DEFAULT,
    TRANSITIVE,
    DIRECT,
    LOCAL
}
