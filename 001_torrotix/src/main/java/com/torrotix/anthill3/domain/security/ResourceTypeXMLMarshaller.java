/*
 * Converts ResourceType objects to and from a DOM element tree. marshal writes a resource-type
 * element with one resource-action child per action, each holding name and description text
 * elements, and unmarshal reads that same shape back. Unmarshal builds each ResourceAction by
 * injecting field values through ClassMetaData instead of calling setters, then injects the
 * finished array into the actions field of a new ResourceType. The type's own name is never
 * written, so a round trip restores only its actions.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Resource Type XML marshaller is used to marshal and unmarshal
 * objects of class <code>ResourceType</code>.
 */
public class ResourceTypeXMLMarshaller extends AbstractXMLMarshaller
{
    /**
     * Both marshal and unmarshal use these tag names, so renaming one stops documents written
     * under the old name from being read.
     */
    private static final String RESOURCE_TYPE = "resource-type";
    private static final String RESOURCE_ACTION = "resource-action";
    private static final String RESOURCE_ACTION_NAME = "name";
    private static final String RESOURCE_ACTION_DESC = "description";
    

    /**
     * Constructor
     */
    public ResourceTypeXMLMarshaller()
    {
    }
    

    /**
     * Produce an XML Element for this object.
     * Only the actions of the resource type are marshalled.
     */
    public Element marshal(Object object, Document doc)
    throws MarshallingException
    {
        // Stays null when the object is not a ResourceType, so other types give a null element
        // rather than an exception.
        Element result = null;

        if (object instanceof ResourceType)
        {
            ResourceType resourceType = (ResourceType) object;
            result = doc.createElement(RESOURCE_TYPE);
            
            // getActions returns a clone, so this loop reads a copy of the type's array.
            ResourceAction[] actions = resourceType.getActions();
            Element actionElement = null;
            Element nameElement = null;
            Element descElement = null;
            
            // Actions are written in array order; for example, two actions produce two
            // resource-action children, each with name then description.
            for(int i = 0; i < actions.length; i++)
            {
                actionElement = doc.createElement(RESOURCE_ACTION);
                
                nameElement = doc.createElement(RESOURCE_ACTION_NAME);
                nameElement.appendChild(doc.createTextNode(actions[i].getName()));
                actionElement.appendChild(nameElement);
                
                descElement = doc.createElement(RESOURCE_ACTION_DESC);
                descElement.appendChild(doc.createTextNode(actions[i].getDescription()));
                actionElement.appendChild(descElement);
                
                result.appendChild(actionElement);               
            }
        }
        
        return result;
    }


    
    /**
     * Produces the object based on the given XML Element.
     */
    public Object unmarshal(Element element) 
    throws MarshallingException
    {
        ResourceType result = null;
        FieldMetaData fmd = null;
        // Field metadata is looked up by field name, so the strings "name" and "description" below
        // must match ResourceAction's fields.
        ClassMetaData md = ClassMetaData.get(ResourceAction.class);
        
        try
        {
            // A null element or a root tag other than resource-type returns null instead of
            // throwing.
            if (element == null || !element.getTagName().equals(RESOURCE_TYPE))
            {
                return result;
            }

            // Uses the package-private constructor with isNew set to false; the name field is left
            // unset because marshal never writes it.
            result = new ResourceType(false);
            
            // The number of resource-action children fixes the length of the actions array; with
            // no such children the type gets an empty array.
            Element [] actionElements = DOMUtils.getChildElementArray(element, RESOURCE_ACTION);        
            ResourceAction[] actions = new ResourceAction[actionElements.length];
            ResourceAction action = null;
            Element nameElement = null;
            String name = null;
            Element descElement = null;
            String desc = null;
            
            for(int i = 0; i < actionElements.length; i++)
            {           
                action = new ResourceAction();
                
                nameElement = DOMUtils.getFirstChild(actionElements[i], RESOURCE_ACTION_NAME);
                name = DOMUtils.getChildText(nameElement);
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(action, name);
                
                descElement = DOMUtils.getFirstChild(actionElements[i], RESOURCE_ACTION_DESC);
                desc = DOMUtils.getChildText(descElement);
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(action, desc);
                
                actions[i] = action;
            }
           
            // The metadata variable is reused for ResourceType so the built array can be stored
            // directly into its actions field.
            md = ClassMetaData.get(ResourceType.class);
            fmd = md.getFieldMetaData("actions");
            fmd.injectValue(result, actions);
        }
        catch (Exception e)
        {
            // Any failure, including metadata lookups and DOM reads, reaches callers as a single
            // MarshallingException.
            throw new MarshallingException(e);
        }
        
        return result;
    }
}
