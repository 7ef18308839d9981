/*
 * Tests the createProject task against the local server. A missing project must be created with
 * the DSL's repositories and configuration, and a second run must send no PUT. Changing the stored
 * config file, or dropping an architecture from the stored meta, must make the next run send
 * again. With nothing listening, the task must fail with the client's GET message.
 */
package com.calralia.obs.gradle.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calralia.obs.api.BuildServiceClient;
import com.calralia.obs.api.Repository;

import java.net.ServerSocket;
import java.util.HashSet;

import org.gradle.api.GradleException;
import org.junit.Test;

public class CreateProjectTest extends BuildServiceStandIn {

    /**
     * Files inside the shared directory where the server keeps the project's meta and config;
     * tests read them to check what was sent, and write them to change what the server holds.
     */
    private static final String META = "home:alice:demo/_meta";
    private static final String CONFIG = "home:alice:demo/_config";

    private String buildConfiguration() {
        return extension().getProject().convert("alice").getBuildConfiguration();
    }

    @Test
    public void createsMissingProjectWithTheDslsRepositories() throws Exception {
        run("createProject");
        String meta = read(META);
        assertTrue(meta, meta.contains("rebuild=\"local\"") && meta.contains("block=\"never\""));
        // A separate client reads the meta back, so the check covers both the XML that
        // createProject writes and what getRepositoryList parses from it.
        BuildServiceClient client = new BuildServiceClient(extension().getUrl(), "alice", "secret");
        assertEquals(new HashSet<Repository>(extension().getProject().convert("alice").getRepositories()),
            new HashSet<Repository>(client.getRepositoryList("home:alice:demo").getRepositories()));
        assertEquals(buildConfiguration(), read(CONFIG));
    }

    @Test
    public void sendsNothingWhenUnchanged() throws Exception {
        run("createProject");
        // Only log text written after this snapshot is searched, so the PUTs of the first run do
        // not count.
        String before = requests();
        run("createProject");
        assertFalse(requests().substring(before.length()), requests().substring(before.length()).contains("PUT"));
    }

    @Test
    public void sendsAgainWhenTheConfigDiffers() throws Exception {
        run("createProject");
        write(CONFIG, "Macros:\n");
        run("createProject");
        assertEquals(buildConfiguration(), read(CONFIG));
    }

    @Test
    public void sendsAgainWhenAnEnabledRepositoryDiffers() throws Exception {
        run("createProject");
        // Removing aarch64 makes the stored SLE_12 repository differ from the DSL's, so the next
        // run must rewrite the meta.
        write(META, read(META).replace("<arch>aarch64</arch>", ""));
        run("createProject");
        assertTrue(read(META).contains("<arch>aarch64</arch>"));
    }

    @Test
    public void failsWithoutServer() throws Exception {
        // Binding and then closing a socket yields a port with nothing listening, so the first
        // call, the GET of the meta, cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            extension().setUrl("http://localhost:" + socket.getLocalPort() + "/nothing");
        }
        try {
            run("createProject");
            fail();
        } catch (GradleException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("GET /source/home:alice:demo/_meta failed"));
        }
    }
}
