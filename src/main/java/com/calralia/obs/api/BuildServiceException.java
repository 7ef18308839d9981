package com.calralia.obs.api;

/**
 * Raised when a call to the build service fails or its answer cannot be read.
 */
public class BuildServiceException extends Exception {

    public BuildServiceException(String message) {
        super(message);
    }

    public BuildServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
