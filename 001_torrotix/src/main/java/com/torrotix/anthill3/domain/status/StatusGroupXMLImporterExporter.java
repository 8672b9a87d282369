/*
 * Converts a StatusGroup and its statuses to and from XML elements. Export writes a versioned
 * persistent element holding name, description and a statuses list, and marks the group in the
 * export context. Import resolves the group through the import context's map of old handles,
 * creating and storing a group only when none is mapped yet. It then merges each status element
 * into that group by name. Each old status handle is mapped to the status actually kept, so later
 * references to those ids resolve to the merged objects.
 */
package com.torrotix.anthill3.domain.status;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class StatusGroupXMLImporterExporter extends XMLImporterExporter {

    //--------------------------------------------------------------------------
    // Members
    //--------------------------------------------------------------------------
    
    private static int CURRENT_VERSION = 1;
    
    
    //--------------------------------------------------------------------------
    // XMLImporterExporter
    //--------------------------------------------------------------------------
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        
        StatusGroup group = (StatusGroup) obj;
        
        Element element = createPersistentElement(group, context, name, CURRENT_VERSION);
        context.markAsExported(group);
        
        element.appendChild(createTextElement(context, "name", group.getName()));
        element.appendChild(createTextElement(context, "description", group.getDescription()));
        // Each status becomes a status element inside a statuses container; doImport reads back
        // exactly these two element names.
        element.appendChild(createArrayElement(group.getStatusArray(), context, "statuses", "status"));
        
        return element;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        
        // The element's id is used only to build the old handle that keys the import context's
        // mapping.
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        Handle oldStatusGroupHandle = new Handle(StatusGroup.class, id);

        String name = DOMUtils.getFirstChildText(element, "name");
        
        StatusGroup group = (StatusGroup) context.lookupPersistent(oldStatusGroupHandle);
        
        // A group already mapped in this import keeps its current name and description; only its
        // statuses are merged below.
        if (group == null) {
            // not imported yet, so create a new group
            group = new StatusGroup(true);
            
            // The mapping is made before store() and before the status loop, so any lookup of this
            // old handle for the rest of the import returns this same group.
            context.mapPersistent(oldStatusGroupHandle, group);
            
            group.setName(name);
            group.setDescription(DOMUtils.getFirstChildText(element, "description"));
            group.store();
        }
        
        try {
            // locate the statuses
            Element statusListElement = DOMUtils.getFirstChild(element, "statuses");
            Element[] statusElements = DOMUtils.getChildElementArray(statusListElement, "status");
            
            for (int i = 0; i < statusElements.length; i++) {
                // The old handle is read from the status element itself, before importXML turns
                // that element into a fresh Status object.
                Handle oldStatusHandle = readHandle(statusElements[i]);
                
                Status importStatus = (Status) importXML(statusElements[i], context);
                
                // Matching is by status name, not by id. If the group already holds a status with
                // the imported name, the existing one is kept and the imported copy is dropped
                // unstored.
                Status status = group.getStatus(importStatus.getName());
                
                // create missing statuses
                if (status == null) {
                    // Only a status the group lacks is stored and added to it.
                    status = importStatus;
                    status.store();
                    group.addStatus(status);
                }
                
                // This runs in both branches, so a reference to the old status id resolves to the
                // status the group actually holds.
                context.mapPersistent(oldStatusHandle, status);
            }
    
            return group;
        }
        catch (Exception e) {
            // Any exception from the status loop is rethrown wrapped in RuntimeException, since
            // doImport declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
