/*
 * Converts lock resources to and from XML elements. Export writes the persistent header and name,
 * description and max-holders text children, and records the lock in the export context. Import
 * reads those children back and reuses an existing generic lock that has the same name, or else
 * builds and stores a new one. In both cases it maps the exported id's handle to the local lock,
 * so other imported data that refers to that id resolves to it.
 */
package com.torrotix.anthill3.domain.lock;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class LockableResourceXMLImporterExporter extends XMLImporterExporter {
    private static final Logger log = Logger.getLogger(LockableResourceXMLImporterExporter.class);

    private static int CURRENT_VERSION = 1;

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        LockableResource lock = (LockableResource) obj;

        Element element = createPersistentElement(lock, context, name, CURRENT_VERSION);
        // Records in the export context that this lock has been written.
        context.markAsExported(lock);
        element.appendChild(createTextElement(context, "name", lock.getName()));
        element.appendChild(createTextElement(context, "description", lock.getDescription()));
        // The holder limit is written as text, so 5 becomes "5"; import reads it back with
        // Integer.parseInt.
        element.appendChild(createTextElement(context, "max-holders",
            String.valueOf((lock.getMaxLockHolders()))));

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        // Built from the id carried in the XML, which belongs to the exporting system; it is the
        // key used in both mapHandle and mapPersistent.
        Handle oldGroupHandle = new Handle(LockableResource.class, id);
        String name = DOMUtils.getFirstChildText(element, "name");
        LockableResource lock = null;

        try {
            // Only generic-type resources are searched, because restoreAll asks the factory for
            // ResourceTypes.GENERIC. An agent, environment or work-dir lock with the same name is
            // not matched here.
            LockableResource[] locks = LockableResourceFactory.getInstance().restoreAll();

            for (int i = 0; i < locks.length; i++) {
                if (locks[i].getName().equals(name)) {
                    lock = locks[i];
                    Handle newGroupHandle = new Handle(lock);

                    context.mapHandle(oldGroupHandle, newGroupHandle);
                    context.mapPersistent(oldGroupHandle, lock);
                }
            }

            // With no name match, a new lock is mapped before its fields are set. The max-holders
            // text must parse as an int, or a NumberFormatException, being a RuntimeException,
            // propagates unchanged.
            if (lock == null) {
                lock = new LockableResource();
                Handle newGroupHandle = new Handle(lock);

                context.mapHandle(oldGroupHandle, newGroupHandle);
                context.mapPersistent(oldGroupHandle, lock);

                lock.setName(name);
                lock.setDescription(DOMUtils.getFirstChildText(element, "description"));
                lock.setMaxLockHolders(Integer.parseInt(DOMUtils.getFirstChildText(element,
                    "max-holders")));
                lock.store();
            }
        }
        catch (RuntimeException e) {
            // Runtime exceptions propagate. Checked ones are logged and rethrown wrapped in a
            // RuntimeException.
            throw e;
        }
        catch (Exception e) {
            log.error("Exception while doImport for LockableResourceXMLImporterExporter: "
                    + e.getMessage(), e);
            throw new RuntimeException(e);
        }

        return lock;
    }
}
