package com.calralia.obs.gradle.plugin;

/**
 * Gradle DSL model of a dependency: a repository of another project. convert turns it into the
 * API path.
 */
public class Path {

    private final ProjectReference project;
    private final RepositoryReference repository;

    public Path(ProjectReference project, RepositoryReference repository) {
        this.project = project;
        this.repository = repository;
    }

    public com.calralia.obs.api.Path convert() {
        return new com.calralia.obs.api.Path(project.getName(), repository.getName());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Path && convert().equals(((Path) obj).convert());
    }

    @Override
    public int hashCode() {
        return convert().hashCode();
    }
}
