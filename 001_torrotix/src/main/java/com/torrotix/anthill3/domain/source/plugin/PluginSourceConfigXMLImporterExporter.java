/*
 * Writes a plugin-backed source config to XML and rebuilds it from XML, building on the base
 * source-config import and export. doExport writes the persistent element and base fields, then a
 * property-value-groups element with one property-value-group per group and one property per
 * value. doImport lets the superclass create the config, then recreates each group from its
 * plugin's source-config definition and fills in its values. Repository references are exported as
 * handles, and the repository itself is queued for export. On import they are mapped back through
 * the import context's handle lookup.
 */
package com.torrotix.anthill3.domain.source.plugin;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.plugin.PluginFactory;
import com.torrotix.anthill3.domain.plugin.SourceControlPlugin;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.property.PropertyValueGroupFactory;
import com.torrotix.anthill3.domain.repository.plugin.PluginRepository;
import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PluginSourceConfigXMLImporterExporter extends SourceConfigXMLImporterExporter {

    /**
     * Version number stamped on exported elements through createPersistentElement.
     */
    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        PluginSourceConfig sourceConfig = (PluginSourceConfig) obj;
        Document doc = context.getDocument();
        
        Element element = createPersistentElement(sourceConfig, context, name, CURRENT_VERSION);
        doBaseExport(element, sourceConfig, context);
        
        Element pvgsElement = doc.createElement("property-value-groups");
        for (PropertyValueGroup pvg : sourceConfig.getPropertyValueGroups()) {
            Element pvgElement = doc.createElement("property-value-group");
            
            pvgElement.setAttribute("name", pvg.getName());
            // seq is written as a decimal string, so 2 becomes "2". doImport parses it back with
            // Integer.parseInt.
            pvgElement.setAttribute("seq", String.valueOf(pvg.getSeq()));
            // type is written out, but doImport here does not read it back; the imported group
            // takes its definition from the plugin named by plugin-id.
            pvgElement.setAttribute("type", pvg.getType());
            pvgElement.setAttribute("plugin-id", pvg.getPlugin().getPluginId());
            
            for (String propName : pvg.getPropertyNames()) {
                PropertyValue propValue = pvg.getPropertyValue(propName);
                Element propElement = doc.createElement("property");
                propElement.appendChild(createTextElement(context, "name", propName));
                
                // special export handling required if property is a repository reference
                if (propName.equals("repo") && propValue.getValue() != null && propValue.getValue().length() > 0) {
                    Long repoPvgId = Long.valueOf(propValue.getValue());
                    try {
                        PropertyValueGroup repoPvg = PropertyValueGroupFactory.getInstance().restore(repoPvgId);
                        PluginRepository repo = (PluginRepository) repoPvg.getContainer();
                        context.addToExport(repo, "repository");
                        propElement.appendChild(createHandleElement(context, "reference", repoPvg));
                    }
                    catch (PersistenceException e) {
                        // The checked persistence failure is rethrown unchecked because doExport
                        // declares no checked exceptions.
                        throw new PersistenceRuntimeException(e);
                    }
                }
                // regular handling for any other properties
                else if (propValue.isSecure()) {
                    propElement.setAttribute("secure", "true");
                    try {
                        propElement.appendChild(createSecureTextElement(context, "value", propValue.getStoredValue()));
                    }
                    catch (Exception e) {
                        throw new RuntimeException("Error encrypted step secure property value for export", e);
                    }
                }
                else {
                    propElement.appendChild(createTextElement(context, "value", propValue.getValue()));
                }
                pvgElement.appendChild(propElement);
            }
            pvgsElement.appendChild(pvgElement);
        }
        element.appendChild(pvgsElement);
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);
        
        // The superclass creates the config and reads the base fields, and the groups are then
        // attached to the object it returns. The cast throws ClassCastException if that object is
        // not a PluginSourceConfig.
        PluginSourceConfig sourceConfig = (PluginSourceConfig) super.doImport(element, context);
        
        Element pvgsElement = DOMUtils.getFirstChild(element, "property-value-groups");
        for (Element pvgElement : DOMUtils.getChildElementArray(pvgsElement, "property-value-group")) {
            String pvgName = pvgElement.getAttribute("name");
            String pvgSeq = pvgElement.getAttribute("seq");
            String pvgPluginId = pvgElement.getAttribute("plugin-id");
            
            try {
                PluginFactory pluginFactory = PluginFactory.getInstance();
                // plugin-id must resolve to a SourceControlPlugin, otherwise the cast throws
                // ClassCastException; its source-config definition becomes the group's definition
                // group.
                SourceControlPlugin plugin = 
                    (SourceControlPlugin) pluginFactory.restoreForPluginId(pvgPluginId);
                PropertyValueGroup pvg = new PropertyValueGroup(sourceConfig);
                pvg.setName(pvgName);
                // A non-numeric seq attribute makes parseInt throw NumberFormatException.
                pvg.setSeq(Integer.parseInt(pvgSeq));
                pvg.setPropertyDefinitionGroup(plugin.getSourceConfigDefinition());
                // The group is stored before any of its property values are set.
                pvg.store();
                
                for (Element propElement : DOMUtils.getChildElementArray(pvgElement, "property")) {
                    String propName = DOMUtils.getFirstChildText(propElement, "name");
                    
                    // special handling required if property is a repository reference
                    Element refElement = DOMUtils.getFirstChild(propElement, "reference");
                    if (refElement != null) {
                        try {
                            Handle oldPvgHandle = this.readHandle(refElement);
                            Handle newPvgHandle = context.lookupHandle(oldPvgHandle);
                            pvg.setPropertyValue(propName, new PropertyValue(newPvgHandle));
                        }
                        catch (ClassNotFoundException e) {
                            throw new RuntimeException("Error loading plugin source config repository reference", e);
                        }
                    }
                    
                    // regular handling for any other properties
                    else {
                        try {
                            // Every non-reference value is read through readSecureText. Whether it
                            // is kept as secure comes separately from the secure attribute, which
                            // Boolean.valueOf treats as true only for "true" in any letter case.
                            String propValue = this.readSecureText(
                                    DOMUtils.getFirstChild(propElement, "value"));
                            boolean secure = Boolean.valueOf(propElement.getAttribute("secure"));
                            pvg.setPropertyValue(propName, propValue, secure);
                        }
                        catch (Exception e) {
                            // Any failure reading or setting a value aborts the whole import with
                            // an unchecked exception.
                            throw new RuntimeException("Error decrypted step secure property value for import", e);
                        }
                    }
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        
        return sourceConfig;
    }
}
