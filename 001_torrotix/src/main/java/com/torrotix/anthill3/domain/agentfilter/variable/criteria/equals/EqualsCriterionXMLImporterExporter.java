/*
 * Converts an EqualsCriterion to and from an XML element. doExport writes a class element tagged
 * with CURRENT_VERSION and adds two text children, "var-name" and "value", taken from the
 * criterion's getters. doImport reads those same two children by name and builds a new criterion
 * from them. The child names in both methods must stay identical, or a saved criterion will not
 * load back.
 */
package com.torrotix.anthill3.domain.agentfilter.variable.criteria.equals;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * EqualsCriterion XML import/exporter. 
 */
public class EqualsCriterionXMLImporterExporter extends XMLImporterExporter {
    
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
    public EqualsCriterionXMLImporterExporter() {
    }

////////////////////////////////////////////////////////////////////////////////
//Instance methods
////////////////////////////////////////////////////////////////////////////////    
    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, 
     * java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext ctx) {
        // The cast assumes callers pass only EqualsCriterion objects; any other type throws
        // ClassCastException here.
        EqualsCriterion criterion = (EqualsCriterion) obj;
        
        // CURRENT_VERSION (1) is passed along with the criterion, so the element records the
        // format version it was written with.
        Element element = createClassElement(criterion, ctx, name,
                CURRENT_VERSION);
        // The tag "var-name" must match the lookup in doImport.
        element.appendChild(createTextElement(ctx, "var-name",
                criterion.getVariableName()));
        // A criterion built as new EqualsCriterion("os", "linux") exports "os" under var-name and
        // "linux" under value.
        element.appendChild(createTextElement(ctx, "value",
                criterion.getVariableValue()));
                
        return element;
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, 
     * com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    public Object doImport(Element element, XMLImportContext ctx) {
        
        getPersistentVersion(element);
        
        // Both children are looked up by tag name.
        String name = DOMUtils.getFirstChildText(element, "var-name");
        String value = DOMUtils.getFirstChildText(element, "value");
        
        // The constructor builds a separate instance, so the imported criterion shares no state
        // with the XML.
        return new EqualsCriterion(name, value);
    }
}
