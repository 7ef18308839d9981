/*
 * Holds one repository's name, dependency paths, architectures, and rebuild and block modes, with
 * equals and hashCode covering all five so that whole sets of repositories can be compared, as the
 * tests do between the DSL conversion and what is read back from the server.
 */
package com.calralia.obs.api;

import java.util.Objects;
import java.util.Set;

/**
 * A repository of a build service project: the paths it builds against, its architectures and
 * its rebuild and block modes.
 */
public class Repository {

    private final String name;
    private final Set<Path> paths;
    private final Set<Architecture> archs;
    private final BuildTrigger rebuild;
    private final BlockMode block;

    public Repository(String name, Set<Path> paths, Set<Architecture> archs, BuildTrigger rebuild, BlockMode block) {
        this.name = name;
        // The sets are stored as passed in, so later changes to them by the caller show through
        // getPaths and getArchs and alter equality.
        this.paths = paths;
        this.archs = archs;
        this.rebuild = rebuild;
        this.block = block;
    }

    public String getName() {
        return name;
    }

    public Set<Path> getPaths() {
        return paths;
    }

    public Set<Architecture> getArchs() {
        return archs;
    }

    public BuildTrigger getRebuild() {
        return rebuild;
    }

    public BlockMode getBlock() {
        return block;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Repository)) {
            return false;
        }
        Repository other = (Repository) obj;
        // Sets compare by content regardless of order and enums by identity, so two repositories
        // whose archs were added in a different order are equal.
        return Objects.equals(name, other.name) && Objects.equals(paths, other.paths) && Objects.equals(archs, other.archs)
            && rebuild == other.rebuild && block == other.block;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, paths, archs, rebuild, block);
    }

    @Override
    public String toString() {
        return "Repository [name=" + name + ", paths=" + paths + ", archs=" + archs + ", rebuild=" + rebuild + ", block=" + block + "]";
    }
}
