// Does Gradle's part for the example: evaluates example/build.gradle in-process with Gradle's
// ProjectBuilder and runs the actions of the task named on the command line. See README.
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

public class RunTask {

    public static void main(String[] args) throws Exception {
        File userHome = Files.createTempDirectory("gradle-user-home").toFile();
        Project project = ProjectBuilder.builder().withProjectDir(new File("example")).withGradleUserHomeDir(userHome).build();
        project.apply(Collections.singletonMap("from", "build.gradle"));
        Task task = project.getTasks().getByName(args[0]);
        try {
            for (Action<? super Task> action : task.getActions()) {
                action.execute(task);
            }
        } catch (RuntimeException e) {
            System.err.println(args[0] + " failed: " + e.getMessage());
            System.exit(1);
        }
        // Gradle's own threads would keep the program running.
        System.exit(0);
    }
}
