package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XML element names here are the same strings that
 * TeamTrackCreateIssueIntegrationXMLImporterExporter uses.
 */
public class TeamTrackCreateIssueIntegrationXMLMarshaller
    extends CreateIssueIntegrationXMLMarshaller {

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
    
    /** The defect State value. */
    private static final String STATE = "state";
    
    /** The issue type value. */
    private static final String ISSUE_TYPE = "issue-type";
    
    /**
     * The cast throws ClassCastException for any object that is not a
     * TeamTrackCreateIssueIntegration. The seven TeamTrack elements are appended after the
     * parent's elements in the order below.
     */
    public Element marshal(Object obj, Document doc)
            throws MarshallingException {
        Element result = null;
        TeamTrackCreateIssueIntegration publisher = (TeamTrackCreateIssueIntegration)obj;
        
        Element commentsElement = super.marshal(obj, doc);
        
        // Detected By
        appendChildTextElement(commentsElement, DETECTED_BY, publisher.getDetectedBy());
        
        // Fully Qualified Project (Folder) Name
        appendChildTextElement(commentsElement, FULLY_QUAL_PROJ_NAME,
            publisher.getFullyQualifiedProjectName());
        
        // Functional Area
        appendChildTextElement(commentsElement, FUNCTIONAL_AREA, publisher.getFunctionalArea());
        
        // How Found
        appendChildTextElement(commentsElement, HOW_FOUND, publisher.getHowFound());
        
        // Severity
        appendChildTextElement(commentsElement, SEVERITY, publisher.getSeverity());
        
        // Status
        appendChildTextElement(commentsElement, STATE, publisher.getDefectState());
        
        // Issue Type
        appendChildTextElement(commentsElement, ISSUE_TYPE, publisher.getIssueType());
        
        result = commentsElement;
        
        return result;
    }


    /**
     * Returns null when the element is null or when the parent's unmarshal returns null.
     */
    public Object unmarshal(Element element) throws MarshallingException {
        TeamTrackCreateIssueIntegration result = null;
        
        if (element != null) {
            result = (TeamTrackCreateIssueIntegration) super.unmarshal(element);
            
            if (result != null) {
                
                // Each metadata lookup uses the Java field name, which can differ from the XML
                // name: "state" maps to defectState and "fully-qual-proj-name" maps to
                // fullyQualifiedProjectName. Renaming a field in TeamTrackCreateIssueIntegration
                // breaks the matching lookup.
                ClassMetaData md = ClassMetaData.get(TeamTrackCreateIssueIntegration.class);
                
                // Detected By
                injectChildElementText(element, DETECTED_BY, result, 
                    md.getFieldMetaData("detectedBy"));
                
                // Fully Qualified Project (Folder) Name
                injectChildElementText(element, FULLY_QUAL_PROJ_NAME, result, 
                    md.getFieldMetaData("fullyQualifiedProjectName"));
                
                // Functional Area
                injectChildElementText(element, FUNCTIONAL_AREA, result,
                                            md.getFieldMetaData("functionalArea"));
                
                // How Found 
                injectChildElementText(element, HOW_FOUND, result, md.getFieldMetaData("howFound"));
                
                // Severity
                injectChildElementText(element, SEVERITY, result, md.getFieldMetaData("severity"));
                
                // Status
                injectChildElementText(element, STATE, result, md.getFieldMetaData("defectState"));
                
                // Issue Type
                injectChildElementText(element, ISSUE_TYPE, result, md.getFieldMetaData("issueType"));
            }
        }
        
        return result;
    }

}
