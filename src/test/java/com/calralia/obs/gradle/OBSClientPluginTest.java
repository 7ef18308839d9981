/*
 * Tests the Gradle side through ProjectBuilder, with no server. Applying the plugin by id must add
 * the BuildserviceExtension and the createProject and wait4Project tasks. The example build
 * script, converted for user alice, must give an API project whose repositories match an expected
 * set. The map form of depends on a DSL repository must reject a map with an extra key and a map
 * with a missing one.
 */
package com.calralia.obs.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.calralia.obs.api.Architecture;
import com.calralia.obs.api.BlockMode;
import com.calralia.obs.api.BuildTrigger;
import com.calralia.obs.api.Path;
import com.calralia.obs.api.Project;
import com.calralia.obs.api.Repository;
import com.calralia.obs.gradle.plugin.BuildserviceExtension;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.gradle.api.GradleException;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Test;

public class OBSClientPluginTest {

    @Test
    public void registersExtensionAndTasksById() {
        org.gradle.api.Project project = ProjectBuilder.builder().build();
        project.getPluginManager().apply("com.calralia.obs");
        assertNotNull(project.getExtensions().findByType(BuildserviceExtension.class));
        assertNotNull(project.getTasks().findByName("createProject"));
        assertNotNull(project.getTasks().findByName("wait4Project"));
    }

    @Test
    public void exampleConvertsToApiProject() {
        org.gradle.api.Project project = ProjectBuilder.builder().build();
        // The absolute path lets the script be found whatever directory the new project uses.
        project.apply(Collections.singletonMap("from", new File("example/build.gradle").getAbsoluteFile()));
        // convert takes the login, and for alice the project name comes out as home:alice:demo.
        Project converted = project.getExtensions().getByType(BuildserviceExtension.class).getProject().convert("alice");
        assertEquals("home:alice:demo", converted.getName());
        // The repositories are compared as sets, so their order in the script does not matter;
        // SLE_12 carries explicit LOCAL and NEVER modes, while RHEL7 keeps both at DEFAULT.
        assertEquals(new HashSet<Repository>(Arrays.asList(
            new Repository("SLE_12", Collections.singleton(new Path("SUSE:SLE-12:GA", "standard")),
                new HashSet<Architecture>(Arrays.asList(Architecture.x86_64, Architecture.aarch64)), BuildTrigger.LOCAL, BlockMode.NEVER),
            new Repository("RHEL7", Collections.singleton(new Path("RedHat:RHEL-7", "standard")),
                Collections.singleton(Architecture.x86_64), BuildTrigger.DEFAULT, BlockMode.DEFAULT))),
            new HashSet<Repository>(converted.getRepositories()));
    }

    @Test
    public void mapFormOfDependsNeedsProjectAndRepositoryOnly() {
        com.calralia.obs.gradle.plugin.Repository repository = new com.calralia.obs.gradle.plugin.Repository("SLE_12");
        // Two bad maps: one adds arch beside project and repository, the other has project alone;
        // each must raise GradleException, and fail names the map that got through.
        Map<String, String> unknownKey = new HashMap<String, String>();
        unknownKey.put("project", "SUSE:SLE-12:GA");
        unknownKey.put("repository", "standard");
        unknownKey.put("arch", "x86_64");
        Map<String, String> missingKey = Collections.singletonMap("project", "SUSE:SLE-12:GA");
        for (Map<String, String> params : Arrays.asList(unknownKey, missingKey)) {
            try {
                repository.depends(params);
                fail(params.toString());
            } catch (GradleException e) {
                // expected
            }
        }
    }
}
