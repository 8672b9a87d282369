package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationXMLImporterExporter;

/**
 * Export and import are inherited unchanged from BugReportIntegrationXMLImporterExporter. The
 * element name constants use the same strings as the create-issue classes.
 */
public class TeamTrackDefectReportIntegrationXMLImporterExporter
    extends BugReportIntegrationXMLImporterExporter {

    /** The full name of a user in TeamTrack this bug will be detected by. */
    private static final String DETECTED_BY = "detected-by";
    
    /** The fully qualified name of the project (folder) to create bugs under. */
    private static final String FULLY_QUAL_PROJ_NAME = "fully-qual-proj-name";
    
    /** The Functional Area value. */
    private static final String FUNCTIONAL_AREA = "functional-area";
    
    /** The How Found value. */
    private static final String HOW_FOUND = "how-found"; 
    
    /** The Severity value. */
    private static final String SEVERITY = "severity"; 
    
    private static final String STATE = "state";
    
    
    /**
     * Constructor
     */
    public TeamTrackDefectReportIntegrationXMLImporterExporter() {
        super();
    }

}
