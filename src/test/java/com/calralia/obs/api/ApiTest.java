/*
 * Unit tests of API helpers that need no server. One checks that DistroNaming.parse accepts both a
 * constant name and a server spelling and rejects an unknown name with a fixed message. The other
 * checks that Tools.checkResultsForState does not throw while a dirty result is among the results,
 * and throws with the failing status and result once all results are clean.
 */
package com.calralia.obs.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calralia.obs.BuildFailureException;

import java.util.HashSet;

import org.junit.Test;

public class ApiTest {

    @Test
    public void parseAcceptsConstantAndServerNames() throws Exception {
        assertEquals(DistroNaming.RHEL7, DistroNaming.parse("RHEL7"));
        // SLES11 is a spelling that differs from the constant name, and it must still map to
        // SLE_11.
        assertEquals(DistroNaming.SLE_11, DistroNaming.parse("SLES11"));
        try {
            DistroNaming.parse("Plan9");
            fail();
        } catch (BuildServiceException e) {
            assertEquals("Unknown repository: \"Plan9\".", e.getMessage());
        }
    }

    @Test
    public void failedPackageFailsOnlyWhileResultsAreClean() throws Exception {
        PackageStatus failed = new PackageStatus("world", Code.FAILED);
        Repository repository = new Repository("SLE_12", new HashSet<Path>(), new HashSet<Architecture>(), BuildTrigger.DEFAULT, BlockMode.DEFAULT);
        Result clean = new Result(repository, Architecture.x86_64, State.PUBLISHED, false,
            new PackageStatus[] {new PackageStatus("hello", Code.SUCCEEDED), failed});
        Result dirty = new Result(repository, Architecture.aarch64, State.SCHEDULING, true, new PackageStatus[0]);
        // With the dirty result present the call returns normally, even though clean holds a
        // FAILED package.
        Tools.checkResultsForState(new Result[] {clean, dirty}, "home:alice:demo", Code.FAILED);
        try {
            // With only the clean result the call must throw, carrying the very status and result
            // that failed.
            Tools.checkResultsForState(new Result[] {clean}, "home:alice:demo", Code.FAILED);
            fail();
        } catch (BuildFailureException e) {
            assertEquals(failed, e.getStatus());
            assertEquals(clean, e.getResult());
        }
    }
}
