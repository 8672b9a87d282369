/*
 * Exports a stamp style with its name, description, seq and a handle to its group, and queues the
 * group itself for export. Import reuses a style with the same name from the group already mapped
 * in the context, or creates and stores a new one. It then maps the exported handle to whichever
 * style it ends up with.
 */
package com.torrotix.anthill3.domain.stamp;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class StampStyleXMLImporterExporter extends XMLImporterExporter {
    private static int CURRENT_VERSION = 1;

    public Element doExport(Object obj, String name, XMLExportContext context) {
        StampStyle style = (StampStyle) obj;
        Element element = createPersistentElement(style, context, name, CURRENT_VERSION);
        context.markAsExported(style);

        element.appendChild(createTextElement(context, "name", style.getName()));
        element.appendChild(createTextElement(context, "description", style.getDescription()));
        element.appendChild(createTextElement(context, "seq", String.valueOf(style.getSeq())));
        element.appendChild(createHandleElement(context, "style-group", style.getStampStyleGroup()));
        context.addToExport(style.getStampStyleGroup(), "style-group");

        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        Handle oldHandle = new Handle(StampStyle.class, id);
        
        StampStyle style = null;
        try {
            String name = DOMUtils.getFirstChildText(element, "name");
            
            Element groupElement = DOMUtils.getFirstChild(element, "style-group");
            StampStyleGroup group = (StampStyleGroup) context.lookupPersistent(readHandle(groupElement));
            // If the group is not mapped yet, no existing style can be reused and a new one is
            // created.
            if (group != null) {
                style = group.getStampStyle(name);
            }
            
            if (style == null) {
                // Created with no group; StampStyleGroup.addStampStyle is what attaches a group
                // and resets seq.
                style = new StampStyle(true);
                style.setName(name);
                style.setDescription(DOMUtils.getFirstChildText(element, "description"));
                // A missing or non-numeric seq makes parseInt throw NumberFormatException, which
                // the catch below rethrows unchecked.
                style.setSeq(Integer.parseInt(DOMUtils.getFirstChildText(element, "seq")));
                style.store();
            }
            
            // Maps reused styles as well as new ones, so context lookups by the exported handle
            // find this style.
            context.mapPersistent(oldHandle, style);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        return style;
    }
}
