package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class JiraResolveIssueIntegrationXMLImporterExporter
    extends ResolveIssueIntegrationXMLImporterExporter {

    /**
     * CLOSE is only read, for version 1 data. Export never writes it.
     */
    public static final String CLOSE = "close";
    public static final String ACTION_NAME = "action-name";
    public static final String COMMENT_BODY = "comment-body";

    /**
     * Create the exported root element for the specified object.
     * @param obj The object to export.
     * @param name The name of the exported element.
     * @param context The current export context.
     * @return the root element for the exported data.
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        JiraResolveIssueIntegration integration = (JiraResolveIssueIntegration) obj;

        Element element = super.doExport(obj, name, context);

        // The action name is always written, even when it is null.
        element.appendChild(createTextElement(context, ACTION_NAME, integration.getActionName()));
        
        // The comment body is written only when set, so the imported element then has no
        // comment-body child.
        if (integration.getCommentBody() != null) {
            element.appendChild(createTextElement(context, COMMENT_BODY, integration.getCommentBody()));
        }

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
        int version = getPersistentVersion(element);

        JiraResolveIssueIntegration integration = (JiraResolveIssueIntegration) super.doImport(element, context);

        // version 1 stored only a close flag instead of an action name
        if (version == 1) {
            // Boolean.valueOf gives false for a missing value or for any text other than "true"
            // (in any case), so such data maps to "Resolve Issue".
            boolean close = Boolean.valueOf(DOMUtils.getFirstChildText(element, CLOSE));
            if (close) {
                // Version 1 data never sets a comment body, so it keeps whatever the parent import
                // left.
                integration.setActionName("Close Issue");
            }
            else {
                integration.setActionName("Resolve Issue");
            }
        }
        else {
            // Every version other than 1 reads the action name and comment body directly by
            // element name.
            integration.setActionName(DOMUtils.getFirstChildText(element, ACTION_NAME));
            integration.setCommentBody(DOMUtils.getFirstChildText(element, COMMENT_BODY));
        }

        return integration;
    }
}
