/*
 * Converts a VssSourceConfig to and from a source-config DOM element. marshal records the runtime
 * class, the common elements, a cleanup element holding the flag as CDATA, and a module-list whose
 * children come from VssModuleXMLMarshaller. unmarshal builds a VssSourceConfig and restores the
 * common elements, and sets cleanup only when that element and its text exist. It then rebuilds
 * the modules found under module-list, sets their owner, and injects the list into the moduleList
 * field through persistence metadata.
 */
package com.torrotix.anthill3.domain.source.vss;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.repository.vss.VssModule;
import com.torrotix.anthill3.domain.repository.vss.VssModuleXMLMarshaller;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VssSourceConfigXMLMarshaller
extends SourceConfigXMLMarshaller {

    /**
     * The child element name that unmarshal looks for inside module-list.
     */
    private static final String VSS_PROJECT_CONFIG = "vss-project-config";
    private static final String MODULE_LIST = "module-list";
    private static final String CLEANUP = "cleanup";
    
    /**
     * Constructor
     */
    public VssSourceConfigXMLMarshaller() {
        super();
    }
    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(Object, Document)
     */
    public Element marshal(Object o, Document doc)
    throws MarshallingException {
        Element result = null;
        VssSourceConfig vssSource = null;
        VssModule[] moduleArray = null;
        AbstractXMLMarshaller marshaller = null;
        
        // A null input gives a null element.
        if (o != null) {
            vssSource = (VssSourceConfig)o;

            result = doc.createElement("source-config");
            result.setAttribute("class", vssSource.getClass().getName());
            appendCommonElements(result, vssSource);

            Element cleanupElement = doc.createElement(CLEANUP);
            // The CDATA holds true or false, which unmarshal reads back with Boolean.valueOf.
            cleanupElement.appendChild(doc.createCDATASection(Boolean.toString(vssSource.getCleanup())));
            result.appendChild(cleanupElement);

            Element moduleListElement = doc.createElement(MODULE_LIST);
            
            moduleArray = vssSource.getModuleArray();

            for (int i = 0; i < moduleArray.length; i++) {
                Element moduleElement = null;
                marshaller = new VssModuleXMLMarshaller();
                moduleElement = marshaller.marshal(moduleArray[i], doc);
                moduleListElement.appendChild(moduleElement);
            }
            result.appendChild(moduleListElement);
        }
        
        return result;
    }
    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(Element)
     */
    public Object unmarshal(Element element)
            throws MarshallingException {
        VssSourceConfig result = null;
        VssModule module = null;
        AbstractXMLMarshaller marshaller = null;
        
        ClassMetaData md = ClassMetaData.get(VssSourceConfig.class);
        FieldMetaData fmd = null;
        
        try {
            if (element != null) {
                result = new VssSourceConfig(false);
                injectCommonElements(element, result, md);

                Element cleanupElement = DOMUtils.getFirstChild(element, CLEANUP);
                // If the cleanup element or its text is missing, the field keeps its default false
                // from VssSourceConfig.
                if (cleanupElement != null) {
                    String cleanupStr = DOMUtils.getChildText(cleanupElement);
 
                    if (cleanupStr != null) { 
                        fmd = md.getFieldMetaData("cleanup");
                        // Injected through field metadata, so setCleanup and its setDirty call are
                        // skipped.
                        fmd.injectValue(result, Boolean.valueOf(cleanupStr));
                    }
                }
                
                Element moduleListElement = DOMUtils.getFirstChild(element, MODULE_LIST);
                // Only children named vss-project-config are read; other children of module-list
                // are ignored.
                List moduleList = DOMUtils.getChildElementList(moduleListElement, VSS_PROJECT_CONFIG);
                marshaller = new VssModuleXMLMarshaller();
                List list = new ArrayList();
                for (int i = 0; i < moduleList.size(); i++) {
                    Element moduleElement = (Element)moduleList.get(i);
                    module = (VssModule)marshaller.unmarshal(moduleElement);
                    // The owner is set here because the list does not go through addVssModule,
                    // which would otherwise set it.
                    module.setOwner(result);
                    list.add(module);
                }
                // The list replaces the field's initial empty ArrayList as it stands, with no
                // check for equal modules as addVssModule makes.
                fmd = md.getFieldMetaData("moduleList");
                fmd.injectValue(result, list);
            }
        }
        catch (Exception e) {
            // Any exception, including a failed cast of a module, becomes a MarshallingException.
            throw new MarshallingException(e);
        }
        
        return result;
    }

}
