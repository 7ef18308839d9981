package com.calralia.obs.gradle.plugin;

import javax.inject.Inject;

import org.gradle.api.Action;

/**
 * The <code>buildservice</code> extension: where the build service is, who logs in, and the
 * project to create and wait for.
 */
public class BuildserviceExtension {

    private String url;
    private String login;
    private String password;
    private final Project project;

    @Inject
    public BuildserviceExtension(org.gradle.api.Project project) {
        this.project = project.getObjects().newInstance(Project.class, project);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Project getProject() {
        return project;
    }

    /**
     * Configures the project, for the <code>project { }</code> block.
     */
    public void project(Action<? super Project> action) {
        action.execute(project);
    }
}
