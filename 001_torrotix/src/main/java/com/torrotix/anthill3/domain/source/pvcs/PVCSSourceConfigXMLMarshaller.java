/*
 * Maps a PVCS source config to a "source-config" XML element and back, with its modules nested
 * under a "module-list" child. In both directions each module goes to a fresh
 * PVCSModuleXMLMarshaller, and the shared fields go to the base marshaller's appendCommonElements
 * and injectCommonElements. On the way in, modules are read from "module-list" children named
 * "pvcs-project-config". Each is given the new config as owner, and the set is stored directly
 * into the config's moduleList field.
 */
package com.torrotix.anthill3.domain.source.pvcs;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.repository.pvcs.PVCSModule;
import com.torrotix.anthill3.domain.repository.pvcs.PVCSModuleXMLMarshaller;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * {@link AbstractXMLMarshaller} for the {@link PVCSSourceConfig}
 */
public class PVCSSourceConfigXMLMarshaller
    extends SourceConfigXMLMarshaller {

    // Attributes --------------------------------------------------------------
    
    private static final Logger log = 
        Logger.getLogger(PVCSSourceConfigXMLMarshaller.class);

    // Constants declarations --------------------------------------------------

    private static final String PVCS_PROJECT_CONFIG = "pvcs-project-config";
    private static final String MODULE_LIST = "module-list";
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller
     */
    @SuppressWarnings("unchecked")
    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;
        
        // One module marshaller serves every module in the loop.
        AbstractXMLMarshaller marshaller = new PVCSModuleXMLMarshaller();

        // A null input yields a null element rather than an exception.
        if (o != null) {
            PVCSSourceConfig pvcsSource = (PVCSSourceConfig) o;
                
            // create element(s)
            result = doc.createElement("source-config");
            // Records the runtime class name, so a subclass instance is labelled with its own
            // class.
            result.setAttribute("class",
                                pvcsSource.getClass().getName());
            
            // add common elements
            appendCommonElements(result, pvcsSource);
            
            Element moduleListElement = doc.createElement(MODULE_LIST);
            PVCSModule[] moduleArray = pvcsSource.getModuleArray();
            // Modules are written in getModuleArray order, which is the order they were added. A
            // config without modules still gets an empty "module-list" element.
            for (int i = 0; i < moduleArray.length; i++) {
                
                // serialize each module as a child of the moduleLists element
                Element moduleElement = marshaller.marshal(moduleArray[i], doc);
                moduleListElement.appendChild(moduleElement); 
            }
            
            result.appendChild(moduleListElement);
        }
        
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller
     */
    @SuppressWarnings("unchecked")
    public Object unmarshal(Element element) throws MarshallingException {
        
        PVCSSourceConfig result = null;
        ClassMetaData md = ClassMetaData.get(PVCSSourceConfig.class);
        
        try {
            // retrieve persistent properties
            if (element != null) {
                // Always builds a PVCSSourceConfig through its persistence constructor, passing
                // false for isNew, whatever the "class" attribute says.
                result = new PVCSSourceConfig(false);
                injectCommonElements(element, result, md);
                
                Element moduleListElement = 
                    DOMUtils.getFirstChild(element, MODULE_LIST);
                
                List moduleList = 
                    DOMUtils.getChildElementList(moduleListElement, PVCS_PROJECT_CONFIG);
                
                AbstractXMLMarshaller marshaller = new PVCSModuleXMLMarshaller();
                
                List list = new ArrayList();
                for (int i = 0; i < moduleList.size(); i++) {
                    Element moduleElement = (Element) moduleList.get(i);
                    
                    PVCSModule module = (PVCSModule) marshaller.unmarshal(moduleElement);
                    // The owner is set here because the list is injected below instead of being
                    // built with addPVCSModule, which would set it.
                    module.setOwner(result);
                    list.add(module);
                }
               
                // Writing the field through metadata replaces the whole list at once and skips
                // addPVCSModule, so setDirty is not called for each loaded module.
                md.injectFieldValue(result, "moduleList", list);
            }
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through unchanged. Only checked ones are logged and
            // wrapped in a MarshallingException.
            throw e;
        } catch (Exception e) {
            MarshallingException ex = new MarshallingException(e);
            log.error(ex.getMessage(), e);
            
            throw ex;
        }
        
        return result;
    }
}
