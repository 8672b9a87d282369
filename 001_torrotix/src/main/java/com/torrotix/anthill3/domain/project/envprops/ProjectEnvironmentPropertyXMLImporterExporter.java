/*
 * Converts a ProjectEnvironmentProperty to and from an XML element. Export writes the name, the
 * secure flag, the value (encrypted with CryptStringUtil when secure), a handle to the server
 * group and the passToBuilders flag, and also queues the server group itself for export. Import
 * builds a new property, maps the exported id onto it, reads the same children, decrypts the value
 * when the secure flag is set, and resolves the server group through the handle mapping kept by
 * the import context.
 */
package com.torrotix.anthill3.domain.project.envprops;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class ProjectEnvironmentPropertyXMLImporterExporter extends XMLImporterExporter {
    /**
     * Written into each exported element as its format version.
     */
    private static int CURRENT_VERSION = 1;

    public Element doExport(Object obj, String name, XMLExportContext context) {
        ProjectEnvironmentProperty property = (ProjectEnvironmentProperty) obj;

        Element element = createPersistentElement(property, context, name, CURRENT_VERSION);
        context.markAsExported(property);

        element.appendChild(createTextElement(context, "name", property.getName()));
        element.appendChild(createTextElement(context, "is-secure",
            String.valueOf(property.isSecureValue())));
        // A secure value is written only in encrypted form; the importer decrypts exactly when
        // is-secure reads true, so the flag and the encryption must stay in step.
        if (property.isSecureValue()) {
            try {
                element.appendChild(createTextElement(context, "value", CryptStringUtil
                        .encrypt(property.getValue())));
            }
            catch (Exception e) {
                // Encryption errors become unchecked, because doExport declares no checked
                // exceptions.
                throw new RuntimeException(e);
            }
        }
        else {
            element.appendChild(createTextElement(context, "value", property.getValue()));
        }
        element.appendChild(createHandleElement(context, "server-group",
            property.getServerGroupHandle()));
        // Queues the server group for export as well, so the handle written above can be resolved
        // when the file is imported.
        context.addToExport(property.getServerGroup(), "server-group");

        element.appendChild(createTextElement(context, "passToBuilders", Boolean
                .toString(property.isPassToBuilders())));

        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {
        Long id = getPersistentId(element);
        getPersistentVersion(element);

        // The true argument builds the property as a new object instead of one loaded from
        // storage.
        ProjectEnvironmentProperty property = new ProjectEnvironmentProperty(true);

        Handle newHandle = new Handle(property);
        Handle oldHandle = new Handle(ProjectEnvironmentProperty.class, id);
        // Maps the exported id onto the new object so other imported elements that refer to this
        // property resolve to it.
        context.mapHandle(oldHandle, newHandle);
        context.mapPersistent(oldHandle, property);

        try {
            property.setName(DOMUtils.getFirstChildText(element, "name"));
            // Boolean.valueOf is false for null or any text other than a case-insensitive "true";
            // for example, "TRUE" gives true and a missing element gives false.
            property.setSecureValue(Boolean.valueOf(DOMUtils.getFirstChildText(element, "is-secure"))
                .booleanValue());

            String value;
            value = DOMUtils.getFirstChildText(element, "value");
            // This check depends on the secure flag being set first, at the line above.
            if (property.isSecureValue()) {
                value = CryptStringUtil.decrypt(value);
            }
            property.setValue(value);

            Element serverGroupElement = DOMUtils.getFirstChild(element, "server-group");
            Handle oldServerGroupHandle = readHandle(serverGroupElement);
            Handle newServerGroupHandle = context.lookupHandle(oldServerGroupHandle);
            // Only the handle is known here, so the field is assigned directly; getServerGroup
            // later dereferences it on demand, and this line does not call setDirty.
            property.serverGroupHandle = newServerGroupHandle;

            property.setPassToBuilders(Boolean.valueOf(
                DOMUtils.getFirstChildText(element, "passToBuilders")).booleanValue());
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        return property;
    }
}
