/*
 * Exports and imports a QualityCenterResolveIssueIntegration as XML. It adds only a status child
 * on top of the element and object that the superclass handles.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class QualityCenterResolveIssueIntegrationXMLImporterExporter
extends ResolveIssueIntegrationXMLImporterExporter {

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        QualityCenterResolveIssueIntegration integration = (QualityCenterResolveIssueIntegration) obj;
        Element element = super.doExport(obj, name, context);

        // A null status writes no child at all. On import, whatever getFirstChildText gives for
        // that name is passed straight to setStatus.
        if (integration.getStatus() != null) {
            element.appendChild(createTextElement(context, "status", integration.getStatus()));
        }
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        QualityCenterResolveIssueIntegration integration = (QualityCenterResolveIssueIntegration) super.doImport(element, context);

        // Unlike the create-issue importer, the value is set with no blank check and no exception
        // wrapping.
        integration.setStatus(DOMUtils.getFirstChildText(element, "status"));
        return integration;
    }

}
