/*
 * Writes and reads a VersionOne create-issue integration as XML, on top of the parent
 * importer-exporter. On export the parent builds the element, and this class appends text children
 * for team, theme, timebox and fixed-in-build. On import the parent creates the integration from
 * the element, and the same four values are then filled from the children with those names. The
 * element names match those used by the persistence marshaller for this integration.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class VersionOneCreateIssueIntegrationXMLImporterExporter extends CreateIssueIntegrationXMLImporterExporter {

    /* Attributes */
    private static final String TEAM = "team";

    private static final String THEME = "theme";

    private static final String TIMEBOX = "timebox";


	/* Integration Attributes */
    private static final String FIXED_IN_BUILD = "fixed-in-build";


    public Element doExport(Object obj, String name, XMLExportContext context) {
        VersionOneCreateIssueIntegration integration =
            (VersionOneCreateIssueIntegration) obj;

        // The parent must run first, because it produces the element that the four children are
        // added to.
        Element element = super.doExport(obj, name, context);

		element.appendChild(createTextElement(
		        context, TEAM, integration.getTeam()));

		element.appendChild(createTextElement(
		        context, THEME, integration.getTheme()));

        element.appendChild(createTextElement(
                context, TIMEBOX, integration.getTimebox()));

        element.appendChild(createTextElement(
                context, FIXED_IN_BUILD, integration.getFixedInBuild()));



        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {

    	getPersistentVersion(element);
    	VersionOneCreateIssueIntegration integration =
            (VersionOneCreateIssueIntegration) super.doImport(element, context);

    	// Any exception while reading or setting the four values is rethrown unchecked, with the
    	// original exception as its cause.
    	try {
	
			integration.setTeam(
                    DOMUtils.getFirstChildText(element, TEAM));
	
			integration.setTheme(
                    DOMUtils.getFirstChildText(element, THEME));
	
			integration.setTimebox(
			        DOMUtils.getFirstChildText(element, TIMEBOX));
	
			integration.setFixedInBuild(
			        DOMUtils.getFirstChildText(element, FIXED_IN_BUILD));
		
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	}

        return integration;
    }
}
