/*
 * Marshals a RallyCreateIssueIntegration to a DOM element and back for persistence, adding one
 * child element per Rally field to what CreateIssueIntegrationXMLMarshaller stores. marshal lets
 * the superclass build the root element and then appends a CDATA-wrapped child for each non-null
 * field. unmarshal lets the superclass rebuild the object, reads each child's text by the same
 * element name, and writes the seven values straight into the fields through ClassMetaData field
 * metadata instead of the setters. Both directions share the element-name constants, so stored
 * data keeps loading only while those constants stay as they are.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//------------------------------------------------------------------------------
public class RallyCreateIssueIntegrationXMLMarshaller
    extends CreateIssueIntegrationXMLMarshaller {

    /**
     * Element names for the persisted fields. Each is read back under exactly the same string, so
     * changing one leaves that field's previously stored values unread.
     */
    private static final String ENVIRONMENT = "envirionment";
    private static final String REQUIREMENT_KEY = "requirementKey";
    private static final String SEVERITY_ID = "severityId";
    private static final String PRIORITY_ID = "priorityId";
    private static final String SUBMITTED_BY = "submittedBy";
    /**
     * This element carries the defectState field, which unmarshal looks up by its own field name.
     */
    private static final String STATE = "state";
    private static final String FOUND_IN_BUILD = "foundInBuild";

    // --------------------------------------------------------------------------
    public RallyCreateIssueIntegrationXMLMarshaller() {
        super();
    }
    
    /**
     * @param obj
     * @return Element result, custom marshaled element for this object
     * @throws MarshallingException
     */
    // --------------------------------------------------------------------------
    @Override
    public Element marshal(Object obj, Document doc)
        throws MarshallingException {
        Element result = null;
   
        RallyCreateIssueIntegration rallyCreateIssueIntegration = (RallyCreateIssueIntegration) obj;
        // The superclass produces the root element carrying the inherited attributes, and the
        // Rally children are appended to it.
        Element rootElement = super.marshal(obj, doc);
        
        Element child = null;

        // Environment
        child = doc.createElement(RallyCreateIssueIntegrationXMLMarshaller.ENVIRONMENT);
        // A child element is created for every field but appended only when the value is non-null.
        // Unset fields therefore leave no trace in the output, and unmarshal reads them back as
        // null.
        if (rallyCreateIssueIntegration.getEnvironment() != null) {
            // CDATA keeps characters such as < and & in the value as literal text rather than
            // markup; String.valueOf returns the string unchanged because it is non-null here.
            child.appendChild(doc.createCDATASection(String.valueOf(rallyCreateIssueIntegration.getEnvironment())));
            rootElement.appendChild(child);
        }
        //Requirement Key
        child = doc.createElement(RallyCreateIssueIntegrationXMLMarshaller.REQUIREMENT_KEY);
        if (rallyCreateIssueIntegration.getRequirementKey() != null) {
            child.appendChild(doc.createCDATASection(String.valueOf(rallyCreateIssueIntegration.getRequirementKey())));
            rootElement.appendChild(child);
        }
        //Severity Id
        child = doc.createElement(RallyCreateIssueIntegrationXMLMarshaller.SEVERITY_ID);
        if (rallyCreateIssueIntegration.getSeverityId() != null) {
            child.appendChild(doc.createCDATASection(String.valueOf(rallyCreateIssueIntegration.getSeverityId())));
            rootElement.appendChild(child);
        }
        //Priority Id
        child = doc.createElement(RallyCreateIssueIntegrationXMLMarshaller.PRIORITY_ID);
        if (rallyCreateIssueIntegration.getPriorityId() != null) {
            child.appendChild(doc.createCDATASection(String.valueOf(rallyCreateIssueIntegration.getPriorityId())));
            rootElement.appendChild(child);
        }
        //Submitted By
        child = doc.createElement(RallyCreateIssueIntegrationXMLMarshaller.SUBMITTED_BY);
        if (rallyCreateIssueIntegration.getSubmittedBy() != null) {
            child.appendChild(doc.createCDATASection(String.valueOf(rallyCreateIssueIntegration.getSubmittedBy())));
            rootElement.appendChild(child);
        }
        //State
        child = doc.createElement(RallyCreateIssueIntegrationXMLMarshaller.STATE);
        if (rallyCreateIssueIntegration.getDefectState() != null) {
            child.appendChild(doc.createCDATASection(String.valueOf(rallyCreateIssueIntegration.getDefectState())));
            rootElement.appendChild(child);
        }
        //Found in Build
        child = doc.createElement(RallyCreateIssueIntegrationXMLMarshaller.FOUND_IN_BUILD);
        if (rallyCreateIssueIntegration.getFoundInBuild() != null) {
            child.appendChild(doc.createCDATASection(String.valueOf(rallyCreateIssueIntegration.getFoundInBuild())));
            rootElement.appendChild(child);
        }            

        // Example: an integration with only severityId set to "High" yields the root plus a single
        // severityId child containing <![CDATA[High]]>.
        result = rootElement;

        return result;
    }

    /**
     * @param element
     * @return the unmarshalled integration, null if element is null
     * @throws MarshallingException
     */
    // --------------------------------------------------------------------------
    @Override
    public Object unmarshal(Element element)
        throws MarshallingException {
        
        // Stays null when the element is null or the superclass cannot rebuild the object, and
        // null is returned in both cases.
        RallyCreateIssueIntegration result = null;
        
        if (element != null) {
            // The cast assumes the superclass created a RallyCreateIssueIntegration for this
            // element.
            result = (RallyCreateIssueIntegration) super.unmarshal(element);
            
            if (result != null) {
                //Environment
                String environment = null;
                // Each field is looked up by the same constant that marshal used; a missing child
                // leaves the local value null.
                Element environmentElement =
                    DOMUtils.getFirstChild(element, RallyCreateIssueIntegrationXMLMarshaller.ENVIRONMENT);
                if (environmentElement != null) {
                    environment = DOMUtils.getChildText(environmentElement);
                }
                //RequirementKey
                String requirementKey = null;
                Element requirementKeyElement =
                    DOMUtils.getFirstChild(element, RallyCreateIssueIntegrationXMLMarshaller.REQUIREMENT_KEY);
                if (requirementKeyElement != null) {
                    requirementKey = DOMUtils.getChildText(requirementKeyElement);
                }
                //Severity Id
                String severityId = null;
                Element severityIdElement =
                    DOMUtils.getFirstChild(element, RallyCreateIssueIntegrationXMLMarshaller.SEVERITY_ID);
                if (severityIdElement != null) {
                    severityId = DOMUtils.getChildText(severityIdElement);
                }
                //PriorityId
                String priorityId = null;
                Element priorityIdElement =
                    DOMUtils.getFirstChild(element, RallyCreateIssueIntegrationXMLMarshaller.PRIORITY_ID);
                if (priorityIdElement != null) {
                    priorityId = DOMUtils.getChildText(priorityIdElement);
                }
                //Submitted By
                String submittedBy = null;
                Element submittedByElement =
                    DOMUtils.getFirstChild(element, RallyCreateIssueIntegrationXMLMarshaller.SUBMITTED_BY);
                if (submittedByElement != null) {
                    submittedBy = DOMUtils.getChildText(submittedByElement);
                }
                //State
                String state = null;
                Element stateElement =
                    DOMUtils.getFirstChild(element, RallyCreateIssueIntegrationXMLMarshaller.STATE);
                if (stateElement != null) {
                    state = DOMUtils.getChildText(stateElement);
                }
                //FoundInBuild
                String foundInBuild = null;
                Element foundInBuildElement =
                    DOMUtils.getFirstChild(element, RallyCreateIssueIntegrationXMLMarshaller.FOUND_IN_BUILD);
                if (foundInBuildElement != null) {
                    foundInBuild = DOMUtils.getChildText(foundInBuildElement);
                }
                
                // Metadata is fetched for RallyCreateIssueIntegration and fields are addressed by
                // their Java names, so renaming a field in that class requires changing its string
                // here too.
                ClassMetaData md = ClassMetaData.get(RallyCreateIssueIntegration.class);
                FieldMetaData fmd = null;
                // All seven fields are injected, including nulls for absent children, so any value
                // held before this point is replaced.
                fmd = md.getFieldMetaData("environment");
                // Writing through field metadata does not pass through the setters' isEqual check
                // and setDirty call.
                fmd.injectValue(result, environment);
                fmd = md.getFieldMetaData("requirementKey");
                fmd.injectValue(result, requirementKey);
                fmd = md.getFieldMetaData("severityId");
                fmd.injectValue(result, severityId);
                fmd = md.getFieldMetaData("priorityId");
                fmd.injectValue(result, priorityId);
                fmd = md.getFieldMetaData("submittedBy");
                fmd.injectValue(result, submittedBy);
                // The value read from the "state" element goes into the field named defectState.
                fmd = md.getFieldMetaData("defectState");
                fmd.injectValue(result, state);
                fmd = md.getFieldMetaData("foundInBuild");
                fmd.injectValue(result, foundInBuild);
            }
        }

        return result;
    }
}
