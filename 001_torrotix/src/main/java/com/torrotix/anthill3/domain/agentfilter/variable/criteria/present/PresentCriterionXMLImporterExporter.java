/*
 * Converts a PresentCriterion to and from an XML element that holds a single text child,
 * "var-name". doExport writes a class element tagged with CURRENT_VERSION and stores the required
 * variable name in that child. doImport reads the child back and passes it to the PresentCriterion
 * constructor. The format matches the EqualsCriterion one minus the "value" child, and both use
 * the same "var-name" tag.
 */
package com.torrotix.anthill3.domain.agentfilter.variable.criteria.present;

import com.torrotix.anthill3.domain.agentfilter.AgentFilterXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * PresentCriterion XML import/exporter. 
 */
public class PresentCriterionXMLImporterExporter 
        extends AgentFilterXMLImporterExporter {
    
////////////////////////////////////////////////////////////////////////////////
//CLASS members
////////////////////////////////////////////////////////////////////////////////
    private static int CURRENT_VERSION = 1;

////////////////////////////////////////////////////////////////////////////////
//Constructors
////////////////////////////////////////////////////////////////////////////////
    /**
     * Constructor.
     */
    public PresentCriterionXMLImporterExporter() {
    }

////////////////////////////////////////////////////////////////////////////////
//Instance methods
////////////////////////////////////////////////////////////////////////////////    
    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, 
     * java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext ctx) {
        // The cast assumes callers pass only PresentCriterion objects; any other type throws
        // ClassCastException.
        PresentCriterion criterion = (PresentCriterion) obj;
        
        // The version number 1 is passed with the criterion so the stored element carries its
        // format version.
        Element element = createClassElement(criterion, ctx, name,
                CURRENT_VERSION);
        // getVariableNameRequired is written under "var-name", which is the tag doImport reads.
        element.appendChild(createTextElement(ctx, "var-name",
                criterion.getVariableNameRequired()));
                
        return element;
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, 
     * com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    public Object doImport(Element element, XMLImportContext ctx) {
        
        getPersistentVersion(element);
        
        // Reads the same "var-name" tag that doExport writes; renaming it on one side only breaks
        // reloading.
        String name = DOMUtils.getFirstChildText(element, "var-name");
        
        return new PresentCriterion(name);
    }
}
