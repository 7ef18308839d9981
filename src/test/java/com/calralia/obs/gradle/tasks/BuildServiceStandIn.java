/*
 * Shared JUnit base for the task tests. Once per class it starts stubs/ObsStandIn.java as a
 * separate java process on a free loopback port, sends its output to requests.log in a temporary
 * directory, and waits until the port accepts connections. Before each test it deletes the
 * home:alice:demo directory there, applies the example build to a fresh project and points the
 * extension's url at that port. Subclasses execute tasks with run, and inspect or change files in
 * that directory with read, write and requests.
 */
package com.calralia.obs.gradle.tasks;

import com.calralia.obs.gradle.plugin.BuildserviceExtension;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs stubs/ObsStandIn.java on a free loopback port for the task tests, and gives each test the
 * example build applied to a new ProjectBuilder project that points at it.
 */
public abstract class BuildServiceStandIn {

    /**
     * Temporary directory handed to the server process as its second argument; read and write
     * resolve file names against it.
     */
    static File dir;
    static int port;
    private static Process process;
    Project project;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("obs").toFile();
        // Port 0 lets the system pick a free port; the socket is closed right away so that the
        // server process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // stdout and stderr both go to requests.log, which is the file requests reads.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ObsStandIn.java", String.valueOf(port), dir.getPath())
            .redirectErrorStream(true).redirectOutput(new File(dir, "requests.log")).start();
        // Polls every 100 ms and gives up with the log so far after just over 300 failed attempts,
        // about 30 seconds, or as soon as the process has died.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("localhost", port)) {
                break;
            } catch (Exception e) {
                if (tries > 300 || !process.isAlive()) {
                    throw new IllegalStateException("The stand-in did not start: " + requests(), e);
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stop() {
        process.destroy();
    }

    @Before
    public void applyExample() throws Exception {
        File projectDir = new File(dir, "home:alice:demo");
        if (projectDir.exists()) {
            // Files are deleted deepest first, in reverse path order, so each directory is empty
            // when File.delete reaches it; every test thus starts with a project the server does
            // not hold.
            Files.walk(projectDir.toPath()).sorted(Collections.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        project = ProjectBuilder.builder().build();
        project.apply(Collections.singletonMap("from", new File("example/build.gradle").getAbsoluteFile()));
        // The script's url is replaced so that every task call reaches the local server on port.
        extension().setUrl("http://localhost:" + port);
    }

    BuildserviceExtension extension() {
        return project.getExtensions().getByType(BuildserviceExtension.class);
    }

    /**
     * Runs the task's actions as Gradle does.
     */
    void run(String taskName) {
        Task task = project.getTasks().getByName(taskName);
        for (Action<? super Task> action : task.getActions()) {
            action.execute(task);
        }
    }

    /**
     * The requests the stand-in has printed so far.
     */
    static String requests() throws Exception {
        return read("requests.log");
    }

    static String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(dir, file).toPath()), StandardCharsets.UTF_8);
    }

    static void write(String file, String text) throws Exception {
        File target = new File(dir, file);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
