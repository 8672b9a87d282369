/*
 * Enumerates the five fixed kinds a step type can be classified as.
 */
package com.torrotix.anthill3.domain.plugin;

public enum StepTypeType {
    SCM_POPULATE,
    SCM_CLEANUP,
    SCM_CHANGELOG,
    SCM_LABEL,
    SCM_CHANGELOG_QUIETPERIOD;
}
