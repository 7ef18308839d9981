package com.calralia.obs.api;

/**
 * The build result of a project for one repository and architecture.
 */
public class Result {

    private final Repository repository;
    private final Architecture arch;
    private final State state;
    private final boolean dirty;
    private final PackageStatus[] statuses;

    public Result(Repository repository, Architecture arch, State state, boolean dirty, PackageStatus[] statuses) {
        this.repository = repository;
        this.arch = arch;
        this.state = state;
        this.dirty = dirty;
        this.statuses = statuses;
    }

    public Repository getRepository() {
        return repository;
    }

    public Architecture getArch() {
        return arch;
    }

    public State getState() {
        return state;
    }

    /**
     * True while the scheduler has not yet recomputed this result, so its states may be stale.
     */
    public boolean isDirty() {
        return dirty;
    }

    public PackageStatus[] getStatuses() {
        return statuses;
    }
}
