package com.calralia.obs.gradle.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calralia.obs.BuildFailureException;
import com.calralia.obs.api.Code;

import org.gradle.api.GradleException;
import org.junit.Test;

public class Wait4ProjectTest extends BuildServiceStandIn {

    private static final String RESULT = "GET /build/home:alice:demo/_result";

    /**
     * Creates the project with the packages hello and world, the latter ending in the code.
     */
    private void createWith(String worldCode) throws Exception {
        write("home:alice:demo/hello/_log", "hello built\n");
        write("home:alice:demo/world/_status", worldCode);
        write("home:alice:demo/world/_log", "world.c:3: error\n");
        run("createProject");
    }

    private BuildFailureException failure() {
        try {
            run("wait4Project");
            fail();
        } catch (GradleException e) {
            // The cause's string is the assertion message, so an unexpected cause shows in the
            // failure report.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof BuildFailureException);
            return (BuildFailureException) e.getCause();
        }
        // fail() throws an AssertionError, which this catch does not take, so this return only
        // satisfies the compiler.
        return null;
    }

    @Test
    public void returnsOncePublished() throws Exception {
        createWith("succeeded");
        String before = requests();
        run("wait4Project");
        // Counts RESULT in the requests made after the snapshot: split with limit -1 keeps
        // trailing empty pieces, so pieces minus one is the match count, e.g. "R x R" gives three
        // pieces, two matches.
        assertEquals(3, requests().substring(before.length()).split(RESULT, -1).length - 1);
    }

    @Test
    public void failsOnFailedPackageAfterFetchingItsLog() throws Exception {
        createWith("failed");
        BuildFailureException e = failure();
        assertEquals("world", e.getStatus().getPackageName());
        assertEquals(Code.FAILED, e.getStatus().getCode());
        assertTrue(requests().contains("/world/_log"));
    }

    @Test
    public void failsOnUnresolvablePackageOncePollingEnds() throws Exception {
        createWith("unresolvable");
        BuildFailureException e = failure();
        assertEquals("world", e.getStatus().getPackageName());
        assertEquals(Code.UNRESOLVABLE, e.getStatus().getCode());
    }

    @Test
    public void failsForMissingProject() throws Exception {
        // createWith is not called here, so the project does not exist and the first result
        // request fails.
        try {
            run("wait4Project");
            fail();
        } catch (GradleException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(RESULT + " answered 404"));
        }
    }
}
