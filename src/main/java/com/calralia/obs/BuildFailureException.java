/*
 * Carries the failing package's project name, repository result and package status alongside the
 * message, so a caller can fetch that package's build log or print a readable report.
 */
package com.calralia.obs;

import com.calralia.obs.api.PackageStatus;
import com.calralia.obs.api.Result;

public class BuildFailureException extends Exception {

    private final String projectName;
    private final Result result;
    private final PackageStatus status;


    public BuildFailureException(String message, String projectName, Result result, PackageStatus packageStatus) {
        super(message);
        this.projectName = projectName;
        this.result = result;
        this.status = packageStatus;
    }

    public String getProjectName() {
        return projectName;
    }

    public Result getResult() {
        return result;
    }
    
    public PackageStatus getStatus() {
        return status;
    }
    
    @Override
    public String toString() {
        // Dereferences result and status directly, so both must be non-null when this is called.
        return super.toString()+"\nProject: "+projectName+"\nRepository: "+result.getRepository().getName()+"\nArchitecture: "+result.getArch().name()+"\nPackage: "+status.getPackageName()+"\nStatus: "+status.getCode().toString();
    }
}
