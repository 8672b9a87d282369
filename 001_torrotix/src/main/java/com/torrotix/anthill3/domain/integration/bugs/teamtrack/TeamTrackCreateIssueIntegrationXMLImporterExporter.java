/*
 * Exports a TeamTrack create-issue integration to a DOM element and imports it back. The parent
 * class handles the fields shared by all create-issue integrations. Export appends seven text
 * children after the parent's content, one for each TeamTrack value. Import reads the same seven
 * names with DOMUtils and passes each to its setter. Both directions use the same constants, so
 * renaming one changes both the XML written and the XML expected.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class TeamTrackCreateIssueIntegrationXMLImporterExporter
        extends CreateIssueIntegrationXMLImporterExporter {

    /**
     * These child element names match the ones used by the create-issue XML marshaller, so both
     * paths read and write the same names.
     */
    private static final String DETECTED_BY = "detected-by";

    private static final String FULLY_QUAL_PROJ_NAME = "fully-qual-proj-name";
    private static final String FUNCTIONAL_AREA = "functional-area";
    private static final String HOW_FOUND = "how-found";
    private static final String SEVERITY = "severity";
    private static final String STATE = "state";
    private static final String ISSUE_TYPE = "issue-type";

    public TeamTrackCreateIssueIntegrationXMLImporterExporter() {
        super();
    }

    public Element doExport(Object obj, String elementName, XMLExportContext context) {

        TeamTrackCreateIssueIntegration integration = (TeamTrackCreateIssueIntegration) obj;

        // The parent creates the element and writes the shared fields, and the TeamTrack children
        // follow in this fixed order.
        Element element = super.doExport(obj, elementName, context);

        // Detected By
        Element detectedByElement = createTextElement(context, DETECTED_BY,
            integration.getDetectedBy());
        element.appendChild(detectedByElement);

        // Fully Qualified Project (Folder) Name
        Element fullyQualifiedProjectNameElement = createTextElement(context,
            FULLY_QUAL_PROJ_NAME, integration.getFullyQualifiedProjectName());
        element.appendChild(fullyQualifiedProjectNameElement);
        
        // functional area
        Element functionalAreaElement = createTextElement(context, FUNCTIONAL_AREA,
                                                integration.getFunctionalArea());
        element.appendChild(functionalAreaElement);
        
        // howFound
        Element howFoundElement = createTextElement(context, HOW_FOUND, integration.getHowFound());
        element.appendChild(howFoundElement);
        
        // severity
        Element severityElement = createTextElement(context, SEVERITY, integration.getSeverity());
        element.appendChild(severityElement);
        
        // defect status
        Element stateElement = createTextElement(context, STATE, integration.getDefectState());
        element.appendChild(stateElement);
        
        // issue type
        Element issueTypeElement = createTextElement(context, ISSUE_TYPE, integration.getIssueType());
        // Issue type is written last. On a default integration it is BUG.
        element.appendChild(issueTypeElement);

        return element;
    }

    public Object doImport(Element objectElement, XMLImportContext context) {
        getPersistentVersion(objectElement);

        // The parent builds and fills the integration first. Each setter below then replaces a
        // value only when the text read differs, and marks the integration dirty when it does.
        TeamTrackCreateIssueIntegration integration = (TeamTrackCreateIssueIntegration) super
            .doImport(objectElement, context);

        // Any exception thrown while reading or setting these values is rethrown as an unchecked
        // RuntimeException.
        try {

            // Detected By
            integration.setDetectedBy(DOMUtils.getFirstChildText(objectElement,
                DETECTED_BY));

            // Fully Qualified Project (Folder) Name
            integration.setFullyQualifiedProjectName(DOMUtils
                .getFirstChildText(objectElement, FULLY_QUAL_PROJ_NAME));
            
            // functional area
            integration.setFunctionalArea(DOMUtils.getFirstChildText(objectElement, FUNCTIONAL_AREA));
            
            // how found
            integration.setHowFound(DOMUtils.getFirstChildText(objectElement, HOW_FOUND));
            
            // severity
            integration.setSeverity(DOMUtils.getFirstChildText(objectElement, SEVERITY));
            
            // state
            integration.setDefectState(DOMUtils.getFirstChildText(objectElement, STATE));
            
            // issue type
            integration.setIssueType(DOMUtils.getFirstChildText(objectElement, ISSUE_TYPE));

            return integration;
        }
        catch (Exception e) {
            // The original exception is kept as the cause, so its stack trace is not lost.
            throw new RuntimeException(e);
        }
    }

}
