/*
 * Element names the Quality Center XML marshallers use for project and domain.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

public interface QualityCenterConstants {
    public static final String PROJECT_NAME = "project-name";
    public static final String DOMAIN_NAME = "domain-name";
}
