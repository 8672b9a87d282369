/*
 * Converts a ProjectProperty to and from an XML element, writing name, description, secure flag,
 * value and passToBuilders. The value is encrypted with CryptStringUtil when the property is
 * secure and decrypted on import when the secure child reads true. Encryption or decryption
 * failures are rethrown as SecurityException.
 */
package com.torrotix.anthill3.domain.project.prop;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;

import java.security.GeneralSecurityException;

import org.w3c.dom.Element;

public class ProjectPropertyXMLImporterExporter extends XMLImporterExporter {
    private static int CURRENT_VERSION = 1;

    public Element doExport(Object obj, String name, XMLExportContext context) {
        ProjectProperty property = (ProjectProperty) obj;

        Element element = createPersistentDependentElement(property, context, name,
            CURRENT_VERSION);
        context.markAsExported(property);

        element.appendChild(createTextElement(context, "name", property.getName()));
        element.appendChild(createTextElement(context, "description", property.getDescription()));
        element.appendChild(createTextElement(context, "secure", String.valueOf(property.isSecure())));
        
        // store secure values encrypted
        try {
            // Encrypts only when the property is secure; otherwise the plain value is written as
            // it is.
            element.appendChild(createTextElement(context, "value", property.isSecure() ?
                    CryptStringUtil.encrypt(property.getValue()) : property.getValue()));
        }
        catch (Exception e) {
            // Any failure during encryption, not only a security one, is reported with this
            // message.
            throw new SecurityException("Unable to encrypt a secure project property value.", e);
        }
        
        element.appendChild(createTextElement(context, "passToBuilders", String.valueOf(property.isPassToBuilders())));

        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {
        String name = DOMUtils.getFirstChildText(element, "name");
        ProjectProperty property = new ProjectProperty(name);

        property.setDescription(DOMUtils.getFirstChildText(element,"description"));
        // The secure flag must be set before the value is read, because the next step checks
        // isSecure to decide whether to decrypt.
        property.setSecure(Boolean.valueOf(DOMUtils.getFirstChildText(element, "secure")).booleanValue());
        try {
            String value = DOMUtils.getFirstChildText(element, "value");
            // Only a GeneralSecurityException from decryption is caught below; other exceptions
            // pass through unchanged.
            property.setValue(property.isSecure() ? CryptStringUtil.decrypt(value) : value);
        }
        catch (GeneralSecurityException e) {
            throw new SecurityException("Unable to decrypt a secure project property value.", e);
        }
        // A missing or non-"true" passToBuilders child leaves the flag false, because
        // Boolean.valueOf returns false for those.
        property.setPassToBuilders(Boolean.valueOf(DOMUtils.getFirstChildText(element, "passToBuilders")).booleanValue());
        
        return property;
    }
}
