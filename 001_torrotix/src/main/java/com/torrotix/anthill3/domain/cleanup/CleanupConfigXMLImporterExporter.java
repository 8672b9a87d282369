/*
 * Converts a CleanupConfig to and from XML. Export writes the name, the build request and misc
 * expirations, the status group handle, and for each status of that group its expiration and min
 * keep; cleanup types and base settings are not written. Import reuses a config the context has
 * already mapped for the old id, or else creates, stores and maps a new one. The exported values
 * are applied only to new configs, while the status group is set in both cases.
 */
package com.torrotix.anthill3.domain.cleanup;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CleanupConfigXMLImporterExporter extends XMLImporterExporter {

    /**
     * Written into each exported element; import reads the version but does not act on it.
     */
    private static int CURRENT_VERSION = 1;

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        CleanupConfig config = (CleanupConfig) obj;

        Document doc = context.getDocument();

        Element element = createPersistentElement(config, context, name, CURRENT_VERSION);

        context.markAsExported(config);

        element.appendChild(createTextElement(context, "name", config.getName()));

        element.appendChild(createTextElement(context, "br-expire",
        		String.valueOf(config.getBuildRequestExpire())));

        element.appendChild(createTextElement(context, "misc-expire",
        		String.valueOf(config.getMiscExpire())));


        StatusGroup statusGroup = config.getStatusGroup();
        element.appendChild(createHandleElement(context, "status-group", statusGroup));
        // Queues the status group for export as well, so an import can find it by its old handle.
        context.addToExport(statusGroup, "status-group");

        Element statusesElement = doc.createElement("statuses");
        // Iterates the group's statuses, not the stored map, so unconfigured statuses export
        // defaults, for example "2147483647" and "1"; these reads also add empty entries to the
        // config.
        Status[] statuses = statusGroup.getStatusArray();

        for (int i = 0; i < statuses.length; ++i) {
            Element statusElement = createHandleElement(context, "status", statuses[i]);

            statusElement.appendChild(createTextElement(context, "expiration",
            		String.valueOf(config.getStatusExpiration(statuses[i]))));

            statusElement.appendChild(createTextElement(context, "min-keep",
            		String.valueOf(config.getStatusMinKeep(statuses[i]))));


            statusesElement.appendChild(statusElement);
        }

        element.appendChild(statusesElement);

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        Long id = getPersistentId(element);

        getPersistentVersion(element);

        Handle oldHandle = new Handle(CleanupConfig.class, id);

        String name = DOMUtils.getFirstChildText(element, "name");

        Element statusGroupElement = DOMUtils.getFirstChild(element, "status-group");

        // The context maps handles from the exported data to imported objects; an unmapped config
        // is created, stored and mapped, so later references to the same old id resolve to it.
        CleanupConfig config = (CleanupConfig) context.lookupPersistent(oldHandle);
        if (config == null) {
        	config = new CleanupConfig(true); // new
            config.setName(name);
            config.store();

            context.mapPersistent(oldHandle, config);
        }

        try {
	        // Existing configs keep their own expiration values.
	        if (config.isNew()) {
                config.setBuildRequestExpire(Integer.parseInt(DOMUtils.getFirstChildText(element, "br-expire")));
                config.setMiscExpire(Integer.parseInt(DOMUtils.getFirstChildText(element, "misc-expire")));
	        }

	        Handle oldStatusGroupHandle = readHandle(statusGroupElement);
	        // The status group must already be mapped in the context for this lookup to return it.
	        StatusGroup newStatusGroup = (StatusGroup) context.lookupPersistent(oldStatusGroupHandle);

	        config.setStatusGroup(newStatusGroup);

	        Element statusesElement = DOMUtils.getFirstChild(element, "statuses");
            Element[] statusElements = DOMUtils.getChildElementArray(statusesElement, "status");

            for (int i = 0; i < statusElements.length; ++i) {
                // Each status handle is looked up even for existing configs, though its values are
                // used only for new ones.
                Status status = (Status)context.lookupPersistent(readHandle(statusElements[i]));
            	// Per-status values are applied only to configs created by this import, so
            	// existing config settings are not overwritten.
            	if (config.isNew()) {
            		int expiration = Integer.parseInt(DOMUtils.getFirstChildText(statusElements[i], "expiration"));
            		int minKeep = Integer.parseInt(DOMUtils.getFirstChildText(statusElements[i], "min-keep"));
                    config.setStatusExpiration(status, expiration);
                    config.setStatusMinKeep(status, minKeep);
            	}
            }
        }
        catch (Exception e) {
            // Number parsing and other failures are rethrown unchecked, wrapping the original
            // exception.
            throw new RuntimeException(e);
        }

        return config;
    }

}
