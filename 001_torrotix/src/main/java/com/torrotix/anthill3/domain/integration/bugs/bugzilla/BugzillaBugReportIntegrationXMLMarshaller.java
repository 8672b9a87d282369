/*
 * Stores a BugzillaBugReportIntegration as a publisher element and rebuilds it. marshal writes the
 * runtime class name, the name and description as CDATA, the bug ID pattern through an
 * AbstractXMLMarshaller helper, and the dependency change log flag as text. unmarshal checks the
 * tag and class attribute and reads each child, falling back to null or false. It then creates an
 * instance through ClassMetaData and sets the fields by name with FieldMetaData instead of calling
 * the setters.
 */
package com.torrotix.anthill3.domain.integration.bugs.bugzilla;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BugzillaBugReportIntegrationXMLMarshaller 
        extends AbstractXMLMarshaller {
//----------------------------------------------------------------------------------------------
//  Constants:
//----------------------------------------------------------------------------------------------
    private static final String PUBLISHER = "publisher";
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    /**
     * marshal and unmarshal share these tag names, so changing one stops XML written under the old
     * name from being read back.
     */
    private static final String BUG_ID_PATTERN = "bug-id-pattern";
    private static final String INCLUDE_DEPENDENTY_CHANGELOGS = "include-dependency-changelogs";
    
//----------------------------------------------------------------------------------------------
//  Instance methods:
//----------------------------------------------------------------------------------------------
    /**
     * Marshals the integration into an element.
     * 
     * @param obj The object to marshal.  The object
     * is expected to be an instance of BugzillaBugReportIntegration. 
     * 
     * @param doc The XML document for creating elements.
     * 
     * @return Element The marshalled Element representing the integration passed in.
     */
    public Element marshal(Object obj, Document doc) 
            throws MarshallingException {
        Element result = null;
        
        BugzillaBugReportIntegration publisher = (BugzillaBugReportIntegration) obj;

        Element rootElement = doc.createElement(PUBLISHER);
        // unmarshal accepts only the exact class name BugzillaBugReportIntegration, so an instance
        // of a subclass is written here but rejected when read back.
        rootElement.setAttribute(CLASS, publisher.getClass().getName());
        
        Element nameElement = doc.createElement(NAME);
        // A null name still writes an empty name element, and the description below is handled the
        // same way.
        if (publisher.getName() != null) {
            nameElement.appendChild(doc.createCDATASection(publisher.getName()));
        }
        rootElement.appendChild(nameElement);
        
        Element descriptionElement = doc.createElement(DESCRIPTION);
        if (publisher.getDescription() != null) {
            descriptionElement.appendChild(doc.createCDATASection(
                    publisher.getDescription()));
        }
        rootElement.appendChild(descriptionElement);  
        
        // A null pattern writes no element, so unmarshal reads it back as null.
        appendChildTextElement(rootElement, BUG_ID_PATTERN, publisher.getBugIdPattern());
        
        
        // Unlike the pattern, this element is always written, holding the text true or false.
        Element includeDependentChangelogsElement = doc.createElement(INCLUDE_DEPENDENTY_CHANGELOGS);
        includeDependentChangelogsElement.appendChild(doc.createTextNode(String.valueOf(
                publisher.isIncludeDependencyChangeLogs())));
        rootElement.appendChild(includeDependentChangelogsElement);  
        
        
        result = rootElement;
        return result;
    }

    /**
     * Unmarshals the given element into a BugzillaBugReportIntegration object.
     * 
     * @param element The given element.
     * 
     * @return Object The unmarshalled object.  It will be an instance of a BugzillaBugReportIntegration. 
     */
    public Object unmarshal(Element element) 
            throws MarshallingException {
        // Stays null for a null element, so unmarshal(null) returns null without an exception.
        BugzillaBugReportIntegration result = null;
        
        if (element != null) {
            try {
                // These checks throw IllegalArgumentException, which the catch below does not
                // wrap, so it reaches the caller as is.
                if (!PUBLISHER.equals(element.getTagName()) ) {
                    // TODO:  Log this occurrence
                    throw new IllegalArgumentException(
                            "XML element cannot be unmarshalled into an instance of "
                                + BugzillaBugReportIntegration.class.getName());
                }
    
                String className = element.getAttribute(CLASS);
                // Requires an exact match, so a missing class attribute fails as well.
                if (!BugzillaBugReportIntegration.class.getName().equals(className)) {
                    // TODO:  Log this occurrence
                    throw new IllegalArgumentException(
                            "XML element cannot be unmarshalled into an instance of "
                                + BugzillaBugReportIntegration.class.getName());
                }
                
                Element nameElement = DOMUtils.getFirstChild(element, NAME);
                String name = null;
                if (nameElement != null) {
                    name = DOMUtils.getChildText(nameElement);
                }
                
                Element descriptionElement = DOMUtils.getFirstChild(element, DESCRIPTION);
                String description = null;
                if (descriptionElement != null) {
                    description = DOMUtils.getChildText(descriptionElement);
                }
                
                // An absent pattern element leaves the value null, which matches what marshal
                // writes for a null pattern.
                String issueIdPattern = null;
                Element issueIdPatternElement = DOMUtils.getFirstChild(element, BUG_ID_PATTERN);
                if (issueIdPatternElement != null) {
                    issueIdPattern = DOMUtils.getChildText(issueIdPatternElement);
                }
                
                // Defaults to false when the element is absent. Boolean.valueOf yields true only
                // for "true" in any letter case, so "TRUE" gives true, while "yes", empty text or
                // null give false.
                Boolean includeDependencyChangeLogs = false;
                Element includeDependencyChangelogsElement = DOMUtils.getFirstChild(element,
                        INCLUDE_DEPENDENTY_CHANGELOGS);
                if (includeDependencyChangelogsElement != null) {
                	includeDependencyChangeLogs = 
                			Boolean.valueOf(DOMUtils.getChildText(includeDependencyChangelogsElement));
                }
                
                ClassMetaData md = ClassMetaData.get(BugzillaBugReportIntegration.class);
                FieldMetaData fmd = null;
                // The empty type and argument arrays select the no-argument constructor, which
                // starts the flag at false before the read value is injected.
                Class[] types = new Class[0];
                Object[] args = new Object[0];
                result = (BugzillaBugReportIntegration) md.createNewInstance(types, args);
                
                // These strings must match the declared field names; renaming a field without
                // updating them breaks unmarshalling.
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);

                fmd = md.getFieldMetaData("bugIdPattern");
                fmd.injectValue(result, issueIdPattern);
                

                fmd = md.getFieldMetaData("includeDependencyChangeLogs");
                fmd.injectValue(result, includeDependencyChangeLogs);
            }
            catch (PersistenceException e) {
                // Metadata and instantiation failures reach the caller as a MarshallingException.
                throw new MarshallingException(e);
            }
        }
        
        return result;
    }
}
