/*
 * Converts a single Status to and from an XML element whose text children hold its color, name,
 * description and sequence number. Import builds a fresh, unstored Status; storing it and mapping
 * its old handle are left to the caller, as StatusGroupXMLImporterExporter does.
 */
package com.torrotix.anthill3.domain.status;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class StatusXMLImporterExporter extends XMLImporterExporter {

    //--------------------------------------------------------------------------
    // Members
    //--------------------------------------------------------------------------

    private static int CURRENT_VERSION = 1;


    //--------------------------------------------------------------------------
    // XMLImporterExporter
    //--------------------------------------------------------------------------

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {

        Status status = (Status) obj;

        Element element = createPersistentElement(status, context, name, CURRENT_VERSION);
        context.markAsExported(status);

        element.appendChild(createTextElement(context, "color", status.getColor()));
        element.appendChild(createTextElement(context, "name", status.getName()));
        element.appendChild(createTextElement(context, "description", status.getDescription()));
        // seq is written as decimal text so that import can read it back with Integer.parseInt.
        element.appendChild(createTextElement(context, "seq", String.valueOf(status.getSeq())));

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {

        getPersistentId(element);
        getPersistentVersion(element);

        Status status = null;

        // A new Status is created for every element, whatever id the element carried; nothing here
        // looks up an existing status.
        status = new Status(true);

        status.setColor(DOMUtils.getFirstChildText(element, "color"));
        status.setName(DOMUtils.getFirstChildText(element, "name"));
        status.setDescription(DOMUtils.getFirstChildText(element, "description"));
        // Missing or non-numeric seq text makes Integer.parseInt throw NumberFormatException: "3"
        // parses to 3, but "abc" fails.
        status.setSeq(Integer.parseInt(DOMUtils.getFirstChildText(element, "seq")));

        return status;
    }

}
