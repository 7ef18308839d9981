package com.calralia.obs.api;

/**
 * The block attribute of a repository. DEFAULT leaves it out of the project meta.
 */
public enum BlockMode {
    DEFAULT,
    ALL,
    LOCAL,
    NEVER
}
