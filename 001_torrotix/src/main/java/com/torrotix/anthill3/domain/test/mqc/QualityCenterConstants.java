/*
 * Holds the XML element names that the Quality Center step's importer-exporter and marshaller both
 * implement, so both write the same tags.
 */
package com.torrotix.anthill3.domain.test.mqc;

public interface QualityCenterConstants {
    public final static String TEST_SET = "test-set";
    public final static String FOLDER = "folder";
    public final static String REMOTE_AGENT = "remote-agent";
    public final static String DOMAIN_NAME = "domain-name";
    public final static String PROJECT_NAME = "project-name";
}
