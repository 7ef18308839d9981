package com.calralia.obs.api;

/**
 * Build architectures, named as the build service writes them.
 */
public enum Architecture {
    i586,
    x86_64,
    aarch64,
    ppc64le,
    s390x
}
