/*
 * Exports and imports Quality Center bug-report integrations as XML, adding project-name and
 * domain-name children to what the bug-report importer/exporter handles. On export the superclass
 * builds the element first. On import the superclass creates the integration, and both names are
 * then applied through the setters, which flag the object dirty on change.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class QualityCenterBugReportIntegrationXMLImporterExporter extends BugReportIntegrationXMLImporterExporter {

    public Element doExport(Object obj, String name, XMLExportContext context) {
        QualityCenterBugReportIntegration integration = (QualityCenterBugReportIntegration) obj;

        // The base element is built first, so appendChild places the two name children after any
        // children the superclass added.
        Element element = super.doExport(obj, name, context);

        element.appendChild(createTextElement(context, "project-name", integration.getProjectName()));
        element.appendChild(createTextElement(context, "domain-name", integration.getDomainName()));

        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        QualityCenterBugReportIntegration integration = (QualityCenterBugReportIntegration) super.doImport(element, context);

        integration.setProjectName(DOMUtils.getFirstChildText(element, "project-name"));
        integration.setDomainName(DOMUtils.getFirstChildText(element, "domain-name"));
        
        return integration;
    }
}
