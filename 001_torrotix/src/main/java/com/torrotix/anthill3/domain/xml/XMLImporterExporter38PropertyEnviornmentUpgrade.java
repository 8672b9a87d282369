package com.torrotix.anthill3.domain.xml;

import com.torrotix.commons.xml.XPathUtils;

import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An document upgrader to modify all Property and EnvProps that are setAsEnvProps to newer Property XML 
 */
public class XMLImporterExporter38PropertyEnviornmentUpgrade implements XMLImporterExporterDocumentUpgrader {
    private static final Logger log = Logger.getLogger(XMLImporterExporter38PropertyEnviornmentUpgrade.class);
    private static final String ENV_PROP_PREFIX = "env/";
    
    /**
     * Method upgradeDocument.
     * 
     * @param doc Document to be upgraded.
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporterDocumentUpgrader#upgradeDocument(Document)
     */
    public void upgradeDocument(Document doc) {
        try {
            Element root = doc.getDocumentElement();
            String version = root.getAttribute("version");
            
            XPathUtils xpath = new XPathUtils();
        
            // Make sure we should upgrade this document by checking the document version
            XMLImportExporterVersion docVer = XMLImportExporterVersion.valueOf(version);
            // Only documents older than 3.8 (ordinal 30800) change. The run-script upgrade uses <=
            // and so also handles 3.8 itself.
            if (docVer.ordinal() < XMLImportExporterVersion.VER3_8.ordinal()) {
                // Replace the setAsEnvProp with nested name/value property in the first level
                {
                    String projectPropClassName = "com.torrotix.anthill3.domain.project.prop.ProjectProperty";
                    
                    // Query to locate all properties marked as env props
                    String propXPath = ".//*[@class='" + projectPropClassName + "' and child::setAsEnvProp[text()='true']]";

                    // For properties that are marked as environment variable
                    for (Element propElement : xpath.getXPathElements(root, propXPath)) {
                        // Get the name
                        String propName = xpath.getXPathText(propElement, "./name/text()");
                        
                        // Remove node(s) for older version of env prop
                        for (Element setAsEnvPropElem : xpath.getXPathElements(propElement, "./setAsEnvProp")) {
                            // After removal, the original is an ordinary property. Only the added
                            // sibling carries the environment form.
                            removeNode(setAsEnvPropElem);
                        }
                        
                        // Create the new property with the same tag name
                        Element newPropElem = doc.createElement(propElement.getTagName());
                        
                        // Set the class and version attributes
                        newPropElem.setAttribute("class", projectPropClassName);
                        newPropElem.setAttribute("version", String.valueOf(1));
                                
                        // Create sub nodes for the name and value
                        newPropElem.appendChild(createTextElement(doc, "name", ENV_PROP_PREFIX + propName));
                        // A property named "JAVA_HOME" gets a sibling named "env/JAVA_HOME" whose
                        // value "${property:JAVA_HOME}" refers back to it.
                        newPropElem.appendChild(createTextElement(doc, "value", "${property:" + propName + "}"));
                        
                        // Placed directly after the original, under the same parent.
                        insertAfter(newPropElem, propElement);
                    }                
                }

                // Replace the setAsEnvProp of environment properties with nested name/value property
                {                
                    String projectEnvPropClassName = "com.torrotix.anthill3.domain.project.envprops.ProjectEnvironmentProperty";

                    // Query to find the largest ID assigned as a PEP
                    String pepIdXPath = ".//*[@class='" + projectEnvPropClassName + "']/@id";
                    // New ids start above the largest existing id of this class. With ids 7 and
                    // 42, the first new element gets 43 and the next 44. With none, numbering
                    // starts at 1. An id that is not a whole number throws NumberFormatException.
                    long maxId = 0;
                    for (String id : xpath.getXPathTextList(root, pepIdXPath)) {
                        maxId = Math.max(maxId, Long.valueOf(id));
                    }
                    
                    // Locate all (Project) Environment properties marked as env props
                    String pepXPath = ".//*[@class='" + projectEnvPropClassName + "' and child::setAsEnvProp[text()='true']]";
                    for (Element envPropElement : xpath.getXPathElements(root, pepXPath)) {
                        // Get the name
                        String propName = xpath.getXPathText(envPropElement, "./name/text()");
                        
                        // Remove node(s) for older version of env prop
                        for (Element setAsEnvPropElem : xpath.getXPathElements(envPropElement, "./setAsEnvProp")) {
                            removeNode(setAsEnvPropElem);
                        }
                        
                        // Create the new property with the same tag name
                        Element newPropElem = doc.createElement(envPropElement.getTagName());
                        
                        // Set the class, id and version attributes
                        newPropElem.setAttribute("class", projectEnvPropClassName);
                        // The pre-increment means no new id equals an existing maximum.
                        newPropElem.setAttribute("id", String.valueOf(++maxId));
                        newPropElem.setAttribute("version", String.valueOf(1));
                        
                        // Add the correct server-group element
                        Element sgElement = xpath.getXPathElement(envPropElement, "./server-group");
                        // Cloned deeply so the original keeps its own server-group. Without one,
                        // the new element has none.
                        if (sgElement != null) {
                            // Clone the server-group element and add it to the new node.
                            newPropElem.appendChild(sgElement.cloneNode(true));
                        }
                        
                        // Create sub nodes for the name and value
                        newPropElem.appendChild(createTextElement(doc, "name", ENV_PROP_PREFIX + propName));
                        newPropElem.appendChild(createTextElement(doc, "value", "${property:" + propName + "}"));
                        
                        // Placed directly after the original environment property, under the same
                        // parent.
                        insertAfter(newPropElem, envPropElement);
                    }                
                }
            }
        }
        catch (XPathExpressionException e) {
            throw new RuntimeException(e);
        }
    }    

    /**
     * Insert a node as the next sibling after other node.
     *
     * @param newNode the node to insert
     * @param refNode the node to insert after
     * @return the inserted node
     */
    protected <T extends Node> T insertAfter(T newNode, Node refNode) {
        Node parent = refNode.getParentNode();
        // If refNode is the last child, next is null, and insertBefore then appends at the end as
        // the DOM specifies.
        Node next = refNode.getNextSibling();
        
        return (T) parent.insertBefore(newNode, next);
    }
    
    /**
     * Remove a node from it's parent
     *
     * @param node the node to remove
     */
    protected void removeNode(Node node) {
        Node parent = node.getParentNode();
        // A node with no parent is left as it is.
        if (parent != null) {
            parent.removeChild(node);
        }
    }
    
    /**
     * Create a simple element with a CDATA text value.
     *
     * @param doc the owning document
     * @param tagName the element tag name
     * @param content the CDATA text
     * @return the new element
     */
    protected Element createTextElement(Document doc, String tagName, String content) {
        Element element = doc.createElement(tagName);
        // CDATA lets names and values contain "<" or "&" without escaping.
        element.appendChild(doc.createCDATASection(content));
        
        return element;
    }
}
