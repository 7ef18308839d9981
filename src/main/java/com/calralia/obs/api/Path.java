/*
 * Holds one build dependency as a pair of project name and repository name; equality and hashing
 * use both fields, so sets of paths compare by content, and toString gives project/repository, for
 * example SUSE:SLE-12:GA/standard.
 */
package com.calralia.obs.api;

import java.util.Objects;

/**
 * A repository of another project that a repository builds against.
 */
public class Path {

    private final String project;
    private final String repository;

    public Path(String project, String repository) {
        this.project = project;
        this.repository = repository;
    }

    public String getProject() {
        return project;
    }

    public String getRepository() {
        return repository;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Path)) {
            return false;
        }
        Path other = (Path) obj;
        // Objects.equals lets either field be null without a NullPointerException.
        return Objects.equals(project, other.project) && Objects.equals(repository, other.repository);
    }

    @Override
    public int hashCode() {
        return Objects.hash(project, repository);
    }

    @Override
    public String toString() {
        return project + "/" + repository;
    }
}
