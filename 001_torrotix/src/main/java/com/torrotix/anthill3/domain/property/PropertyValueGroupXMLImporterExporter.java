/*
 * Converts a PropertyValueGroup to and from an XML element. Export writes the name, seq, plugin id
 * and each property sorted by name; secure values go through the secure-text writer using their
 * stored form. Import looks up the plugin's integration definition group, then reuses the group
 * under the server settings that has the same definition group and name. If none matches, it
 * creates, stores and fills a new group there. In both cases it records the exported handle
 * against the result in the import context.
 */
package com.torrotix.anthill3.domain.property;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.plugin.IntegrationPlugin;
import com.torrotix.anthill3.domain.plugin.PluginFactory;
import com.torrotix.anthill3.domain.plugin.PluginPropertyDefinitionGroup;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML import and export for PropertyValueGroup.
 */
public class PropertyValueGroupXMLImporterExporter extends XMLImporterExporter {
    
    /**
     * Version number written into every exported element by createPersistentElement.
     */
    private static int CURRENT_VERSION = 1;

    public PropertyValueGroupXMLImporterExporter() {
        super();
    }
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        PropertyValueGroup pvg = (PropertyValueGroup) obj;
        Document doc = context.getDocument();
        
        Element element = createPersistentElement(pvg, context, name, CURRENT_VERSION);
        
        element.appendChild(createTextElement(context, "name", pvg.getName()));
        element.appendChild(createTextElement(context, "seq", String.valueOf(pvg.getSeq())));
        element.appendChild(createTextElement(context, "plugin-id", pvg.getPlugin().getPluginId()));
        
        Element propsElement = doc.createElement("properties");
        for (String propName : pvg.getPropertyNames()) {
            PropertyValue propValue = pvg.getPropertyValue(propName);
            
            Element propElement = doc.createElement("property");
            // The secure flag is written as "true" or "false" and read back by doImport.
            propElement.setAttribute("secure", String.valueOf(propValue.isSecure()));
            
            propElement.appendChild(createTextElement(context, "name", propName));
            if (propValue.isSecure()) {
                try {
                    // Secure values are exported from their stored form through
                    // createSecureTextElement; plain values use getValue.
                    propElement.appendChild(createSecureTextElement(context, "value", 
                            propValue.getStoredValue()));
                }
                catch (Exception e) {
                    throw new RuntimeException("Error encrypted step secure property value " +
                            "for export", e);
                }
            }
            else {
                propElement.appendChild(createTextElement(context, "value", 
                        propValue.getValue()));
            }
            
            propsElement.appendChild(propElement);
        }
        
        element.appendChild(propsElement);
        
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentClass(element);
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        
        // Handle built from the exported id. It is used only to map the old identity onto the
        // imported group.
        Handle oldPvgHandle = new Handle(PropertyValueGroup.class, id);
        
        String name = DOMUtils.getFirstChildText(element, "name");
        String seq = DOMUtils.getFirstChildText(element, "seq");
        String pluginId = 
                DOMUtils.getFirstChildText(element, "plugin-id");
        
        PropertyValueGroup pvg = null;
        
        try {
            // The plugin must be an IntegrationPlugin, or the cast throws ClassCastException.
            IntegrationPlugin plugin = 
                    (IntegrationPlugin) PluginFactory.getInstance().restoreForPluginId(pluginId);
            PluginPropertyDefinitionGroup ppdg = plugin.getIntegrationPropertyDefinitionGroup();
            
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();

            // The first group whose definition group and name both match wins. Its existing
            // properties are left as they are, and the imported ones are ignored.
            for (PropertyValueGroup tempPvg 
                    : PropertyValueGroupFactory.getInstance().restoreAllForContainer(settings)) {
                if (tempPvg.getPropertyDefinitionGroup().equals(ppdg)
                        && tempPvg.getName().equals(name)) {
                    pvg = tempPvg;
                    break;
                }
            }
            
            if (pvg == null) {
                // New groups are always placed under the server settings, whatever container they
                // were exported from.
                pvg = new PropertyValueGroup(settings);
                
                pvg.setName(name);
                // Integer.parseInt throws NumberFormatException if seq is missing or not numeric.
                pvg.setSeq(Integer.parseInt(seq));
                // Bound before the properties are read, so seeded defaults are later overwritten
                // by the imported values with the same names.
                pvg.setPropertyDefinitionGroup(ppdg);
                
                pvg.store();
                
                Element propsElement = DOMUtils.getFirstChild(element, "properties");
                for (Element propElement : DOMUtils.getChildElementArray(propsElement, "property")) {
                    String propName = DOMUtils.getFirstChildText(propElement, "name");
                    
                    try {
                        // Every value is read through readSecureText, secure or not; the attribute
                        // only sets the secure flag.
                        String propValue = 
                            readSecureText(DOMUtils.getFirstChild(propElement, "value"));
                        // Boolean.valueOf is true only for "true", ignoring case; a missing
                        // attribute gives false.
                        pvg.setPropertyValue(propName, propValue, 
                                Boolean.valueOf(propElement.getAttribute("secure")));
                    }
                    catch (Exception e) {
                        throw new RuntimeException("Error decrypted secure property value " +
                "for import", e);
                    }
                }
            }
            
            Handle newPvgHandle = new Handle(pvg);
            // Lets later imported objects that refer to the old handle resolve to this group.
            context.mapHandle(oldPvgHandle, newPvgHandle);
            context.mapPersistent(oldPvgHandle, pvg);
            
            return pvg;
        }
        catch (PersistenceException e) {
            // Wraps the checked PersistenceException, because doImport cannot declare it.
            throw new PersistenceRuntimeException(e);
        }
    }

}
