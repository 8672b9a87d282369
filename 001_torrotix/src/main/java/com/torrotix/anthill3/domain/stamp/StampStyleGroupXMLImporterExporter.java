/*
 * Exports a stamp style group to XML as a versioned persistent element holding its name,
 * description and member styles, and imports it back. Import reuses a group already mapped in the
 * import context, or creates and stores a new one. It then imports each nested style and adds it
 * to the group.
 */
package com.torrotix.anthill3.domain.stamp;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class StampStyleGroupXMLImporterExporter extends XMLImporterExporter {
    private static int CURRENT_VERSION = 1;

    public Element doExport(Object obj, String name, XMLExportContext context) {
        StampStyleGroup group = (StampStyleGroup) obj;
        Element element = createPersistentElement(group, context, name, CURRENT_VERSION);
        context.markAsExported(group);

        element.appendChild(createTextElement(context, "name", group.getName()));
        element.appendChild(createTextElement(context, "description", group.getDescription()));
        // Each style from the group's array copy is written as a "stamp-style" child of
        // "stamp-styles".
        element.appendChild(createArrayElement(group.getStampStyleArray(), context, "stamp-styles", "stamp-style"));

        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        Handle oldGroupHandle = new Handle(StampStyleGroup.class, id);
                
        String name = DOMUtils.getFirstChildText(element, "name");
        
        // first look to see if the group already exists
        StampStyleGroup group = (StampStyleGroup)context.lookupPersistent(oldGroupHandle);
        if (group == null) {
            // make a new one
            group = new StampStyleGroup(true);
            // Mapped before its styles are imported, because the style importer looks up its group
            // in the context by the exported handle and reuses that group's styles by name.
            context.mapPersistent(oldGroupHandle, group);
            // Name and description are set only on a newly created group; a reused group keeps its
            // own.
            group.setName(name);
            group.setDescription(DOMUtils.getFirstChildText(element, "description"));
            group.store();
        }
    
        try {
            // restore the stamp style elements
            Element stampStylesElement = DOMUtils.getFirstChild(element, "stamp-styles");
            Element[] stampStyleElements = DOMUtils.getChildElementArray(stampStylesElement, "stamp-style");
            for (int i = 0; i < stampStyleElements.length; i++) {
                StampStyle stampStyle = (StampStyle)importXML(stampStyleElements[i], context);
                
                // and add to the group
                group.addStampStyle(stampStyle);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        return group;
    }
}
