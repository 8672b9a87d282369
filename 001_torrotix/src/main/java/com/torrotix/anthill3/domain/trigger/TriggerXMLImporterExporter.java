/*
 * Writes a trigger to an XML element and reads it back. Export emits forced and enabled
 * attributes, a name, handle elements for the server group and the workflow when they are set, and
 * a list of properties. doBaseExport is separate from doExport so that the shared fields can be
 * written into an element that was created elsewhere. Import creates an instance of the exported
 * class by reflection, maps its exported handle to the new object, and translates the server-group
 * and workflow handles through the import context before it reads the properties.
 */
package com.torrotix.anthill3.domain.trigger;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TriggerXMLImporterExporter extends XMLImporterExporter {
    /**
     * Format version stamped into each exported element.
     */
    private static int CURRENT_VERSION = 1;
    
    /**
     *  (non-Javadoc)
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
		Trigger trigger = (Trigger) obj;
		
		Element element = createPersistentElement(trigger, context, name, CURRENT_VERSION);
		
		doBaseExport(element, trigger, context);
		
		return element;
    }
    
	protected void doBaseExport(Element element, Trigger trigger, XMLExportContext context) {
		Document doc = context.getDocument();
		element.setAttribute("forced", 
		        Boolean.toString(trigger.isForced()));
		element.setAttribute("enabled", 
            Boolean.toString(trigger.isEnabled()));
		element.appendChild(createTextElement(context, "name", trigger.getName()));
		
        // getServerGroup dereferences the handle if needed. A trigger without a group omits the
        // element, and doImport then leaves its server group unset.
        if (trigger.getServerGroup() != null) {
            element.appendChild(createHandleElement(context, "server-group", trigger.getServerGroup()));
        }
        
		if (trigger.getWorkflow() != null) {
		    element.appendChild(createHandleElement(context, "workflow", trigger.getWorkflow()));    
		}
		
		
		// The properties element is written even when it is empty; entries follow the sorted order
		// of getPropertyNames.
		Element propertiesElement = doc.createElement("properties");
		String[] propNames = trigger.getPropertyNames();
		for (int i = 0; i < propNames.length; i++) {
		    Element propertyElement = doc.createElement("property");
		    
		    String value = trigger.getProperty(propNames[i]);
		    
		    propertyElement.appendChild(createTextElement(context, "name", propNames[i]));
		    propertyElement.appendChild(createTextElement(context, "value", value));
		    propertiesElement.appendChild(propertyElement);
		}
		element.appendChild(propertiesElement);
	}
    
    
    /**
     * (non-Javadoc)
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    public Object doImport(Element element, XMLImportContext context) {
        String className = getPersistentClass(element);
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        
        Trigger trigger = null;
        try {
            Class triggerClass = Class.forName(className);
            // Requires a concrete Trigger subclass with an accessible no-argument constructor.
            trigger = (Trigger) triggerClass.newInstance();

            // Remap the id for the trigger.
            Handle newHandle = new Handle(trigger);
            // Pairs the exported class and id with the new object's handle, so that lookups of the
            // exported handle can return the new one.
            Handle oldHandle = new Handle(triggerClass, id);
            context.mapHandle(oldHandle, newHandle);    
            
            context.mapPersistent(oldHandle, trigger);
            
            // Boolean.valueOf is true only for "true" in any letter case. A missing attribute
            // reads as an empty string and so gives false.
            trigger.setForced(Boolean.valueOf(element.getAttribute("forced")));
            String enabled = element.getAttribute("enabled");
            // A missing or empty enabled attribute defaults to true, the same as the field's
            // default. Otherwise parseBoolean applies, so "TRUE" gives true and "yes" gives false.
            trigger.setEnabled(
                    (enabled == null || "".equals(enabled)) ?
                        true : Boolean.parseBoolean(enabled));
            
            trigger.setName(DOMUtils.getFirstChildText(element, "name"));
            
            // Remap Server Group Handle
            Element serverGroupElement = DOMUtils.getFirstChild(element, "server-group");
            
            if (serverGroupElement != null) {
                Handle oldServerGroupHandle = readHandle(serverGroupElement); 
                // Translates the exported handle into its new one through the context before it is
                // set.
                Handle newServerGroupHandle = context.lookupHandle(oldServerGroupHandle);
                trigger.setServerGroupHandle(newServerGroupHandle);
            }
            
            // Remap Workflow handle.
            Element workflowElement = DOMUtils.getFirstChild(element, "workflow");
            if (workflowElement != null) {
                Handle oldWorkflowHandle = readHandle(workflowElement);
                Handle newWorkflowHandle = context.lookupHandle(oldWorkflowHandle);
                // setWorkflowHandle clears any cached workflow, so the trigger resolves the
                // translated handle on first use.
                trigger.setWorkflowHandle(newWorkflowHandle);
            }
                    
            // Read in properties.
            Element propertiesElement = DOMUtils.getFirstChild(element, "properties");
            Element[] propertyElements = 
                DOMUtils.getChildElementArray(propertiesElement, "property");
            for (int i = 0; i < propertyElements.length; i++) {
                String propName = DOMUtils.getFirstChildText(propertyElements[i], "name");
                String propValue = DOMUtils.getFirstChildText(propertyElements[i], "value");
                // If a value reads as null, setProperty removes the entry instead of storing it.
                trigger.setProperty(propName, propValue);
            }
            
            
        } catch (Exception e) {
            // Any failure, such as an unknown class name or a class that is not a Trigger, is
            // rethrown unchecked with the cause attached.
            throw new RuntimeException(e);
        }
        
        return trigger;
    }
}
