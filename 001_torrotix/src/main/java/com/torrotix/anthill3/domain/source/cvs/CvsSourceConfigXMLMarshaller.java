/*
 * Marshals a CVS source configuration to a "source-config" DOM element and back. Each module is
 * delegated to the marshaller that XMLMarshallerFactory returns for CvsModule. The class attribute
 * records the concrete class name, and shared fields go through appendCommonElements and
 * injectCommonElements. On unmarshal the module list is assembled first and then stored into the
 * field through persistence metadata.
 */
package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.anthill3.domain.repository.cvsrepo.CvsModule;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvsSourceConfigXMLMarshaller
extends SourceConfigXMLMarshaller {
    private static final long serialVersionUID = 1L;
    
    private static final String CVS_PROJECT_CONFIG = "cvs-project-config";
    private static final String MODULE_LIST = "module-list";
    
    
    @SuppressWarnings("unchecked")
    public Element marshal(Object o, Document doc)
    throws MarshallingException { 
        Element result = null;
        
        XMLMarshaller<CvsModule> marshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(CvsModule.class);
        // A null object marshals to null.
        if (o != null) {
            CvsSourceConfig cvsSource = (CvsSourceConfig) o;
            
            result = doc.createElement("source-config");
            result.setAttribute("class", cvsSource.getClass().getName());
            
            appendCommonElements(
                    result,
                    cvsSource);
            
            Element moduleListElement = doc.createElement(MODULE_LIST);
            CvsModule[] moduleArray = cvsSource.getModuleArray();
            for (int i = 0; i < moduleArray.length; i++) {
                Element moduleElement = marshaller.marshal(moduleArray[i], doc);
                moduleListElement.appendChild(moduleElement);
            }
            result.appendChild(moduleListElement);
        }
        
        return result;
    }

    public Object unmarshal(Element element)
    throws MarshallingException {
        CvsSourceConfig result = null;
        
        ClassMetaData md = ClassMetaData.get(CvsSourceConfig.class);
        
        try {
            if (element != null) {
                // The config is built through the protected constructor with false. Modules are
                // later injected straight into the moduleList field, so addCvsModule and its
                // setDirty call are bypassed.
                result = new CvsSourceConfig(false);
                injectCommonElements(
                        element,
                        result,
                        md);
                
                Element moduleListElement = DOMUtils.getFirstChild(element, MODULE_LIST);
                // Only children of the module-list element named by CVS_PROJECT_CONFIG are read as
                // modules.
                List moduleList = DOMUtils.getChildElementList(moduleListElement, CVS_PROJECT_CONFIG);
                XMLMarshaller<CvsModule> marshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(CvsModule.class);
                List list = new ArrayList();
                for (int i = 0; i < moduleList.size(); i++) {
                    Element moduleElement = (Element) moduleList.get(i);
                    
                    CvsModule module = marshaller.unmarshal(moduleElement);
                    // The owner is set by hand because field injection does not go through
                    // addCvsModule.
                    module.setOwner(result);
                    list.add(module);
                }
                md.injectFieldValue(result, "moduleList", list);
            }
        }
        catch (Exception e) {
            throw new MarshallingException(e);
        }
        
        return result;
    }
}
