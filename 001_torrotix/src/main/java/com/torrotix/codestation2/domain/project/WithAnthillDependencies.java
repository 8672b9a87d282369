package com.torrotix.codestation2.domain.project;

import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.Dependency;

/**
 * Implemented by projects that carry Anthill-style dependencies. Both getters promise non-null
 * results, so callers need no null checks.
 */
public interface WithAnthillDependencies {
    /**
     * Returns an array of the dependencies for this project.
     * @return a non-null Dependency array
     */
    public Dependency[] getDependencyArray();
    
    
    /**
     * Returns the strategy used to resolve conflicts between 
     *   dependencies in the chosen depedencies.
     * @return a non-null ConflictStratEnum
     */
    public BuildProfile.ConflictStratEnum getDependencyConflictStrategy();
}
