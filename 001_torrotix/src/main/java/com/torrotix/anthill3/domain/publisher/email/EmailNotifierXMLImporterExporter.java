/*
 * Converts an EmailNotifier to and from an XML element. Export writes the base publisher fields,
 * then an addresses element with one address child per recipient, each tagged with a
 * recipient-type attribute of TO, CC or BCC, then a handle to the template. Import lets the
 * superclass create the notifier and adds each address under its type through addEmail. It then
 * maps the template handle through the import context and sets it. Any exception in that part is
 * rethrown inside a RuntimeException.
 */
package com.torrotix.anthill3.domain.publisher.email;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.publisher.PublisherXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import javax.mail.Message;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EmailNotifierXMLImporterExporter extends PublisherXMLImporterExporter {
    private static final Logger log = Logger.getLogger(EmailNotifierXMLImporterExporter.class);
    
    /**
     * Version number passed to createPersistentDependentElement for each exported element.
     */
    private static int CURRENT_VERSION = 1;
    
    /**
     * Attribute name and values written on each address element. Import compares the values
     * case-sensitively, so "cc" would count as unrecognised.
     */
    private static final String RECIPIENT_TYPE = "recipient-type";
    private static final String RECIPIENT_TYPE_TO = "TO";
    private static final String RECIPIENT_TYPE_CC = "CC";
    private static final String RECIPIENT_TYPE_BCC = "BCC";
    
    public EmailNotifierXMLImporterExporter() {
    }
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        EmailNotifier publisher = (EmailNotifier) obj;
        Document doc = context.getDocument();
        Element element = createPersistentDependentElement(publisher, context, name, CURRENT_VERSION);
        doBaseExport(element, publisher, context);
        
        // Do the TO addresses
        // Addresses are written in TO, CC, BCC order. Import does not depend on that order because
        // each carries its own type.
        Element addresses = doc.createElement("addresses");
        // Within one type, the order follows the HashSet iteration behind getEmailArray, so it is
        // not fixed from one export to the next.
        String[] addressesToArray = publisher.getEmailArray(Message.RecipientType.TO);
        for (int i = 0; i < addressesToArray.length; i++) {
            Element address = doc.createElement("address");
            address.setAttribute(RECIPIENT_TYPE, RECIPIENT_TYPE_TO);
            address.appendChild(doc.createTextNode(addressesToArray[i]));
            addresses.appendChild(address);
        }
        
        // Do the CC addresses
        String[] addressesCCArray = publisher.getEmailArray(Message.RecipientType.CC);
        for (int i = 0; i < addressesCCArray.length; i++) {
            Element address = doc.createElement("address");
            address.setAttribute(RECIPIENT_TYPE, RECIPIENT_TYPE_CC);
            address.appendChild(doc.createTextNode(addressesCCArray[i]));
            addresses.appendChild(address);
        }
        
        // Do the BCC addresses
        String[] addressesBCCArray = publisher.getEmailArray(Message.RecipientType.BCC);
        for (int i = 0; i < addressesBCCArray.length; i++) {
            Element address = doc.createElement("address");
            address.setAttribute(RECIPIENT_TYPE, RECIPIENT_TYPE_BCC);
            address.appendChild(doc.createTextNode(addressesBCCArray[i]));
            addresses.appendChild(address);
        }
        // The addresses element is appended even when all three recipient arrays are empty.
        element.appendChild(addresses);
        
        // getTemplate dereferences the stored handle when no template is loaded yet. It gives null
        // when the notifier has neither a template nor a handle.
        element.appendChild(createHandleElement(context, "template", publisher.getTemplate()));
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {       
        getPersistentVersion(element);

        // The superclass creates the notifier and fills in the base fields before the addresses
        // and template are read.
        EmailNotifier publisher = (EmailNotifier) super.doImport(element, context);
        
        try {
            // Process the addresses of all recipient types
            Element addressesElement = DOMUtils.getFirstChild(element, "addresses");
            // A missing addresses element leaves the notifier without any imported addresses.
            if (addressesElement != null) {
                Element[] elementArray = DOMUtils.getChildElementArray(addressesElement, "address");
                Element address;
                String email;
                for (int i = 0; i < elementArray.length; i++) {
                    address = elementArray[i];
                    // addEmail adds to a set and ignores null, so a repeated address within one
                    // type is kept once, and null text is dropped.
                    email = DOMUtils.getChildText(address);
                    String recipientType = address.getAttribute(RECIPIENT_TYPE);

                    // A missing attribute counts as TO, matching addEmail. Other unrecognised values
                    // are logged and the address is skipped.
                    if (recipientType == null || !address.hasAttribute(RECIPIENT_TYPE)
                            || RECIPIENT_TYPE_TO.equals(recipientType)) {
                        publisher.addEmail(email, Message.RecipientType.TO);
                    }
                    else if (RECIPIENT_TYPE_CC.equals(recipientType)) {
                        publisher.addEmail(email, Message.RecipientType.CC);
                    }
                    else if (RECIPIENT_TYPE_BCC.equals(recipientType)) {
                        publisher.addEmail(email, Message.RecipientType.BCC);
                    }
                    else {
                        log.warn("Unable to recognize the recipient type on an imported EmailNotifier "
                                 + "type='" + recipientType + "', recognized types are [" 
                                 + RECIPIENT_TYPE_TO + "," + RECIPIENT_TYPE_CC + "," + RECIPIENT_TYPE_BCC + "].");
                    }
                }
            }

            // The handle as read from the XML is translated through the context's lookupHandle
            // before being set. setTemplate(Handle) then clears the cached template, so the next
            // getTemplate dereferences the new handle.
            Handle oldTemplateHandle = readHandle(DOMUtils.getFirstChild(element, "template"));
            Handle newTemplateHandle = context.lookupHandle(oldTemplateHandle);
            publisher.setTemplate(newTemplateHandle);
        }
        catch (Exception x) {
            // Any exception from reading the addresses or looking up the template handle becomes
            // an unchecked RuntimeException and ends the import of this notifier.
            throw new RuntimeException(x);
        }
        
        return publisher;
    }
}
