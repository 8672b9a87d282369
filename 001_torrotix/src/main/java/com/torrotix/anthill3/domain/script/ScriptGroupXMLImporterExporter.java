/*
 * Converts script groups to and from XML elements. Export writes the group's persistent header at
 * version 1 plus its name and description. Import reuses an existing group with the same name, or
 * else creates and stores a new one. In both cases it records in the import context that the
 * exported id now refers to that group, so later elements that cite the old handle resolve to it.
 */
package com.torrotix.anthill3.domain.script;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class ScriptGroupXMLImporterExporter extends XMLImporterExporter {
    private static int CURRENT_VERSION = 1;

    
    @Override
    public Element doExport(Object obj, String tagName, XMLExportContext context) {
        ScriptGroup group = (ScriptGroup) obj;
        
        Element element = createPersistentElement(group, context, tagName, CURRENT_VERSION);
        // Records in the export context that this group has now been written.
        context.markAsExported(group);
   
        // Values
        element.appendChild(createTextElement(context, "name", group.getName()));
        element.appendChild(createTextElement(context, "description", group.getDescription()));
        
        return element;        
    }
    
    // Do import
    public Object doImport(Element element, XMLImportContext context) {
        // The id comes from the source system and serves only as the key of the old handle, which
        // is mapped to the local group below.
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        Handle oldGroupHandle = new Handle(ScriptGroup.class, id);
        
        String name = DOMUtils.getFirstChildText(element, "name");

        ScriptGroup group = null;
        try {
            // A PersistenceException aborts the import rather than creating a new group.
            group = ScriptGroupFactory.getInstance().restoreForName(name);
        }
        catch (PersistenceException e)  {
            throw new RuntimeException(e);
        }

        // On a name match the stored group is kept as it is, so the description in the XML is not
        // applied to it.
        if (group != null)  {
            Handle newGroupHandle = new Handle(group);
            context.mapHandle(oldGroupHandle, newGroupHandle);
            context.mapPersistent(oldGroupHandle, group);
        }
        else {
            group = new ScriptGroup(true);
            Handle newGroupHandle = new Handle(group);
            context.mapHandle(oldGroupHandle, newGroupHandle);
            context.mapPersistent(oldGroupHandle, group);
            
            // Only a newly created group takes its name and description from the XML before it is
            // stored.
            group.setName(name);
            group.setDescription(DOMUtils.getFirstChildText(element, "description"));
            
            group.store(); 
        }
        
        return group;
    }
}
