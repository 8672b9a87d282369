/*
 * Converts a StarTeamModule to and from a starteam-project-config element, a separate XML format
 * from the importer/exporter's, in which the label child is named label-script. marshal writes
 * project, view, path and label-script as CDATA children, each only when its value is non-null.
 * unmarshal reads those children back into a new module, so an absent child leaves the module's
 * default in place (null, or "/" for path).
 */
package com.torrotix.anthill3.domain.repository.starteam;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * Convert to/from the XML representation of the starteam project config
 */
public class StarTeamModuleXMLMarshaller extends AbstractXMLMarshaller {
    
    private static final String STARTEAM_PROJECT_CONFIG = "starteam-project-config";
    
    private static final String PROJECT = "project";
    
    private static final String VIEW = "view";
    
    private static final String PATH = "path";
    
    private static final String LABEL = "label-script";
    
    /**
     * Constructor
     */
    public StarTeamModuleXMLMarshaller() {
        
    }
    
    /**
     * @see com.torrotix.commons.xml.marshalling.XMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    public Element marshal(Object o, Document doc) {
        Element result = null;
        StarTeamModule starteamProjectConfig = null;
        
        // Anything that is null or not a StarTeamModule yields a null element rather than an
        // exception.
        if (o != null && o instanceof StarTeamModule) {
            
            starteamProjectConfig = (StarTeamModule) o;
            result = doc.createElement(STARTEAM_PROJECT_CONFIG);
            
            // Project
            Element moduleElement = doc.createElement(PROJECT);
            // The child is always created but only attached when the value is non-null; for
            // example a module with view null produces no view child, and unmarshal then leaves
            // view null.
            if (starteamProjectConfig.getProject() != null) {
                moduleElement.appendChild(doc.createCDATASection(starteamProjectConfig.getProject()));
                result.appendChild(moduleElement);
            }
            
            // View
            Element branchElement = doc.createElement(VIEW);
            if (starteamProjectConfig.getView() != null) {
                branchElement.appendChild(doc.createCDATASection(starteamProjectConfig.getView()));
                result.appendChild(branchElement);
            }
            
            // Path
            Element tagElement = doc.createElement(PATH);
            if (starteamProjectConfig.getPath() != null) {
                tagElement.appendChild(doc.createCDATASection(starteamProjectConfig.getPath()));
                result.appendChild(tagElement);
            }
            
            // Label script
            Element labelElement = doc.createElement(LABEL);
            if (starteamProjectConfig.getLabelScript() != null) {
                labelElement.appendChild(doc.createCDATASection(starteamProjectConfig.getLabelScript()));
                result.appendChild(labelElement);
            }
        }
        
        return result;
    }

    /**
     * @see com.torrotix.commons.xml.marshalling.XMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public Object unmarshal(Element element) {
        Element childElement = null;
        StarTeamModule result = null;
        
        String project = null;
        String view = null;
        String path = null;
        String label = null;
        
        try {
            // A null element returns null; otherwise a fresh module is built and each child found
            // goes through a setter, which calls setDirty.
            if (element != null) {
                result = new StarTeamModule();
                childElement = DOMUtils.getFirstChild(element, PROJECT);
                if (childElement != null) {
                    project = DOMUtils.getChildText(childElement);
                    result.setProject(project);
                }
                
                childElement = DOMUtils.getFirstChild(element, VIEW);
                if (childElement != null) {
                    view = DOMUtils.getChildText(childElement);
                    result.setView(view);
                }
                
                childElement = DOMUtils.getFirstChild(element, PATH);
                if (childElement != null) {
                    path = DOMUtils.getChildText(childElement);
                    // Path is set only when the child exists; without it the module keeps its "/"
                    // default.
                    result.setPath(path);
                }
                
                childElement = DOMUtils.getFirstChild(element, LABEL);
                if (childElement != null) {
                    label = DOMUtils.getChildText(childElement);
                    result.setLabelScript(label);
                }
            }
        } catch (Exception e) {
            // Any exception during the reads is printed and swallowed, and the module built so far
            // is returned, possibly with only some fields set.
            e.printStackTrace();
        }
        
        return result;
    }

}
