/*
 * Reads and writes a TFS create-issue integration as XML. The create-issue superclass handles the
 * common fields, and this class adds one "type" child element for the work-item type. Export and
 * import both use the TYPE constant, so changing it changes the XML element name in both
 * directions at once.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class TfsCreateIssueIntegrationXMLImporterExporter
        extends CreateIssueIntegrationXMLImporterExporter {

    private static final String TYPE = "type";


    /**
     * @see com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationXMLImporterExporter#doExport(Object, String,
     *      XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        TfsCreateIssueIntegration integration = (TfsCreateIssueIntegration) obj;

        Element elem = super.doExport(obj, name, context);

        elem.appendChild(createTextElement(context, TYPE, integration.getType()));

        return elem;
    }

    /**
     * @see com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationXMLImporterExporter#doImport(org.w3c.dom.Element, XMLImportContext)
     */
    public Object doImport(Element elem, XMLImportContext context) {

        getPersistentVersion(elem);

        TfsCreateIssueIntegration integration =
            (TfsCreateIssueIntegration) super.doImport(elem, context);
        // Any exception from reading or setting the type is wrapped in an unchecked
        // RuntimeException, so doImport declares no checked exceptions.
        try {
            integration.setType(DOMUtils.getFirstChildText(elem, TYPE));
            return integration;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
