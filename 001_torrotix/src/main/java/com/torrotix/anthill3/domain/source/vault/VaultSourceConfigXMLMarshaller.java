/*
 * Converts a VaultSourceConfig to and from a DOM element named source-config, and hands each of
 * its modules to VaultModuleXMLMarshaller. marshal writes the runtime class name, the common
 * source-config elements from the superclass, and then a module-list child with one element per
 * module in array order. unmarshal builds a VaultSourceConfig and fills in the common elements. It
 * then rebuilds every module, makes the new config each module's owner, sorts the modules by
 * repository path, and writes the list straight into the moduleList field through persistence
 * metadata instead of a setter.
 */
package com.torrotix.anthill3.domain.source.vault;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.repository.vault.VaultModule;
import com.torrotix.anthill3.domain.repository.vault.VaultModuleXMLMarshaller;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VaultSourceConfigXMLMarshaller
extends SourceConfigXMLMarshaller {

    /**
     * Element and attribute names shared by marshal and unmarshal; renaming one means XML written
     * under the old name is no longer found on read.
     */
    private static final String VAULT_SOURCE_CONFIG = "source-config";
    private static final String CLASS = "class";
    private static final String VAULT_MODULE = "vault-module";
    private static final String MODULE_LIST = "module-list";
    
    /**
     * Constructor
     */
    public VaultSourceConfigXMLMarshaller() {
        super();
    }
    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(Object, Document)
     */
    public Element marshal(Object o, Document doc)
    throws MarshallingException {
        Element result = null;
        VaultSourceConfig vaultSource = null;
        VaultModule[] moduleArray = null;
        AbstractXMLMarshaller marshaller = null;
        
        // A null input gives a null element rather than an exception.
        if (o != null) {
            vaultSource = (VaultSourceConfig)o;

            result = doc.createElement(VAULT_SOURCE_CONFIG);
            // The runtime class is recorded, so an instance of a subclass stores its own class
            // name rather than VaultSourceConfig.
            result.setAttribute(CLASS, vaultSource.getClass().getName());
            appendCommonElements(result, vaultSource);

            Element moduleListElement = doc.createElement(MODULE_LIST);
            
            moduleArray = vaultSource.getModuleArray();

            for (int i = 0; i < moduleArray.length; i++) {
                Element moduleElement = null;
                marshaller = new VaultModuleXMLMarshaller();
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
        
        VaultSourceConfig result = null;
        VaultModule module = null;

        ClassMetaData md = ClassMetaData.get(VaultSourceConfig.class);
        FieldMetaData fmd = null;
        
        List moduleList = null;
        VaultModuleXMLMarshaller marshaller = null;
        try {
            if (element != null) {
                result = new VaultSourceConfig(false);
                injectCommonElements(element, result, md);
                
                Element moduleListElement = DOMUtils.getFirstChild(element, MODULE_LIST);
                moduleList = DOMUtils.getChildElementList(moduleListElement, VAULT_MODULE);
                marshaller = new VaultModuleXMLMarshaller();
                List list = new ArrayList();
                for (int i = 0; i < moduleList.size(); i++) {
                    Element moduleElement = (Element)moduleList.get(i);
                    module = (VaultModule)marshaller.unmarshal(moduleElement);
                    // Each rebuilt module gets the new config as its owner before it is collected,
                    // so the restored modules refer back to this instance.
                    module.setOwner(result);
                    
                    list.add(module);
                }
                
                // The order is set here on read: the comparison is case-insensitive by repository
                // path, and a null path counts as empty, so it sorts first. For example, paths
                // "/b", null and "/A" come out as null, "/A", "/b".
                Collections.sort(list, new Comparator() {
                    public int compare(Object o0, Object o1) {
                        VaultModule mod0 = (VaultModule) o0;
                        VaultModule mod1 = (VaultModule) o1;
                        
                        String mod0Url = (mod0.getRepositoryPath() == null) ? "" : mod0.getRepositoryPath();
                        String mod1Url = (mod1.getRepositoryPath() == null) ? "" : mod1.getRepositoryPath();
                        
                        return mod0Url.compareToIgnoreCase(mod1Url);
                    }
                });
                
                // The whole list is written to the field through metadata, not added module by
                // module through a method of the config.
                fmd = md.getFieldMetaData("moduleList");
                fmd.injectValue(result, list);

            }
        }
        catch (Exception e) {
            // Any failure, including a ClassCastException from an element that does not unmarshal
            // to a VaultModule, is wrapped as a MarshallingException.
            throw new MarshallingException(e);
        }
        
        return result;
    }

}
