package com.calralia.obs.gradle.tasks;

import com.calralia.obs.api.BuildServiceClient;
import com.calralia.obs.api.BuildServiceException;
import com.calralia.obs.api.Project;
import com.calralia.obs.api.Repository;
import com.calralia.obs.gradle.plugin.BuildserviceExtension;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.TaskAction;

/**
 * Creates the project on the build service. It sends the project again when its build config or
 * its enabled repositories differ from the DSL.
 */
public class CreateProject extends DefaultTask {

    private final Logger logger;
    private final BuildserviceExtension extension;

    @Inject
    public CreateProject(BuildserviceExtension extension) {
        super();
        this.logger = Logging.getLogger(CreateProject.class);
        this.extension = extension;
    }

    @TaskAction
    public void doExecute() throws GradleException {
        try {
            BuildServiceClient client = new BuildServiceClient(extension.getUrl(), extension.getLogin(), extension.getPassword());
            Project obsProject = extension.getProject().convert(extension.getLogin());
            // createProject is used both to create a new project and to overwrite an existing one.
            if (!client.existsProject(obsProject)) {
                logger.warn("Creating project \"" + obsProject.getName() + "\" on build service.");
                client.createProject(obsProject);
            } else {
                // Compare the build config of the current project and the build config which was set via the extension
                if (!client.getProjectConfig(obsProject.getName()).equals(obsProject.getBuildConfiguration())) {
                    logger.warn("Project \"" + obsProject.getName() + "\" already exists on build service but has different config.");
                    // Create new project with the new build config
                    logger.warn("Project \"" + obsProject.getName() + "\" updated on build service.");
                    client.createProject(obsProject);
                } else {
                    // Compare the used repositories of the current project and the repositories which were set via the extension
                    logger.warn("Project \"" + obsProject.getName() + "\" already exists on build service.");
                    // Reads the project's repositories and the names of its disabled repositories
                    // from the server.
                    Project currentProject = client.getRepositoryList(obsProject.getName());
                    Set<Repository> currentRepositories = new HashSet<Repository>();
                    // Get all repositories currently used on obs for building a project,
                    // only enabled repositories enter the currentRepositories set
                    logger.warn("currently used repositories on OBS: ");
                    // Repositories listed as disabled are skipped on both sides, so only enabled
                    // ones are compared.
                    for (Repository r : currentProject.getRepositories()) {
                        boolean disabled = false;
                        for (String disabledRepo : currentProject.getDisabledRepositories()) {
                            if (disabledRepo.equals(r.getName())) {
                                disabled = true;
                                break;
                            }
                        }
                        if(!disabled) {
                            logger.warn(r.toString());
                            currentRepositories.add(r);
                        }
                    }

                    logger.warn("needed repositories: ");
                    Set<Repository> neededRepositories = new HashSet<Repository>();
                    // Collect all repositories which are set in the gradle script
                    // Again, only enabled repositories enter the neededRepositories set
                    for (Repository r : obsProject.getRepositories()) {
                        boolean disabled = false;
                        for (String disabledRepo : obsProject.getDisabledRepositories()) {
                            if (disabledRepo.equals(r.getName())) {
                                disabled = true;
                                break;
                            }
                        }
                        if(!disabled) {
                            logger.warn(r.toString());
                            neededRepositories.add(r);
                        }
                    }
                    // Set equality relies on Repository equals and hashCode, and order does not
                    // matter. When the sets are equal, nothing is sent.
                    if(!currentRepositories.equals(neededRepositories)) {
                        // project with differing repositories exists
                        // create a new project with the given repositories
                        client.createProject(obsProject);
                        logger.warn("Project \"" + obsProject.getName()+"\" updated on build service.");
                    }
                }
            }
        } catch (BuildServiceException e) {
            // Wrapped so that a build service error fails the Gradle build.
            throw new GradleException(e.getMessage(), e);
        }
    }
}
