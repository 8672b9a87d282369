/*
 * Writes a folder to an XML element and rebuilds a folder from such an element during import.
 * Export writes the name and the description. For a folder with a parent, it also writes a handle
 * to that parent and queues the parent for export. Import resolves that handle through the import
 * context and creates the folder under the resolved parent. When no parent element exists, it
 * creates the folder under the stored root folder instead. Both methods rely on the element and
 * handle helpers of the XMLImporterExporter base class.
 */
package com.torrotix.anthill3.domain.folder;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class FolderXMLImporterExporter extends XMLImporterExporter {

    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private static int CURRENT_VERSION = 1;  
    
    //**********************************************************************************************
    // INSTANCE
    //********************************************************************************************** 

    
    /**
     * Constructor
     */
    public FolderXMLImporterExporter() {
        super();
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        Folder folder = (Folder) obj;
        
        Element element = createPersistentElement(folder, context,
                name, CURRENT_VERSION);
        
        element.appendChild(createTextElement(context, "name",
                folder.getName()));
        element.appendChild(createTextElement(context, "description",
                folder.getDescription()));

        if (folder.getParent() != null) {
            // Queuing the parent means the export also carries the parent folder that the handle
            // written below refers to.
            context.addToExport(folder.getParent(), "folder");
            element.appendChild(createHandleElement(context, "parent",
                    folder.getParent()));
        }

        return element;
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element,
     *      com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    public Object doImport(Element element, XMLImportContext context) {
        this.getPersistentVersion(element);

        Folder folder = null;
        try {
            // A missing parent element means the folder was exported with no parent; it is then
            // recreated as a child of the existing root rather than replacing that root.
            Element parentElement = DOMUtils.getFirstChild(element, "parent");
            if (parentElement != null) {
                Handle oldParentHandle = readHandle(parentElement);
                // The stored handle is resolved through the import context rather than
                // dereferenced directly, since it names the parent as it was when exported.
                Folder parent = (Folder) context.lookupPersistent(oldParentHandle);
                folder = new Folder(parent);
            }
            else {
                try {
                    folder = new Folder(FolderFactory.getInstance().restoreRoot());
                } catch (PersistenceException e) {
                    // The checked failure from restoring the root is rethrown unchecked, and the
                    // outer catch then wraps it again, so callers see a RuntimeException around a
                    // PersistenceRuntimeException.
                    throw new PersistenceRuntimeException(e);
                }
            }
            folder.setName(DOMUtils.getFirstChildText(element, "name"));
            folder.setDescription(DOMUtils.getFirstChildText(element, "description"));
            return folder;
        } catch (Exception e) {
            // Any failure, including a failed cast of the looked-up parent, surfaces as a
            // RuntimeException with the original exception as its cause.
            throw new RuntimeException(e);
        }

    }

}
