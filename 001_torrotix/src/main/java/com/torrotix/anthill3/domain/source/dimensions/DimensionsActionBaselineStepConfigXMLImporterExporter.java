/*
 * Converts a DimensionsActionBaselineStepConfig to and from an XML element. The base
 * importer/exporter handles the shared step fields, and this class adds only a "status" child.
 * Export writes that child and import reads it back by the same name, so the two names must stay
 * identical.
 */
package com.torrotix.anthill3.domain.source.dimensions;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * DimensionsActionBaselineStepConfigXMLImporterExporter
 */
public class DimensionsActionBaselineStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {
    
    private static int CURRENT_VERSION = 1;

    /**
    * Override doExport method to add dimensions specific stuff
    */    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        
        DimensionsActionBaselineStepConfig stepConfig = (DimensionsActionBaselineStepConfig) obj;
        
        // build top-level DOM element
        Element element;
        
        // The parent builds the element and its common step content first, so status is appended
        // after the inherited children.
        element = super.doExport(stepConfig, name, context);
        element.appendChild(createTextElement(context, "status", stepConfig.getStatus()));
    
        return  element;
    }

    
    /**
     * Override doImport method to add dimensions specific stuff
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        
        getPersistentClass(element);
        getPersistentVersion(element);
        
        // The parent creates and fills the instance from the element; the cast throws
        // ClassCastException if the element describes some other config class.
        DimensionsActionBaselineStepConfig stepConfig = (DimensionsActionBaselineStepConfig) super.doImport(element, context);
        
        // Status is set last, after the parent has filled the common attributes, and is read from
        // the first child named "status".
        stepConfig.setStatus( DOMUtils.getFirstChildText(element, "status"));
        
        return stepConfig;
    }  

}
