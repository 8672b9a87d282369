/*
 * Marshals a StarTeam source config to a source-config XML element and back. marshal records the
 * concrete class name, appends the common source-config elements, then a module-list element with
 * one child per module, each produced by a fresh StarTeamModuleXMLMarshaller. unmarshal creates
 * the config with the protected boolean constructor and injects the common elements. It then
 * unmarshals each listed module child and injects the resulting list into the private moduleList
 * field through persistence metadata.
 */
package com.torrotix.anthill3.domain.source.starteam;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.repository.starteam.StarTeamModule;
import com.torrotix.anthill3.domain.repository.starteam.StarTeamModuleXMLMarshaller;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  StarTeam-specific SourceConfig marshaller
 *
 */
public class StarTeamSourceConfigXMLMarshaller extends SourceConfigXMLMarshaller {
    /**
     * Child name unmarshal looks for inside module-list; marshal takes module element names from
     * StarTeamModuleXMLMarshaller instead.
     */
    private static final String CVS_PROJECT_CONFIG = "starteam-project-config";
    private static final String MODULE_LIST = "module-list";

    /**
     * Returns an element that encapsulates the persistent image of the StarTeamSourceConfig 
     * 
     * @param o the StarTeamSourceConfig
     * @param doc the XML document for the marshallings
     * @exception MarshallingException if marshalling is unsuccessful
     */
    public  Element marshal(Object o, Document doc) throws MarshallingException {
        // XML element with our data in it.
        Element result = null;
        StarTeamSourceConfig starteamSource = null;
        StarTeamModule[] moduleArray = null;
        AbstractXMLMarshaller marshaller = null;

        // A null object yields a null element, not an empty one.
        if (o != null) {
            starteamSource = (StarTeamSourceConfig)o;
            
            // supertype elements such as id, name, etc
            result = doc.createElement("source-config");
            result.setAttribute("class", starteamSource.getClass().getName());
            appendCommonElements(result, starteamSource);

            // Module configs
            Element moduleListElement = doc.createElement(MODULE_LIST);
            // Module order in the XML follows getModuleArray, which is the list's insertion order.
            moduleArray = starteamSource.getModuleArray();
            for (int i = 0; i < moduleArray.length; i++) {
                Element moduleElement = null;
                marshaller = new StarTeamModuleXMLMarshaller();
                moduleElement = marshaller.marshal(moduleArray[i], doc);
                moduleListElement.appendChild(moduleElement);
            }

            result.appendChild(moduleListElement);
        }

        return result;
    }

    /**
    * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#unmarshal(org.w3c.dom.Element)
    */
    public Object unmarshal(Element element) throws MarshallingException {
        // Unmarshalled object to return, built from XML data.
        StarTeamSourceConfig result = null; 
        StarTeamModule module = null;
        AbstractXMLMarshaller marshaller = null;
        ClassMetaData md = ClassMetaData.get(StarTeamSourceConfig.class);
        FieldMetaData fmd = null;
 
        // Helper variables
        Element moduleListElement = null;
        Element moduleElement = null;
        List moduleList = null;
        List moduleMetaList = null;

        try {
            if (element != null) {
                // The false argument selects the protected constructor; common fields such as id
                // and name are then injected rather than set.
                result = new StarTeamSourceConfig(false);
                injectCommonElements(element, result, md);

                // Module configs
                moduleListElement = DOMUtils.getFirstChild(element, MODULE_LIST);
                moduleList = DOMUtils.getChildElementList(moduleListElement, CVS_PROJECT_CONFIG);
                marshaller = new StarTeamModuleXMLMarshaller();
                moduleMetaList = new ArrayList();
                for (int i = 0; i < moduleList.size(); i++) {
                    moduleElement = (Element)moduleList.get(i);
                    module = (StarTeamModule)marshaller.unmarshal(moduleElement);

                    // The owner is set by hand because the list is injected directly below,
                    // skipping addStarTeamModule.
                    module.setOwner(result);
                    moduleMetaList.add(module);
                }

                fmd = md.getFieldMetaData("moduleList");
                // Injecting the field replaces the whole list without setDirty and without the
                // duplicate check addStarTeamModule applies, so repeated module elements are kept.
                fmd.injectValue(result, moduleMetaList);
            }
        }
        catch (Exception e) {
            // Any failure, including a failed cast of a module, is wrapped in
            // MarshallingException; a null element returns null instead.
            throw new MarshallingException(e);
        }

        return result;
    }
}
