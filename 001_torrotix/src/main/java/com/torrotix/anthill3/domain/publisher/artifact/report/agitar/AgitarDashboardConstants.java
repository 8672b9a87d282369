/*
 * Holds the text keys for the Agitar dashboard settings, one constant per setting. Each value is a
 * lower-case, hyphen-separated form of a setting kept by AgitarDashboardReportPublisher. The
 * constants are grouped in the same order the publisher uses for its fields and its duplicate
 * method: project and classpath keys, then directory and file keys, then filters, thresholds and
 * on/off flags. Interface fields are implicitly public, static and final, so the modifiers written
 * here add nothing.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.agitar;

public interface AgitarDashboardConstants {
    
    /**
     * Keys for the project and the classpaths it analyses. PROJECT and PROJECT_NAME are separate
     * keys, matching two separate fields on the publisher.
     */
    public static final String PROJECT = "project";
    public static final String PROJECT_NAME = "project-name";
    public static final String TARGET_CLASSPATH = "target-classpath";
    public static final String TEST_CLASSPATH = "test-classpath";
    public static final String AGITAR_PATH = "agitar-path";
    
    /**
     * Keys for locations and files, plus the checkpoint and trend window, which the publisher also
     * stores as strings.
     */
    public static final String CHECKPOINT = "checkpoint";
    public static final String CONFIG_PATH = "config-path";
    /**
     * The key text is shortened to "cov" while the matching publisher property is
     * coverageResultsDir, so a search by property name will not find this key.
     */
    public static final String COV_RESULTS_DIR = "cov-results-dir";
    public static final String TEST_RESULTS_DIR = "test-results-dir";
    public static final String DATA_DIR = "data-dir";
    public static final String EXCLUDE_CLASSES = "exclude-classes";
    public static final String LIB_PATH = "lib-path";
    public static final String REPORTS_OUTPUT_DIR = "reports-output-dir";
    public static final String SERVER_ROOT_URL = "server-root-url";
    public static final String SOURCE_PATH = "source-path";
    public static final String TEST_ASSIGNMENTS_FILE = "test-assignments-file";
    public static final String TREND_WINDOW = "trend-window";
    
    /**
     * Keys for class selection, tool locations and logging, which the publisher stores as strings.
     */
    public static final String CLASS_LIST = "class-list";
    public static final String CLASS_REGEX = "class-regex";
    public static final String COMMAND_PATH = "command-path";
    public static final String ECLIPSE_HOME = "eclipse-home";
    public static final String LOG_LEVEL = "log-level";
    /**
     * From here to TARGET_TESTPOINTS the keys match the publisher's Integer settings, which may be
     * left unset as null.
     */
    public static final String METHOD_RISK_THRESHOLD = "method-risk-threshold";
    public static final String TARGET_HIGH_RISK_CLASSES= "target-high-risk-classes";
    public static final String TARGET_CLASSES_WITH_TESTPOINTS = "target-classes-with-testpoints";
    public static final String TARGET_COVERAGE = "target-coverage";
    public static final String TARGET_METHODS_WITH_TESTPOINTS = "target-methods-with-testpoints";
    public static final String TARGET_TESTPOINTS = "target-testpoints";
    /**
     * From here to the end the keys match the publisher's boolean flags, which default to false.
     */
    public static final String GENERATE_DASHBOARD = "generate-dashboard";
    public static final String COV_DETAILS = "cov-details";
    public static final String NO_COV_DETAILS = "no-cov-details";
    public static final String HAS_CONFIG = "has-config";
    public static final String OVERRIDE_HAS_CONFIG = "override-has-config";
    public static final String GENERATE_XML_DASHBOARD = "generate-xml-dashboard";
    public static final String ROLLUP = "rollup";
    /**
     * Use the value exactly as written; it is the literal text, not the constant's name, that ends
     * up in whatever reads these keys.
     */
    public static final String USE_DASHBOARD_CONFIG = "use-dasboard-config";
}
