/*
 * Marshals the PVCS tracker-issue step config to XML and back, adding project-name and query-name
 * elements to what StepConfigXMLMarshaller handles. Names are written as CDATA sections. They are
 * read back by injecting their text into the private fields through persistence field metadata,
 * not through the setters.
 */
package com.torrotix.anthill3.domain.source.pvcs;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PVCSApplyTrackerIssuesStepConfigXMLMarshaller<T extends PVCSApplyTrackerIssuesStepConfig>
    extends StepConfigXMLMarshaller<T> {
    
    private static final long serialVersionUID = 1L;
    private static final String PROJECT_NAME = "project-name";
    private static final String QUERY_NAME = "query-name";

    public PVCSApplyTrackerIssuesStepConfigXMLMarshaller() {
    }

    
    @Override
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
        Element result = super.marshal(stepConfig, doc);
        
        Element projectNameElement = doc.createElement(PROJECT_NAME);
        // Each element is created first but appended only when its name is non-null. A null name
        // therefore leaves no element, and unmarshal then leaves that field untouched.
        if (stepConfig.getProjectName() != null) {
            projectNameElement.appendChild(doc.createCDATASection(stepConfig.getProjectName()));
            result.appendChild(projectNameElement);
        }

        Element queryNameElement = doc.createElement(QUERY_NAME);
        if (stepConfig.getQueryName() != null) {
            queryNameElement.appendChild(doc.createCDATASection(stepConfig.getQueryName()));
            result.appendChild(queryNameElement);
        }
        
        return result;
    }
    
    
    @Override
    public T unmarshal(Element element) throws MarshallingException {
        T result = null;
        Element childElement = null;
        
        // Field metadata is looked up on the base config class even when T is a subclass. The
        // names given to getFieldMetaData must match the field names declared in
        // PVCSApplyTrackerIssuesStepConfig.
        ClassMetaData md = ClassMetaData.get(PVCSApplyTrackerIssuesStepConfig.class);
        FieldMetaData fmd = null;
        
        // A null element yields null without calling the superclass.
        if (element != null) {
            result = super.unmarshal(element);
        
            childElement = DOMUtils.getFirstChild(element, PROJECT_NAME);
            if (childElement != null) {
                fmd = md.getFieldMetaData("projectName");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }
            
            childElement = DOMUtils.getFirstChild(element, QUERY_NAME);
            if (childElement != null) {
                fmd = md.getFieldMetaData("queryName");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }
        }
        
        return result;
    }
}
