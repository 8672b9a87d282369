package com.torrotix.codestation2.common.xml;

/**
 * What to do when two dependencies bring in different build lives of the same project.
 */
public enum DependencyConflictStrategy {
    FAIL,
    FAVOR_NEW,
    FAVOR_OLD
}
