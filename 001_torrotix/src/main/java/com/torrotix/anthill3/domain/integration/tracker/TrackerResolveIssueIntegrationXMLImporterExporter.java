/*
 * Exports and imports a TrackerResolveIssueIntegration as XML on top of the tracker integration
 * importer/exporter. The superclass writes or reads the common part, and this class adds the issue
 * id and status as child text elements named issue and state.
 */
package com.torrotix.anthill3.domain.integration.tracker;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class TrackerResolveIssueIntegrationXMLImporterExporter extends TrackerIntegrationXMLImporterExporter {

    private static int CURRENT_VERSION = 1;

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        TrackerResolveIssueIntegration integration = (TrackerResolveIssueIntegration) obj;
        Element element = super.doExport(obj, name, context);

        element.appendChild(createTextElement(context, "issue", integration.getIssueId()));
        element.appendChild(createTextElement(context, "state", integration.getStatus()));

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        // The cast holds only if the superclass creates a TrackerResolveIssueIntegration for this
        // element.
        TrackerResolveIssueIntegration integration = (TrackerResolveIssueIntegration) super.doImport(element, context);

        // These tag names differ from the issue-id element used by
        // TrackerResolveIssueIntegrationXMLMarshaller, so the two XML forms cannot be read in
        // place of each other.
        integration.setIssueId(DOMUtils.getFirstChildText(element, "issue"));
        integration.setStatus(DOMUtils.getFirstChildText(element, "state"));

        return integration;
    }
}
