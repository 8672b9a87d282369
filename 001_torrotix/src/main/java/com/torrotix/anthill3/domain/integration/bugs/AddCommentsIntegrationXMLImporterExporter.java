/*
 * Converts an AddCommentsIntegration to and from an XML element for export and import. doExport
 * writes a class element marked with CURRENT_VERSION, the shared integration fields through
 * doBaseExport, then comment, issue-pattern and change-set-property children, plus fail-mode when
 * one is set. doImport lets the superclass build the instance from the element and sets the same
 * values back through the setters. The child tag names must match between the two methods, or an
 * imported value comes back null.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.integration.IntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class AddCommentsIntegrationXMLImporterExporter
    extends IntegrationXMLImporterExporter {
    /**
     * Stamped on each exported element through createClassElement.
     */
    private static int CURRENT_VERSION = 1;

    public AddCommentsIntegrationXMLImporterExporter() {
        super();
    }

    @Override
    public Element doExport(Object obj,
                                String elementName,
                                XMLExportContext exportContext) {

        AddCommentsIntegration integration = (AddCommentsIntegration) obj;

        Element root = createClassElement(integration, exportContext, elementName, CURRENT_VERSION);
        
        doBaseExport(root, integration, exportContext);

        root.appendChild(createTextElement(exportContext, "comment", integration.getAdditionalComment()));
        root.appendChild(createTextElement(exportContext, "issue-pattern", integration.getIssueIdPattern()));
        root.appendChild(createTextElement(exportContext, "change-set-property", integration.getChangeSetPropertyName()));
        // The constant name, which doImport reads back with FailMode.valueOf.
        if (integration.getFailMode() != null) {
            root.appendChild(createTextElement(exportContext, "fail-mode", integration.getFailMode().name()));
        }
        
        return root;
    }

    @Override
    public Object doImport(Element xmlElement,
                           XMLImportContext persistentObjectContext) {
        getPersistentVersion(xmlElement);
        
        AddCommentsIntegration integration = null;

        try {
            // The superclass import creates the instance and fills the base fields. The cast
            // assumes the element describes an AddCommentsIntegration subtype.
            integration = (AddCommentsIntegration) super.doImport(xmlElement, persistentObjectContext);

            integration.setAdditionalComment(DOMUtils.getFirstChildText(xmlElement, "comment"));
            integration.setIssueIdPattern(DOMUtils.getFirstChildText(xmlElement, "issue-pattern"));
            integration.setChangeSetPropertyName(DOMUtils.getFirstChildText(xmlElement, "change-set-property"));
            // An export without the element, such as an older one, keeps the default of FAIL_FAST.
            String failMode = DOMUtils.getFirstChildText(xmlElement, "fail-mode");
            if (failMode != null) {
                integration.setFailMode(AddCommentsIntegration.FailMode.valueOf(failMode));
            }
        }
        catch (Exception e) {
            // Every failure leaves as a RuntimeException with the cause attached. This includes a
            // fail-mode text that FailMode.valueOf rejects.
            throw new RuntimeException(e);
        }

        return integration;
    }
}
