/*
 * Mutable holder of one project's meta and build configuration. Name, title and maintainer are
 * fixed when it is constructed, while repositories are appended through addRepository and disabled
 * names are added straight into the returned set, which BuildServiceClient.getRepositoryList does
 * while reading a meta and createProject reads back out.
 */
package com.calralia.obs.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A project on the build service: its meta (name, title, maintainer, repositories, disabled
 * repositories) and its build configuration.
 */
public class Project {

    private final String name;
    private final String title;
    private final String maintainer;
    private final List<Repository> repositories = new ArrayList<Repository>();
    private final Set<String> disabledRepositories = new HashSet<String>();
    /**
     * Starts empty rather than null, so a project whose configuration was never set is still PUT,
     * with an empty body.
     */
    private String buildConfiguration = "";

    public Project(String name, String title, String maintainer) {
        this.name = name;
        this.title = title;
        this.maintainer = maintainer;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getMaintainer() {
        return maintainer;
    }

    public void addRepository(Repository repository) {
        repositories.add(repository);
    }

    public List<Repository> getRepositories() {
        // Returns the field itself, so changes made through the list reach this project.
        return repositories;
    }

    /**
     * Names of the repositories whose building is switched off.
     */
    public Set<String> getDisabledRepositories() {
        return disabledRepositories;
    }

    public String getBuildConfiguration() {
        return buildConfiguration;
    }

    public void setBuildConfiguration(String buildConfiguration) {
        this.buildConfiguration = buildConfiguration;
    }
}
