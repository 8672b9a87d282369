/*
 * Writes a resolve-issue integration into a versioned XML element and rebuilds one from such an
 * element. Export lets the inherited base export add the shared integration data, then appends the
 * issue key, id pattern and change-set property as "issue", "issue-pattern" and
 * "change-set-property". Import builds the object through the inherited import and reads those
 * three tags back through the setters. These tags differ from the publisher format, where the key
 * is written as "issue-key".
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.integration.IntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class ResolveIssueIntegrationXMLImporterExporter
extends IntegrationXMLImporterExporter {

    /**
     * Version 2 is written into each exported element through createClassElement.
     */
    private static int CURRENT_VERSION = 2;

    /**
     * CTOR
     */
    public ResolveIssueIntegrationXMLImporterExporter() {
        super();
    }

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        ResolveIssueIntegration integration = (ResolveIssueIntegration) obj;
        
        Element issueRoot = createClassElement(integration, context, name, CURRENT_VERSION);
        
        doBaseExport(issueRoot, integration, context);
        
        issueRoot.appendChild(createTextElement(context, "issue", integration.getIssueKey()));
        issueRoot.appendChild(createTextElement(context, "issue-pattern", integration.getIssueIdPattern()));
        issueRoot.appendChild(createTextElement(context, "change-set-property", 
            integration.getChangeSetPropertyName()));
        
        return issueRoot;
    }

    @Override
    public Object doImport(Element rootElement, XMLImportContext context) {
        getPersistentVersion(rootElement);
        ResolveIssueIntegration integration = null;
        
        try {
            // Any failure in this block, including a failed cast, is rethrown unchecked as a
            // RuntimeException.
            integration = (ResolveIssueIntegration) super.doImport(rootElement, context);
            integration.setIssueKey(DOMUtils.getFirstChildText(rootElement, "issue"));
            integration.setIssueIdPattern(DOMUtils.getFirstChildText(rootElement, "issue-pattern"));
            integration.setChangeSetPropertyName(DOMUtils.getFirstChildText(
                rootElement, "change-set-property"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return integration;
    }

}
