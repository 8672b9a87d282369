/*
 * Exports a BugzillaAddCommentsIntegration to an XML element and imports it back. In both
 * directions the superclass handles the common integration data first. This class then adds or
 * reads the comment, the bug pattern and an additional-form-fields wrapper with one
 * additional-form-field child per entry. The tag names must match between doExport and doImport
 * for a round trip to restore the same values.
 */
package com.torrotix.anthill3.domain.integration.bugs.bugzilla;

import com.torrotix.anthill3.domain.integration.IntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

public class BugzillaAddCommentsIntegrationXMLImporterExporter
        extends IntegrationXMLImporterExporter {
//----------------------------------------------------------------------------------------------
//  Constants:
//----------------------------------------------------------------------------------------------
    private static final String COMMENT = "comment";
    private static final String BUG_PATTERN = "bug-pattern";
    
    private static final int CURRENT_VERSION = 1;
    
//----------------------------------------------------------------------------------------------
//  Instance methods:
//----------------------------------------------------------------------------------------------
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        BugzillaAddCommentsIntegration integration = (BugzillaAddCommentsIntegration) obj;

        // The superclass builds the element, so the three children below follow whatever it has
        // already appended.
        Element element = super.doExport(integration, name, context);
        
        element.appendChild(createTextElement(context, COMMENT, 
                (integration).getAdditionalComment()));
        element.appendChild(createTextElement(context, BUG_PATTERN, 
                integration.getBugIdPattern()));
        
        List<String> additionalFormFields = integration.getAdditionalFormFields();
        // The array is sized to the list, so two fields, for example, give a two-entry array for
        // createTextArrayElement.
        String[] additionalFormFieldArray = new String[additionalFormFields.size()];
        additionalFormFields.toArray(additionalFormFieldArray);
        element.appendChild(createTextArrayElement(additionalFormFieldArray,
                context, "additional-form-fields", "additional-form-field")); 
        
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        BugzillaAddCommentsIntegration integration = 
                (BugzillaAddCommentsIntegration) super.doImport(element, context);
        integration.setAdditionalComment(
                DOMUtils.getFirstChildText(element, COMMENT));
        integration.setBugIdPattern(
                DOMUtils.getFirstChildText(element, BUG_PATTERN));
        
        String[] additionalFormFieldArray = 
                readTextArray(DOMUtils.getFirstChild(element, "additional-form-fields"), "additional-form-field");
        // setAdditionalFormFields copies this fixed-size list and drops null or empty entries, so
        // a blank field written on export does not come back on import.
        integration.setAdditionalFormFields(Arrays.asList(additionalFormFieldArray));
        
        return integration;
    }
}
