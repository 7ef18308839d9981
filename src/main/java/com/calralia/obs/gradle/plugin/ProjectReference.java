package com.calralia.obs.gradle.plugin;

/**
 * The name of a build service project that a repository depends on.
 */
public class ProjectReference {

    private final String name;

    public ProjectReference(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
