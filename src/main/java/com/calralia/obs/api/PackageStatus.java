package com.calralia.obs.api;

/**
 * The code of one package in a build result.
 */
public class PackageStatus {

    private final String packageName;
    private final Code code;

    public PackageStatus(String packageName, Code code) {
        this.packageName = packageName;
        this.code = code;
    }

    public String getPackageName() {
        return packageName;
    }

    public Code getCode() {
        return code;
    }
}
