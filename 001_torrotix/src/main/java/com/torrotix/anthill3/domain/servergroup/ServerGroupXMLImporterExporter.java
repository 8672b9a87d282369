/*
 * Converts a ServerGroup to and from an XML element. Export writes the group's name, description
 * and short name and queues each member agent for export under the tag "agent". Import matches on
 * the name: if a local group already has that name it is reused unchanged, and otherwise a new
 * group is created from the element's fields and stored. In both cases the exported id is mapped
 * to the local group so that later references in the same import resolve to it.
 */
package com.torrotix.anthill3.domain.servergroup;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.devilfish.client.ServiceEndpoint;

import org.w3c.dom.Element;

public class ServerGroupXMLImporterExporter extends XMLImporterExporter {
    
    /**
     * Version number written into each exported group element.
     */
    private static int CURRENT_VERSION = 1;

    /**
     * Constructor for ServerGroupXMLImporterExporter.
     */
    public ServerGroupXMLImporterExporter() {
        super();
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        ServerGroup group = (ServerGroup) obj;
        // The element carries the group's id and this version, and the group is marked as exported
        // in the context.
        Element element = this.createPersistentElement(group, context, name, CURRENT_VERSION);
        
        context.markAsExported(group);

        element.appendChild(createTextElement(context, "name", group.getName()));
        element.appendChild(createTextElement(context, "description", group.getDescription()));
        element.appendChild(createTextElement(context, "short-name", group.getShortName()));

        // Each member endpoint is turned back into its Agent and queued under "agent", so member
        // agents travel with the group; a persistence failure aborts the export as a
        // RuntimeException.
        ServiceEndpoint[] endpoints = group.getServerArray();
        for (int i = 0; i < endpoints.length; i++) {
            try {
                Agent agent = AgentFactory.getInstance().restoreByEndpoint(endpoints[i]);
                context.addToExport(agent, "agent"); 
            }
            catch (PersistenceException e) {
                throw new RuntimeException(e);
            }
        }
        
        return element;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    public Object doImport(Element element, XMLImportContext context) {

        // preliminaries
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        // Handle built from the exported id; it is the key that later references in the import use
        // to find the local group.
        Handle oldGroupHandle = new Handle(ServerGroup.class, id);
        ServerGroup group = null;

        // look for existing ServerGroup
        String name = DOMUtils.getFirstChildText(element, "name");
        try {
            // A group with the same name is reused as it is, and its description and short name
            // are not overwritten from the element.
            group = ServerGroupFactory.getInstance().restoreForName(name);
        }
        catch (PersistenceException e) {
            throw new RuntimeException(e);
        }
        
        if (group != null) {
            Handle newGroupHandle = new Handle(group);
            // Both the handle and the object are mapped, so references to the old id in this
            // import resolve to the existing group.
            context.mapHandle(oldGroupHandle, newGroupHandle);
            context.mapPersistent(oldGroupHandle, group);
        }
        else {
            // create a new ServerGroup
            group = new ServerGroup(true);

            Handle newGroupHandle = new Handle(group);
            // The mapping is registered before the fields are set and the group is stored.
            context.mapHandle(oldGroupHandle, newGroupHandle);
            context.mapPersistent(oldGroupHandle, group);
            
            // set basic information
            group.setName(name);
            group.setDescription(DOMUtils.getFirstChildText(element, "description"));
            group.setShortName(DOMUtils.getFirstChildText(element, "short-name"));
            
            // Stored at once; because the group is new, ServerGroup.store also creates its
            // security resource.
            group.store();
        }

        return group;
    }
}
