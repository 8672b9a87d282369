/*
 * Exports a BugReportIntegration as a class element marked with CURRENT_VERSION, and imports it
 * back. The element holds the shared integration fields followed by report-name, issue-pattern,
 * change-set-property and include-dependency-changelogs children. doImport builds the instance
 * through the superclass import and then applies the four values through the setters, so it
 * depends on the tag names written by doExport. Any exception during import is rethrown as a
 * RuntimeException.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.integration.IntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class BugReportIntegrationXMLImporterExporter
    extends IntegrationXMLImporterExporter {
    private static int CURRENT_VERSION = 1;

    public BugReportIntegrationXMLImporterExporter() {
        super();
    }

    @Override
    public Element doExport(Object obj,
                                String elementName,
                                XMLExportContext exportContext) {

        BugReportIntegration integration = (BugReportIntegration) obj;

        Element root = createClassElement(integration, exportContext, elementName, CURRENT_VERSION);
        
        doBaseExport(root, integration, exportContext);

        root.appendChild(createTextElement(exportContext, "report-name", integration.getReportName()));
        root.appendChild(createTextElement(exportContext, "issue-pattern", integration.getIssueIdPattern()));
        root.appendChild(createTextElement(exportContext, "change-set-property", integration.getChangeSetPropertyName()));
        // String.valueOf writes the flag as the text true or false, which Boolean.valueOf reads
        // back on import.
        root.appendChild(createTextElement(exportContext, "include-dependency-changelogs", String.valueOf(integration.isIncludeDependencyChangeLogs())));
        
        return root;
    }

    @Override
    public Object doImport(Element xmlElement,
                           XMLImportContext persistentObjectContext) {
        getPersistentVersion(xmlElement);
        
        BugReportIntegration integration = null;

        try {
            integration = (BugReportIntegration) super.doImport(xmlElement, persistentObjectContext);

            integration.setReportName(DOMUtils.getFirstChildText(xmlElement, "report-name"));
            integration.setIssueIdPattern(DOMUtils.getFirstChildText(xmlElement, "issue-pattern"));
            integration.setChangeSetPropertyName(DOMUtils.getFirstChildText(xmlElement, "change-set-property"));
            // Boolean.valueOf gives true only for the text true, ignoring case. A missing element
            // or any other text gives false; for example, "yes" imports as false.
            integration.setIncludeDependencyChangeLogs(
                    Boolean.valueOf(DOMUtils.getFirstChildText(xmlElement, "include-dependency-changelogs")).booleanValue());
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        return integration;
    }
}
