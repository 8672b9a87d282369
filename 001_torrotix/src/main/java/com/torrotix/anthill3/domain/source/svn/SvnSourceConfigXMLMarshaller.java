/*
 * Converts a Subversion source config to a source-config element and back. Marshalling records the
 * concrete class name, the common source elements, and a module-list holding one child per module,
 * produced by SvnModuleXMLMarshaller. Unmarshalling constructs a config with isNew false and
 * injects the common fields through class metadata. It then unmarshals each module, sets its
 * owner, sorts the modules by URL ignoring case, and injects the sorted list straight into the
 * moduleList field.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.repository.svnrepository.SvnModule;
import com.torrotix.anthill3.domain.repository.svnrepository.SvnModuleXMLMarshaller;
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

/**
 * Marshaller to convert an SvnSourceConfig to and from an XML
 * Element.
 *
 */
public class SvnSourceConfigXMLMarshaller 
    extends SourceConfigXMLMarshaller<SvnSourceConfig> {
    
    /**
     * The tag name looked up for module entries inside module-list during unmarshal.
     */
    private static final String SVN_PROJECT_CONFIG = "svn-project-config";
    private static final String MODULE_LIST = "module-list";
    
    /**
     * Method to create an Element representation of the given SvnSourceConfig
     *
     * @param    svnSource    SvnSourceConfig to be marshalled
     * @param    doc        The Document to be built on.
     *
     * @return    The Element thats represents the SvnSourceConfig
     */
    public Element marshal(SvnSourceConfig svnSource, Document doc) 
    throws MarshallingException {
        Element result = null;
        SvnModule[] moduleArray = null;
        AbstractXMLMarshaller marshaller = null;
        
        // A null config yields a null element rather than an exception.
        if (svnSource != null) {
            result = doc.createElement("source-config");
            // The runtime class is recorded, so a subclass instance is labelled with its own class
            // name.
            result.setAttribute("class", svnSource.getClass().getName());
            
            appendCommonElements(result, svnSource);
            
            Element moduleListElement = doc.createElement(MODULE_LIST);
            
            moduleArray = svnSource.getModuleArray();
            
            // Modules are written in the order getModuleArray returns them, which is the config's
            // list order.
            for (int i = 0; i < moduleArray.length; i++) {
                Element moduleElement = null;
                
                marshaller = new SvnModuleXMLMarshaller();
                
                moduleElement = marshaller.marshal(moduleArray[i], doc);
                moduleListElement.appendChild(moduleElement);
            }
            
            result.appendChild(moduleListElement);
        }
        
        return result;
    }
    
    /**
     * Method to build up an SvnSourceConfig from an XML definition of one
     *
     * @param    element    The Element that represents the SvnSourceConfig
     *
     * @return    The SvnSourceConfig that's built from the Element
     */
    public SvnSourceConfig unmarshal(Element element) 
        throws MarshallingException {

        SvnSourceConfig result = null;
        ClassMetaData md = ClassMetaData.get(SvnSourceConfig.class);
        FieldMetaData fmd = null;
        
        try {
            if (element != null) {
                // Constructed with false as the isNew flag, unlike the public no-argument
                // constructor.
                result = new SvnSourceConfig(false);
        
                injectCommonElements(element, result, md);
                
                SvnModuleXMLMarshaller marshaller = new SvnModuleXMLMarshaller();
                Element moduleListElement =  DOMUtils.getFirstChild(element, MODULE_LIST);
                List moduleList = null;
                moduleList = DOMUtils.getChildElementList(moduleListElement, 
                                                SVN_PROJECT_CONFIG);
                // the modules are sorted by url, case-insensitively, before being injected
                List list = new ArrayList();
                for (int i = 0; i < moduleList.size(); i++) {
                    Element moduleElement = (Element) moduleList.get(i);
                    // Each module is given this config as owner here, because the list is injected
                    // below without going through addSvnModule.
                    SvnModule module = (SvnModule) marshaller.unmarshal(moduleElement);
                    module.setOwner(result);
                    list.add(module);
                }
                
                // Null URLs compare as empty strings, so modules with URLs b, null and A end up
                // ordered null, A, b. Equal URLs keep their relative order, since Collections.sort
                // is stable.
                Collections.sort(list, new Comparator() {
                    public int compare(Object arg1, Object arg2) {
                        SvnModule mod0 = (SvnModule) arg1;
                        SvnModule mod1 = (SvnModule) arg2;
                        String mod0Url = (mod0.getUrl() == null) ? "" : mod0.getUrl();
                        String mod1Url = (mod1.getUrl() == null) ? "" : mod1.getUrl();
                        return mod0Url.compareToIgnoreCase(mod1Url);                        
                    }
                });
                
                // Injecting into the moduleList field replaces the list created at construction
                // and bypasses the dirty-marking add method.
                fmd = md.getFieldMetaData("moduleList");
                fmd.injectValue(result, list);
                
            }
            
            return result;
        }
        catch (Exception e) {
            // Any failure, including a MarshallingException thrown while unmarshalling a module,
            // is wrapped in a new MarshallingException.
            throw new MarshallingException(e);
        }
    }
    
}
