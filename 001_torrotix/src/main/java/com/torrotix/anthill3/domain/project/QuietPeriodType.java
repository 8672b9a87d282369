package com.torrotix.anthill3.domain.project;

/**
 * The three predefined kinds, matching the change-log, repository-triggered and none config
 * classes in this package.
 */
public enum QuietPeriodType {
    // Predefined quiet period service types.
    ChangeLog,
    RepositoryTriggered,
    None
    
    ; // End of enum values
}
