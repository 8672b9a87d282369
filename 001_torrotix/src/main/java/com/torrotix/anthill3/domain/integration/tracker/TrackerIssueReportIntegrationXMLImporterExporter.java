/*
 * Adds the report name and issue pattern of an issue-report integration to the tracker XML. Export
 * appends "report-name" and "issue-pattern" after the parent's project name. Import lets the
 * parent build the object and set the project name, then reads both children by the same tag
 * names.
 */
package com.torrotix.anthill3.domain.integration.tracker;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class TrackerIssueReportIntegrationXMLImporterExporter
        extends TrackerIntegrationXMLImporterExporter {

    private static int CURRENT_VERSION = 1;

    public Element doExport(Object obj, String name, XMLExportContext context) {
        TrackerIssueReportIntegration integration = (TrackerIssueReportIntegration) obj;

        Element element = super.doExport(obj, name, context);
        
        element.appendChild(createTextElement(context, "report-name", integration.getReportName()));
        element.appendChild(createTextElement(context, "issue-pattern", integration.getIssueIdPattern()));

        return element;
    }


    public Object doImport(Element element, XMLImportContext context) {
        TrackerIssueReportIntegration integration = (TrackerIssueReportIntegration) super.doImport(element, context);
        
        // These tag names must match the ones written in doExport for the two values to survive an
        // export and import.
        integration.setReportName(DOMUtils.getFirstChildText(element, "report-name"));
        integration.setIssueIdPattern(DOMUtils.getFirstChildText(element, "issue-pattern"));

        return integration;
    }
}
