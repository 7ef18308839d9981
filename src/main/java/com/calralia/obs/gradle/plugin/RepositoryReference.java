package com.calralia.obs.gradle.plugin;

/**
 * The name of a repository, within a referenced project, that a repository depends on.
 */
public class RepositoryReference {

    private final String name;

    public RepositoryReference(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
