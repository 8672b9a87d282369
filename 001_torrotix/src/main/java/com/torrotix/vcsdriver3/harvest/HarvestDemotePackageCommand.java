package com.torrotix.vcsdriver3.harvest;

import java.util.Set;

/**
 * Demotes the packages from the state to the previous one (hdp).
 */
public class HarvestDemotePackageCommand extends HarvestPromotePackageCommand {
    private static final long serialVersionUID = 1L;

    public HarvestDemotePackageCommand(Set<String> secureValues) {
        super(secureValues, "hdp");
    }
}
