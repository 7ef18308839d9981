/*
 * Maps repository names to known distributions, accepting either the constant's own name or its
 * name on the build service.
 */
package com.calralia.obs.api;

public enum DistroNaming {
    CentOS5,
    DebianLenny,
    DebianSqueeze,
    DebianWheezy,
    DebianJessie,
    DebianStretch,
    DebianBuster,
    RHEL5,
    RHEL6,
    RHEL7,
    SLE_11("SLES11"),
    SLE_12;
    
    private final String obsName;
    
    /**
     * Without an explicit name, the build-service name equals the constant name.
     */
    private DistroNaming() {
        obsName = name();
    }
    
    private DistroNaming(String obsName) {
        this.obsName = obsName;
    }
    
    /**
     * Tries the exact constant name first. On no match or a null input, it scans the build-service
     * names, so "SLES11" resolves to SLE_11. Anything else raises BuildServiceException.
     */
    public static final DistroNaming parse(String repository) throws BuildServiceException {
        try {
            return DistroNaming.valueOf(repository);
        } catch (IllegalArgumentException | NullPointerException e) {
            for (DistroNaming distro : DistroNaming.values()) {
                if (distro.getOBSName().equals(repository)) {
                    return distro;
                }
            }
            throw new BuildServiceException("Unknown repository: \""+repository+"\".");
        }
    }
    
    public String getOBSName() {
        return obsName;
    }
}
