package com.torrotix.codestation2.server;

import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.codestation2.common.DependencyConfig;

import java.util.Comparator;

public class DependencyConfigComparator implements Comparator<DependencyConfig> {

    private BuildProfile.ConflictStratEnum strategy;

    public DependencyConfigComparator(BuildProfile.ConflictStratEnum strategy) {
        this.strategy = strategy;
    }

    /**
     * Orders dependency configs. Codestation project dependencies sort after other
     * dependencies; configs of the same project or profile are ordered by creation time,
     * reversed when the strategy favors old builds; otherwise by project name, ignoring case.
     *
     * @param dc0 the first object to be compared.
     * @param dc1 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the
     * first argument is less than, equal to, or greater than the
     * second.
     */
    public int compare(DependencyConfig dc0, DependencyConfig dc1) {
        Long cs0 = dc0.getCodestationProjectId();
        Long cs1 = dc1.getCodestationProjectId();

        // Codestation projects are dependencies on another Anthill project.
        // Codestation projects are always preferential to other types of dependencies.
        if (cs0 != null && cs1 != null) {
            if (cs0.equals(cs1)) {
                long ct0 = dc0.getCreationTime();
                long ct1 = dc1.getCreationTime();

                if (ct0 < ct1) {
                    return BuildProfile.ConflictStratEnum.FAVOR_OLD.equals(strategy) ? 1 : -1;
                } else if (ct0 == ct1) {
                    return 0;
                } else {
                    return BuildProfile.ConflictStratEnum.FAVOR_OLD.equals(strategy) ? -1 : 1;
                }
            } else {
                return dc0.getProjectName().compareToIgnoreCase(dc1.getProjectName());
            }
        } else if (cs0 == null && cs1 != null) {
            return -1;
        } else if (cs0 != null && cs1 == null) {
            return 1;
        }

        // Then handle non-Codestation dependencies
        Long pr0 = dc0.getProfileId();
        Long pr1 = dc1.getProfileId();

        if (pr0.equals(pr1)) {
            long ct0 = dc0.getCreationTime();
            long ct1 = dc1.getCreationTime();

            if (ct0 < ct1) {
                return BuildProfile.ConflictStratEnum.FAVOR_OLD.equals(strategy) ? 1 : -1;
            } else if (ct0 == ct1) {
                return 0;
            } else {
                return BuildProfile.ConflictStratEnum.FAVOR_OLD.equals(strategy) ? -1 : 1;
            }
        } else {
            return dc0.getProjectName().compareToIgnoreCase(dc1.getProjectName());
        }
    }
}
