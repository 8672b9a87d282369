/*
 * Writes an AccuWorkAddCommentsIntegration to an XML element and reads it back, letting
 * IntegrationXMLImporterExporter handle the shared integration data before the three
 * AccuWork-specific children are added or read. Its element names (comment, bug-pattern) differ
 * from those of AccuWorkAddCommentsIntegrationXMLMarshaller, so the two formats cannot stand in
 * for each other.
 */
package com.torrotix.anthill3.domain.integration.bugs.accuwork;

import com.torrotix.anthill3.domain.integration.IntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

public class AccuWorkAddCommentsIntegrationXMLImporterExporter
    extends IntegrationXMLImporterExporter {

    private static final String COMMENT = "comment";
    private static final String BUG_PATTERN = "bug-pattern";
    private static final int CURRENT_VERSION = 1;
    
    
    public Element doExport(Object obj, String name, XMLExportContext context) {
        AccuWorkAddCommentsIntegration integration = (AccuWorkAddCommentsIntegration) obj;
        Element element = super.doExport(integration, name, context);
        
        element.appendChild(createTextElement(context, COMMENT,
                integration.getAdditionalComment()));
        
        element.appendChild(createTextElement(context, BUG_PATTERN,
                integration.getBugIdPattern()));
        
        // The list is copied into an array of exactly its size; for fields Status and Owner the
        // export holds two additional-form-field children inside additional-form-fields.
        List additionalFormFields = integration.getAdditionalFormFields();
        String[] additionalFormFieldArray = new String[additionalFormFields.size()];
        additionalFormFields.toArray(additionalFormFieldArray);
        
        element.appendChild(createTextArrayElement(additionalFormFieldArray, context,
                "additional-form-fields", "additional-form-field"));
        
        return element;
    }
    
    public Object doImport(Element element, XMLImportContext context) {
        AccuWorkAddCommentsIntegration integration =
                (AccuWorkAddCommentsIntegration)super.doImport(element, context);
        
        // Going through the setters marks the imported object dirty for each value that differs
        // from what super.doImport left in place.
        integration.setAdditionalComment(DOMUtils.getFirstChildText(element, COMMENT));
        integration.setBugIdPattern(DOMUtils.getFirstChildText(element, BUG_PATTERN));
        
        String[] additionalFormFieldArray = 
			readTextArray(DOMUtils.getFirstChild(element, "additional-form-fields"), "additional-form-field");
        
        // setAdditionalFormFields copies the fixed-size Arrays.asList view into its own list and
        // drops null or empty entries.
        integration.setAdditionalFormFields(Arrays.asList(additionalFormFieldArray));
        
        return integration;
    }
}
