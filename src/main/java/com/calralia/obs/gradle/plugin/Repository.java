/*
 * Collects one repository's settings from the build script: architectures, block mode, rebuild
 * trigger and dependency paths. convert builds the API repository from them, converting each
 * dependency path.
 */
package com.calralia.obs.gradle.plugin;

import com.calralia.obs.api.Architecture;
import com.calralia.obs.api.BlockMode;
import com.calralia.obs.api.BuildTrigger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.gradle.api.GradleException;

public class Repository {

    private String name;
    /**
     * Starts with x86_64, and arch only adds, so x86_64 is always among the architectures.
     */
    private Set<Architecture> archs = new HashSet<Architecture>(Arrays.asList(Architecture.x86_64));
    private BlockMode block = BlockMode.DEFAULT;
    private BuildTrigger rebuild = BuildTrigger.DEFAULT;
    private Set<Path> depends = new HashSet<Path>();

    public Repository(String name) {
        super();
        this.name = name;
    }
    
    public String getName() {
        return name;
    }

    public void arch(Architecture arch) {
        this.archs.add(arch);
    }
    
    public BlockMode getBlock() {
        return this.block;
    }

    public void setBlock(BlockMode block) {
        this.block = block;
    }

    public BuildTrigger getRebuild() {
        return this.rebuild;
    }

    public void setRebuild(BuildTrigger rebuild) {
        this.rebuild = rebuild;
    }

    /**
     * Accepts only the keys "project" and "repository", and both must appear. A later "repository"
     * entry overwrites an earlier one, but a second "project" entry falls to the last branch and
     * throws. For example, {project: A, repository: B} adds one path, while {project: A} throws
     * because no repository was given.
     */
    @Deprecated
    public void depends(Map<String, String> params) {
        ProjectReference project = null; 
        RepositoryReference repository = null; 
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if ("project".equals(entry.getKey()) && null == project) {
                project = new ProjectReference(entry.getValue());
            } else if ("repository".equals(entry.getKey())) {
                repository = new RepositoryReference(entry.getValue());
            } else {
                throw new GradleException("Could not set unknown property '"+entry.getKey()+"' for Path"+params.toString()+" of type "+Path.class.getName());
            }
        }
        if (null != project && null != repository) {
            depends.add(new Path(project, repository));
        } else {
            throw new GradleException("Could not create an instance of type "+Path.class.getName()+".");
        }
    }
    
    /**
     * Builds the path from plain strings with no key checking.
     */
    public void depends(String project, String repository) {
        this.depends.add(new Path(new ProjectReference(project), new RepositoryReference(repository)));
    }

    /**
     * Converts each dependency path into its API form and passes the architecture set itself to
     * the API repository.
     */
    com.calralia.obs.api.Repository convert() {
        Set<com.calralia.obs.api.Path> convertedPath = new HashSet<com.calralia.obs.api.Path>();
        for (Path path : this.depends) {
            convertedPath.add(path.convert());
        }
        return new com.calralia.obs.api.Repository(name, convertedPath, archs, rebuild, block);
    }

}
