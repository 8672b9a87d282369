/*
 * Writes a plugin-backed repository to XML and reads it back. Export writes the base repository
 * fields, the plugin id and the "repo" property value group, encrypting secure property values.
 * Import reuses the first plugin repository with the same name. If there is none, it stores a new
 * repository, attaches the plugin found by id and rebuilds the group from the XML. In both cases
 * the exported handles of the repository and the group are mapped to the imported objects in the
 * context, so later references resolve.
 */
package com.torrotix.anthill3.domain.repository.plugin;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.plugin.Plugin;
import com.torrotix.anthill3.domain.plugin.PluginFactory;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.RepositoryFactory;
import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PluginRepositoryXMLImporterExporter extends RepositoryXMLImporterExporter {
    // *** class data *********************************************************
    
    private static int CURRENT_VERSION = 1;
    
    
    // *** XMLExporterExporter implementation *********************************

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        // The object must be a PluginRepository, or the cast throws.
        PluginRepository repository = (PluginRepository) obj;
        Document doc = context.getDocument();
        
        // Records the persistent class, the id and CURRENT_VERSION, which doImport reads back with
        // getPersistentClass, getPersistentId and getPersistentVersion.
        Element element = 
            createPersistentElement(repository, context, name, CURRENT_VERSION);
        
        doBaseExport(element, repository, context);

        // Import uses this plugin id to look up the plugin through PluginFactory.
        element.appendChild(
            createTextElement(context, "plugin-id", repository.getPlugin().getPluginId()));
        
        // create a property-value-group
        PropertyValueGroup pvg = repository.getRepoPropertyValueGroup();
        // The handle element carries the group's id, so import can map the old group handle to the
        // imported group.
        Element pvgElement = createHandleElement(context, "property-value-group", pvg);
        pvgElement.setAttribute("name", pvg.getName());
        pvgElement.setAttribute("seq", String.valueOf(pvg.getSeq()));
        pvgElement.setAttribute("type", pvg.getType());

        // export each property
        for (String propName : pvg.getPropertyNames()) {
            PropertyValue propValue = pvg.getPropertyValue(propName);
            Element propElement = doc.createElement("property");
            propElement.appendChild(createTextElement(context, "name", propName));
            
            // Secure values are marked with an attribute and written encrypted; any encryption
            // failure becomes an unchecked exception that aborts the export.
            if (propValue.isSecure()) {
                propElement.setAttribute("secure", "true");
                try {
                    propElement.appendChild(createSecureTextElement(context, "value", propValue
                        .getValue()));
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
        
        element.appendChild(pvgElement);
        
        return element;
    }

    
    @Override
    @SuppressWarnings("null")
    public Object doImport(Element element, XMLImportContext context) {
        @SuppressWarnings("unused")
        String persistentClass = getPersistentClass(element);
        // The id belongs to the exporting system and serves only to build the old handle that the
        // context maps.
        Long id = getPersistentId(element);
        @SuppressWarnings("unused")
        int version = getPersistentVersion(element);
        
        Handle oldRepositoryHandle = new Handle(PluginRepository.class, id);
        
        // First see if an existing repo exists with the same name as the repository to import
        String name = DOMUtils.getFirstChildText(element, "name");
        PluginRepository repository = null;
        PropertyValueGroup pvg = null;
        try {
            // Only repositories that are PluginRepository instances can match. If restoring fails,
            // the exception is ignored and no match is found, so a new repository is created.
            for (Repository t : RepositoryFactory.getInstance().restoreAll()) {
                if (t instanceof PluginRepository && name.equals(t.getName())) {
                    repository = (PluginRepository)t;
                    // For an existing repository, its current group is reused and the XML
                    // properties are not applied.
                    pvg = repository.getRepoPropertyValueGroup();
                    break;
                }
            }
        }
        catch (PersistenceException e) {}
        
        Element pvgElement = DOMUtils.getFirstChild(element, "property-value-group");
        Handle oldPvgHandle = null;
        try {
            // Read before the branch, because both the reuse path and the create path map this
            // handle at the end.
            oldPvgHandle = readHandle(pvgElement);
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException("Error reading Plugin Repository Property Group reference on import", e);
        }
        
        // If there is no existing repository with the same name
        if (repository == null) {
            // Create a new repository
            repository = new PluginRepository();
            
            // The repository is stored before the group is created, so it exists as the new
            // group's container.
            repository.setName(name);
            repository.setDescription(DOMUtils.getFirstChildText(element, "description"));
            
            // Persist the repository before adding the property value group
            repository.store();
            
            // restore the plugin
            String pluginId = DOMUtils.getFirstChildText(element, "plugin-id");
            
            try {
                // The plugin must already be loaded; a null result ends the import with a runtime
                // exception.
                Plugin plugin = PluginFactory.getInstance().restoreForPluginId(pluginId);
                if (plugin == null) {
                    throw new RuntimeException("Unable to import repository using plugin "
                            + pluginId + ". The plugin is not loaded.");
                }
                repository.setPlugin(plugin);
            }
            catch (PersistenceException e1) {
                throw new PersistenceRuntimeException(e1);
            }
            
            // Name and seq come from the attributes that doExport set.
            String pvgName = pvgElement.getAttribute("name");
            String pvgSeq = pvgElement.getAttribute("seq");
            
            // create a property value group
            pvg = new PropertyValueGroup(repository);
            pvg.setName(pvgName);
            // A missing or non-numeric seq attribute throws NumberFormatException.
            pvg.setSeq(Integer.parseInt(pvgSeq));
            // Property definitions come from the plugin's repository definition, not from the XML.
            pvg.setPropertyDefinitionGroup(repository.getPlugin().getRepositoryDefinition());
            // Persist the property value group
            pvg.store();
            
            // import each property
            Element[] propElements = DOMUtils.getChildElementArray(pvgElement, "property");
            
            for (Element propElement : propElements) {
                String propName = DOMUtils.getFirstChildText(propElement, "name");
                try {
                    // Every value goes through readSecureText. The secure flag is true only when
                    // the attribute reads "true", so a missing attribute gives false.
                    String propValue = 
                        readSecureText(DOMUtils.getFirstChild(propElement, "value"));
                    pvg.setPropertyValue(propName, propValue, 
                        Boolean.valueOf(propElement.getAttribute("secure")));
                }
                catch (Exception e) {
                    // A failure on any property aborts the whole import.
                    throw new RuntimeException("Error decrypted step secure property value for import", e);
                }
            }
        }


        // Map the reference so that it can be used for properties
        Handle newRepositoryHandle = new Handle(repository);

        // Both the handle and the object are mapped, so references to the exported id resolve to
        // this repository.
        context.mapHandle(oldRepositoryHandle, newRepositoryHandle);
        context.mapPersistent(oldRepositoryHandle, repository);

        // Map the reference to the property value group
        Handle newPvgHandle = new Handle(pvg);

        // Maps the group the same way, whether it was reused or newly created.
        context.mapHandle(oldPvgHandle, newPvgHandle);
        context.mapPersistent(oldPvgHandle, pvg);
        
        // Returns the existing repository when one matched by name, otherwise the new one.
        return repository;
    }
}
