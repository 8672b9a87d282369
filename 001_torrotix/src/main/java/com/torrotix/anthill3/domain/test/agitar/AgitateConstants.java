/*
 * Holds the XML element names for the Agitate step settings. The importer-exporter and the
 * marshaller both implement this interface to use the names unqualified, so they write and look up
 * the same tags; changing a value changes the stored XML.
 */
package com.torrotix.anthill3.domain.test.agitar;

public interface AgitateConstants {
    public static final String PROJECT = "project";
    public static final String CLASS_LIST = "classlist";
    public static final String COMMAND_PATH = "command-path";
    public static final String ECLIPSE_HOME = "eclipse-home";
    public static final String CLASS_REGEX  = "class-regex";
    public static final String LOG_LEVEL = "log-level";
    public static final String BASE_CHECKPOINT = "base-checkpoint";
    public static final String SOLVING_LEVEL = "solving-level";
    public static final String AGITATE_TIMEOUT = "agitate-timeout";
    public static final String REACH_TIME_LIMIT = "reach-time-limit";
    public static final String MERGE_COV_INFO = "merge-cov-info";
    public static final String HAS_CONFIG = "has-config";
}
