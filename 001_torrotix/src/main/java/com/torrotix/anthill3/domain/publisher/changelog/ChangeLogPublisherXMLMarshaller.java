/*
 * Maps a ChangeLogPublisher to a publisher element and back. marshal writes the class name as an
 * attribute, name and description as CDATA children, report-name only when it is set, and
 * aggregating-dependents always. unmarshal checks the tag and the class attribute and reads each
 * child if present. It then creates an instance through ClassMetaData and injects the values into
 * fields by name, assigning aggregatingDependents directly instead of through its setter.
 */
package com.torrotix.anthill3.domain.publisher.changelog;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChangeLogPublisherXMLMarshaller extends AbstractXMLMarshaller {

    private static final String PUBLISHER = "publisher";
    
    private static final String CLASS = "class";
    
    private static final String NAME = "name";
    
    private static final String DESCRIPTION = "description";
    
    private static final String REPORT_NAME = "report-name";
    
    /**
     * Differs from the aggregate-deps tag used by ChangeLogPublisherXMLImporterExporter, so the
     * two XML forms cannot be read by each other.
     */
    private static final String AGGREGATING_DEPENDENTS = "aggregating-dependents";
    
    private static final Logger log = Logger.getLogger(
            ChangeLogPublisherXMLMarshaller.class.getName());
    /**
     * Constructor 
     */
    public ChangeLogPublisherXMLMarshaller() {
        super();
    }
    

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = null;
        
        ChangeLogPublisher changeLogPub = (ChangeLogPublisher) obj;
        
        Element rootElement = doc.createElement(PUBLISHER);
        // unmarshal accepts only an exact match with ChangeLogPublisher's class name, so a
        // subclass instance marshalled here would be rejected when read back.
        rootElement.setAttribute(CLASS, changeLogPub.getClass().getName());
        
        Element nameElement = doc.createElement(NAME);
        // The name element is appended even when the name is null, just left empty. CDATA lets
        // characters such as < and & pass without escaping.
        if (changeLogPub.getName() != null) {
            nameElement.appendChild(doc.createCDATASection(changeLogPub.getName()));
        }
        rootElement.appendChild(nameElement);

        Element descriptionElement = doc.createElement(DESCRIPTION);
        if (changeLogPub.getDescription() != null) {
            descriptionElement.appendChild(doc.createCDATASection(changeLogPub.getDescription()));
        }
        rootElement.appendChild(descriptionElement);
        
        // Unlike name and description, report-name is left out entirely when it is null, and
        // unmarshal then leaves reportName null.
        if (changeLogPub.getReportName() != null) {
            Element reportNameElement = doc.createElement(REPORT_NAME);
            reportNameElement.appendChild(doc.createTextNode(changeLogPub.getReportName()));
            rootElement.appendChild(reportNameElement);
        }
        
        Element aggregatingDepsElement = doc.createElement(AGGREGATING_DEPENDENTS);
        // Written as "true" or "false"; unmarshal parses it back with Boolean.valueOf.
        aggregatingDepsElement.appendChild(doc.createTextNode(String.valueOf(changeLogPub.isAggregatingDependents())));
        rootElement.appendChild(aggregatingDepsElement);
        
        result = rootElement;
        
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public Object unmarshal(Element element) throws MarshallingException {
        ChangeLogPublisher result = null;
        
        // A null element gives a null result rather than an exception.
        if (element != null) {
            try {
                // Both checks throw IllegalArgumentException, which is unchecked. It passes
                // straight out of this method, since the catch below wraps only
                // PersistenceException.
                if (!PUBLISHER.equals(element.getTagName())) {
                    throw new IllegalArgumentException(
                        "XML element cannot be unmarshalled into an instance of "
                        + ChangeLogPublisher.class.getName());
                }
                
                // A missing class attribute also fails the comparison below.
                String className = element.getAttribute(CLASS);
                if (!(ChangeLogPublisher.class.getName().equals(className))) {
                    throw new IllegalArgumentException(
                            "XML element cannot be unmarshalled into an instance of "
                            + ChangeLogPublisher.class.getName());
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
                
                Element reportNameElement = DOMUtils.getFirstChild(element, REPORT_NAME);
                String reportName = null;
                if (reportNameElement != null) {
                    reportName = DOMUtils.getChildText(reportNameElement);
                }
                
                // Defaults to false when the child is absent. Any text other than "true" in any
                // letter case also gives false.
                boolean aggregatingDeps = false;
                Element aggregatingDepsElement =
                    DOMUtils.getFirstChild(element, AGGREGATING_DEPENDENTS);
                if (aggregatingDepsElement != null) {
                    aggregatingDeps =
                        Boolean.valueOf(DOMUtils.getChildText(aggregatingDepsElement));
                }
                
                // Log the child nodes
                NodeList nodes = element.getChildNodes();
                // Debug output only; the loop does not affect the result.
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    
                    log.debug("Node name: " + node.getNodeValue());
                }
                
                // The strings passed to getFieldMetaData below are field names, so they must stay
                // in step with the field declarations they refer to.
                ClassMetaData md = ClassMetaData.get(ChangeLogPublisher.class);
                FieldMetaData fmd = null;
                
                // Empty type and argument arrays ask createNewInstance for the no-argument
                // constructor.
                Class[] types = new Class[0];
                Object[] args = new Object[0];
                
                result = (ChangeLogPublisher) md.createNewInstance(types, args);
                
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
                
                fmd = md.getFieldMetaData("reportName");
                fmd.injectValue(result, reportName);

                // Allowed because the field is protected and this class shares its package. The
                // setter is bypassed, so setDirty is not called for this value.
                result.aggregatingDependents = aggregatingDeps;

            }
            catch (PersistenceException e) {
                // Reflection failures from ClassMetaData leave as MarshallingException, the
                // checked exception this method declares.
                throw new MarshallingException(e);
            }
        }
        
        return result;
    }
}
