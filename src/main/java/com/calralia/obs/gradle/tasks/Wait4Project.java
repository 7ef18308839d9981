/*
 * Polls the build service until every listed project has finished building, and fails the Gradle
 * build on a failed or unresolvable package. Each round it sleeps, fetches the status of every
 * project, checks for FAILED packages and stores the results in a per-project map. The loop ends
 * once all results are published after the build was seen running. It also ends early when
 * everything is published but some package cannot be resolved. A BuildFailureException from either
 * check is turned into logged detail and a GradleException.
 */
package com.calralia.obs.gradle.tasks;

import com.calralia.obs.BuildFailureException;
import com.calralia.obs.api.BuildServiceClient;
import com.calralia.obs.api.BuildServiceException;
import com.calralia.obs.api.Code;
import com.calralia.obs.api.Result;
import com.calralia.obs.api.Tools;
import com.calralia.obs.gradle.plugin.BuildserviceExtension;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.tasks.TaskAction;

public class Wait4Project extends DefaultTask {
    private static final Logger logger = Logging.getLogger(Wait4Project.class);
    private final BuildserviceExtension extension;
    /**
     * Delay in milliseconds before every poll, the first one included.
     */
    private int sleep = 1000;

    /**
     * Project names to poll, filled at execution time.
     */
    private final ListProperty<String> projectNames;

    @Inject
    public Wait4Project(BuildserviceExtension extension) {
        super();
        this.extension = extension;
        this.projectNames = getProject().getObjects().listProperty(String.class);
    }

    @TaskAction
    public void wait4Project() {
        // Added when the task runs, so the name reflects the configured extension.
        projectNames.add(extension.getProject().getName());

        try {
            BuildServiceClient client = new BuildServiceClient(extension.getUrl(), extension.getLogin(), extension.getPassword());

            logger.info("Checking build status for all packages on {}.", extension.getProject().getName());
            
            Map<String, Result[]> tmpResults = new HashMap<String, Result[]>();

            // Stays true until one poll returns results that are not dirty yet not all published,
            // meaning a build is actually in progress. Until then, the loop keeps polling even
            // when everything already reports published.
            boolean didNeverBuild = true;
            long lastLog = System.currentTimeMillis();
            try {
                do {
                    // Logs progress at most every 30 seconds, and never before a poll has filled
                    // the map. With the 1000 ms sleep, that is about one message per 30 polls.
                    if(!tmpResults.isEmpty() && System.currentTimeMillis() - lastLog > 30000){
                        lastLog = System.currentTimeMillis();
                        if(didNeverBuild){
                            logger.info("Still waiting for the build to start.");
                        } else {
                            logger.info("Still waiting for {} packages to finish build.", Tools.packagesToBuild(tmpResults));
                        }
                    }

                    // Cleared first so the map never mixes results from two polls.
                    tmpResults.clear();
                    Thread.sleep(sleep);

                    for (String projectName : projectNames.get()) {
                        Result[] projectResults = client.getProjectStatus(projectName, null);
                        // Throws on the first FAILED package unless some result is dirty, in which
                        // case this poll's failure is ignored.
                        Tools.checkResultsForState(projectResults, projectName, Code.FAILED);
                        tmpResults.put(projectName, projectResults);
                    }

                    // Combined across projects, so one dirty result anywhere keeps didNeverBuild
                    // unchanged.
                    if (!Tools.isDirty(Tools.combine(tmpResults)) && Tools.isProjectBuilding(Tools.combine(tmpResults))) {
                        didNeverBuild = false;
                    }
                } while ((
                    Tools.isProjectBuilding(Tools.combine(tmpResults)) ||
                    // Keep polling until the build has been seen running at least once
                    didNeverBuild) &&
                    // Stop once everything is published but some package is unresolvable
                    !Tools.allPublishedAndSomePackageUnresolved(Tools.combine(tmpResults))
                );
                // Final check for UNRESOLVABLE packages, which the loop above does not report
                for (String projectName : projectNames.get()) {
                    // Uses the last poll's results; it throws only if no result is dirty.
                    Tools.checkResultsForState(tmpResults.get(projectName), projectName, Code.UNRESOLVABLE);
                }
            } catch (BuildFailureException e) {
                // For FAILED, the package's build log is fetched by project, repository,
                // architecture and package name. For UNRESOLVABLE, the exception's summary is
                // logged instead. Every case ends the task with the message.
                switch (e.getStatus().getCode()) {
                    case FAILED:
                        logger.error(client.getPackageLogByName(e.getProjectName(), e.getResult().getRepository().getName(), e.getResult().getArch(), e.getStatus().getPackageName()));
                        break;
                    case UNRESOLVABLE:
                        logger.error(e.toString());
                        break;
                    default:
                        break;
                }
                throw new GradleException(e.getMessage(), e);
            }

        } catch (IOException e) {
            // Client errors and an interrupted sleep likewise end the task with a GradleException.
            throw new GradleException(e.getMessage(), e);
        } catch (BuildServiceException e) {
            throw new GradleException(e.getMessage(), e);
        } catch (InterruptedException e) {
            throw new GradleException(e.getMessage(), e);
        }
    }
}
