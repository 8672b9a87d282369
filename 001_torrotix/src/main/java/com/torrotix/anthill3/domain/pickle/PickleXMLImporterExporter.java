/*
 * Writes a Pickle to an XML element holding its value and reads one back as a new pickle, linking
 * the exported id to the new object.
 */
package com.torrotix.anthill3.domain.pickle;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class PickleXMLImporterExporter extends XMLImporterExporter {

    private static int CURRENT_VERSION = 1;


    @Override
    public Element doExport(Object obj, String tagName, XMLExportContext context) {
        Pickle pickle = (Pickle) obj;

        Element element = createPersistentElement(pickle, context, tagName, CURRENT_VERSION);

        context.markAsExported(pickle);

        // The value goes in a child element named value, which doImport reads back.
        element.appendChild(createTextElement(context, "value", pickle.getValue()));

        return element;
    }

    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        Long id = this.getPersistentId(element);
        this.getPersistentVersion(element);

        String value = DOMUtils.getFirstChildText(element, "value");

        Pickle pickle = new Pickle(value);

        // Maps the old handle, built from Pickle and the exported id, to both the new pickle's
        // handle and the pickle itself in the import context.
        Handle newHandle = new Handle(pickle);
        Handle oldHandle = new Handle(Pickle.class, id);
        context.mapHandle(oldHandle, newHandle);

        context.mapPersistent(oldHandle, pickle);

        // The pickle was built with the new-pickle constructor, so store registers it as new with
        // the current unit of work.
        pickle.store();

        return pickle;
    }
}
