/*
 * Writes and reads the comment text and issue pattern of a comments-adding integration as XML,
 * extending the tracker exporter. On export, the parent builds the element with the base fields
 * and project name, and this class then appends "comment" and "issue-pattern" children. Import
 * runs the same way in reverse: the parent creates the object, then the two texts are set.
 */
package com.torrotix.anthill3.domain.integration.tracker;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class TrackerAddCommentsIntegrationXMLImporterExporter
        extends TrackerIntegrationXMLImporterExporter {
    private static int CURRENT_VERSION = 1;

    public Element doExport(Object obj, String name, XMLExportContext context) {
        TrackerAddCommentsIntegration integration = (TrackerAddCommentsIntegration) obj;

        Element element = super.doExport(obj, name, context);
        element.appendChild(createTextElement(context, "comment", integration.getAdditionalComment()));
        element.appendChild(createTextElement(context, "issue-pattern", integration.getIssueIdPattern()));

        return element;
    }


    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element); //throw away result here

        // The parent builds the object and sets its project name; this cast assumes the parent
        // produced a TrackerAddCommentsIntegration.
        TrackerAddCommentsIntegration integration = (TrackerAddCommentsIntegration) super.doImport(element, context);
        
        integration.setAdditionalComment(DOMUtils.getFirstChildText(element, "comment"));
        integration.setIssueIdPattern(DOMUtils.getFirstChildText(element, "issue-pattern"));
       
        return integration;
    }
}
