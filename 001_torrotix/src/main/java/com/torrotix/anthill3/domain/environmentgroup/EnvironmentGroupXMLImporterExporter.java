/*
 * Converts environment groups to and from XML elements. Export writes the name, description and
 * handles of the member server groups, then queues those server groups for export as well. Import
 * reuses a group with the same name or creates and stores a new one. It maps the exported handle
 * to that local group in the context, then adds each listed server group, looked up through the
 * context.
 */
package com.torrotix.anthill3.domain.environmentgroup;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class EnvironmentGroupXMLImporterExporter extends XMLImporterExporter {

    /**
     * Version number passed to createPersistentElement for each exported element.
     */
    private static int CURRENT_VERSION = 1;
    
    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(
     * java.lang.Object, java.lang.String, 
     * com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        // obj must be an EnvironmentGroup; any other type throws ClassCastException.
        EnvironmentGroup eg = (EnvironmentGroup)obj;
        
// create
        Element element = createPersistentElement(eg, context, name,
            CURRENT_VERSION);

// mark so recursion doesn't go infinitely
        context.markAsExported(eg);
        
        //name
        element.appendChild(createTextElement(context, "name", eg.getName()));
        
        //description
        element.appendChild(createTextElement(context, "description",
            eg.getDescription()));
        
        //server groups
        ServerGroup[] children = eg.getServerGroupArray();
        // getServerGroupArray loads the members on first use and sorts them by name, so the
        // handles are written in name order.
        element.appendChild(createHandleArrayElement(children, context,
            "server-groups", "server-group"));
        // Queues the member server groups under "server-group" so they are exported along with
        // this group.
        context.addToExport(children, "server-group");
        
        return element;
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(
     * org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    public Object doImport(Element element, XMLImportContext context) {
        
// createable parts = persistent's id and version, and 'name'

        Long id = getPersistentId(element);
        getPersistentVersion(element);
        
        // Key built from the exported id; later handle lookups in the context use it to reach the
        // local group.
        Handle oldEgHandle = new Handle(
            EnvironmentGroup.class, id);

        String name = DOMUtils.getFirstChildText(element, "name");
        
        EnvironmentGroup eg = null;

        try {
            // A failed lookup stops the import rather than creating a new group.
            eg = EnvironmentGroupFactory.getInstance().restoreForName(name);
        }
        catch (PersistenceException e) {
            throw new RuntimeException(e);
        }

        // When a group with this name already exists, its name and description are left unchanged
        // and only the listed server groups are added. Groups that are already members are
        // ignored, and the group is marked dirty only when one is new.
        if (eg != null) {
            // use existing environment group
            Handle newEgHandle = new Handle(eg);
            
            // map the prior imported handle to the new one
            context.mapHandle(oldEgHandle, newEgHandle);
            
            // map the handle for access by new instance
            context.mapPersistent(oldEgHandle, eg);
            
            try {        
                Element serverGroupsElement =
                        DOMUtils.getFirstChild(element, "server-groups");
                Handle[] serverGroupHandles =
                        readHandleArray(serverGroupsElement, "server-group");
                              
                for (int i = 0; i < serverGroupHandles.length; i++) {
                    // Exported server-group handles resolve through the context to local server
                    // groups.
                    ServerGroup sg = (ServerGroup)
                        context.lookupPersistent(serverGroupHandles[i]);
                    
                    eg.addServerGroup(sg);
                }
                
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        else {  // environment group doesn't exist, create it
            // Created as new, so that the first store() also creates its security resource.
            eg = new EnvironmentGroup(true);
            Handle newEgHandle = new Handle(eg);
            
            // map the prior imported handle to the new one
            context.mapHandle(oldEgHandle, newEgHandle);
            
            // map the handle for access by new instance
            context.mapPersistent(oldEgHandle, eg);
        
            // The name is set before store() because the security resource created on the first
            // store takes this name.
            eg.setName(name);
        
            // description
            eg.setDescription(DOMUtils.getFirstChildText(element, "description"));
            
            // Stored before members are added, so the group and its resource exist before
            // membership changes.
            eg.store();
            
            try {        
                Element serverGroupsElement =
                        DOMUtils.getFirstChild(element, "server-groups");
                Handle[] serverGroupHandles =
                        readHandleArray(serverGroupsElement, "server-group");
                              
                for (int i = 0; i < serverGroupHandles.length; i++) {
                    ServerGroup sg = (ServerGroup)
                        context.lookupPersistent(serverGroupHandles[i]);
                    
                    eg.addServerGroup(sg);
                }
                
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        
        // Either the existing or the new group, already mapped in the context under the exported
        // handle.
        return eg;
    }
}
