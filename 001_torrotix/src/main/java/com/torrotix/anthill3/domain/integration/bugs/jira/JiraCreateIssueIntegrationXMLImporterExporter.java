package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class JiraCreateIssueIntegrationXMLImporterExporter
    extends CreateIssueIntegrationXMLImporterExporter {

    private static int CURRENT_VERSION = 1;


    /**
     * Create the exported root element for the specified object.
     * @param obj The object to export.
     * @param name The name of the exported element.
     * @param context The current export context.
     * @return the root element for the exported data.
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        // Export writes the environment under "env", and doImport reads the same name, so the two
        // must change together.
        JiraCreateIssueIntegration integration = (JiraCreateIssueIntegration) obj;

        // The parent builds the root element, and the env child is appended after the parent's
        // content.
        Element element = super.doExport(obj, name, context);

        Element envEl = createTextElement(context, "env", integration.getEnvironment());
        element.appendChild(envEl);


        return element;
    }


    /**
     * Create the persistent object for the specified root element.
     * @param element The imported root element.
     * @param context The current import context.
     * @return the imported object.
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        JiraCreateIssueIntegration integration = (JiraCreateIssueIntegration) super.doImport(element, context);

        // Runs after the parent import, so the environment is set on the object the parent
        // created.
        integration.setEnvironment(DOMUtils.getFirstChildText(element, "env"));


        return integration;
    }
}
