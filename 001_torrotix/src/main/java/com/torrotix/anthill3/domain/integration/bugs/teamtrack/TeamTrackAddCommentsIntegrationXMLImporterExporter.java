/*
 * Converts a TeamTrack add-comments integration to and from a DOM element. The parent handles the
 * shared fields, and this class handles the extra title child itself. Export writes the element
 * name title and import reads it back, so both sides must use the same name.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class TeamTrackAddCommentsIntegrationXMLImporterExporter
    extends AddCommentsIntegrationXMLImporterExporter {

    public TeamTrackAddCommentsIntegrationXMLImporterExporter() {
        super();
    }
    
    public Element doExport(Object obj, String elementName, XMLExportContext context) {
        TeamTrackAddCommentsIntegration integration = (TeamTrackAddCommentsIntegration)obj;
        
        // The parent builds the element and writes its fields first, so the title child is
        // appended after them.
        Element element = super.doExport(obj, elementName, context);
        
        // Title
        Element titleElement = createTextElement(context, "title", integration.getTitle());
        element.appendChild(titleElement);
        
        return element;
    }

    public Object doImport(Element objectElement, XMLImportContext context) {
    	getPersistentVersion(objectElement);
    	
        // The parent creates and fills the integration. The title is then read from the first
        // title child and passed to setTitle, which marks the object dirty only if the text
        // differs.
        TeamTrackAddCommentsIntegration integration = (TeamTrackAddCommentsIntegration)super.doImport(objectElement, context);

        // Title
        integration.setTitle(DOMUtils.getFirstChildText(objectElement, "title"));

        return integration;
    }

}
