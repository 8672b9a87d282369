/*
 * Converts a TriggerCode to and from an XML element. Export writes the persistent header at
 * version 1, the code text and a handle to the owner. Import reads the code and the owner handle
 * and maps the owner through the import context. It then stores a new TriggerCode for that owner,
 * keeping the imported code only when no stored TriggerCode already has it. Finally it maps the
 * old id to the new object, so later elements that refer to it resolve through the context.
 */
package com.torrotix.anthill3.domain.triggercode;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Element;

/**
 *  XML importer/exporter for {@link TriggerCode}.
 */
public class TriggerCodeXMLImporterExporter 
extends XMLImporterExporter {
    
    //-------------------------------------
    // Class Attributes
    //-------------------------------------    
    
    /** Current version. */
    private static int CURRENT_VERSION = 1; 

    //-------------------------------------
    // Methods
    //-------------------------------------     
    /** @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(
     *      java.lang.Object, 
     *      java.lang.String, 
     *      com.torrotix.anthill3.domain.xml.XMLExportContext) */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        TriggerCode triggerCode = (TriggerCode) obj;
        
        Element element = createPersistentElement(triggerCode, context, name, 
                CURRENT_VERSION);

        // The object is marked before its children are written, so the context can tell that this
        // TriggerCode has already been exported.
        context.markAsExported(triggerCode);
        
        // Trigger Code
        element.appendChild(createTextElement(context, "code", 
                triggerCode.getCode()));
        // Owner
        element.appendChild(createHandleElement(context, "owner", 
                new Handle((Persistent) triggerCode.getOwner())));
        
        return element;
    }

    /** @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(
     *      org.w3c.dom.Element, 
     *      com.torrotix.anthill3.domain.xml.XMLImportContext) */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        Long id = getPersistentId(element);
        getPersistentVersion(element);

        TriggerCode triggerCode = null;
        try {
            String code = DOMUtils.getFirstChildText(element, "code");
            
            // A non-null result means some stored TriggerCode already uses this code; the branch
            // below depends on that.
            triggerCode =  TriggerCodeFactory.getInstance().restoreForCode(code);

            Element ownerElement = DOMUtils.getFirstChild(element, "owner");
            Handle oldOwnerHandle = readHandle(ownerElement);
            
            // Owner may have failed to import.
            //  To continue import, we will ignore it. 
            Handle newOwnerHandle = context.lookupHandle(oldOwnerHandle);
            // When the owner was not mapped, nothing is stored or mapped, and the method returns
            // whatever the code lookup above produced, which may be null.
            if (newOwnerHandle != null) {
                if (triggerCode != null) {
                    // Code already in use - generate a new one
                    try {
                        // A fresh random code avoids having two stored TriggerCodes with the same
                        // code.
                        triggerCode = new TriggerCode(newOwnerHandle);
                    }
                    catch (NoSuchAlgorithmException e) {
                        // This RuntimeException is thrown inside the outer try, so the catch below
                        // wraps it a second time.
                        throw new RuntimeException(e.getMessage(), e);
                    }
                }
                else {
                    // Code doesn't exist - create a new one with it
                    triggerCode = new TriggerCode(newOwnerHandle, code);
                }
                // Save the trigger code
                triggerCode.store();
                
                // Map the old handle to the new trigger code
                Handle newGroupHandle = new Handle(triggerCode);
                // The handle is built from the id read out of the XML. Later lookups of the
                // exported reference then find the newly stored object, whose own id may differ.
                Handle oldGroupHandle = new Handle(TriggerCode.class, id);
                context.mapHandle(oldGroupHandle, newGroupHandle);
                context.mapPersistent(oldGroupHandle, triggerCode);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        return triggerCode;
    }
}
