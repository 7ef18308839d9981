/*
 * Registers a "buildservice" extension and two tasks, createProject and wait4Project, on the
 * applying project. Each task receives the same extension instance as a constructor argument, so
 * values set in the build script reach both tasks when they run.
 */
package com.calralia.obs.gradle;

import com.calralia.obs.gradle.plugin.BuildserviceExtension;
import com.calralia.obs.gradle.tasks.CreateProject;
import com.calralia.obs.gradle.tasks.Wait4Project;

import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class OBSClientPlugin implements Plugin<Project> {
    @Override
    public void apply(final Project project) {
        // The Gradle project is handed to the extension as its constructor argument.
        BuildserviceExtension extension = project.getExtensions().create("buildservice", BuildserviceExtension.class, project);
        // register defers creating the task until it is needed; configure only sets its
        // description and group.
        project.getTasks().register("createProject", CreateProject.class, extension).configure(new Action<CreateProject>() {
            @Override
            public void execute(CreateProject task) {
                task.setDescription("Creates a project on the open build services.");
                task.setGroup("Open Build Service integration");
            }
        });
        project.getTasks().register("wait4Project", Wait4Project.class, extension).configure(new Action<Wait4Project>() {
            @Override
            public void execute(Wait4Project task) {
                task.setDescription("Waits and blocks until all packages in a project on the open build service are built successfully.");
                task.setGroup("Open Build Service integration");
            }
        });
    }
}
