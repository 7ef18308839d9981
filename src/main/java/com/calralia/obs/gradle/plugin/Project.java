/*
 * Holds the build-script view of a project: a name and a container of named repositories filled by
 * the repositories blocks. convert builds the API project from these, converting each repository
 * in turn and attaching a fixed build configuration.
 */
package com.calralia.obs.gradle.plugin;

import groovy.lang.Closure;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.NamedDomainObjectFactory;

public class Project {

    private String name;
    private final NamedDomainObjectContainer<Repository> repositoryContainer;

    /**
     * Appended after a Prefer line to form the whole build configuration.
     */
    private static final String DEFAULT_CONFIGURATION = "Macros:\n%vendor Open-Xchange\n";

    @Inject
    public Project(org.gradle.api.Project project) {
        // The container calls this factory with the declared name whenever the script introduces a
        // new repository.
        this.repositoryContainer = project.container(Repository.class, new NamedDomainObjectFactory<Repository>() {
            
            @Override
            public Repository create(String name) {
                return new Repository(name);
            }
        });
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    @Deprecated
    public void repositories(Closure<?> closure) {
        repositoryContainer.configure(closure);
    }
    
    public void repositories(Action<? super NamedDomainObjectContainer<Repository>> action) {
        action.execute(repositoryContainer);
    }

    public com.calralia.obs.api.Project convert(String user) {
        // Checked only when assertions are enabled; otherwise a null name is passed on.
        assert null != this.name;
        com.calralia.obs.api.Project project = new com.calralia.obs.api.Project(this.name,this.name, user);
      
        for (Repository repository : repositoryContainer) {
            project.addRepository(repository.convert());
        }
        
        // Always the same text, whatever the script configured.
        project.setBuildConfiguration("Prefer: java-1.7.0-openjdk-devel\n" + DEFAULT_CONFIGURATION);

        return project;
    }
}
