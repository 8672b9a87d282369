/*
 * Writes a DimensionsSourceConfig as a versioned persistent element containing the base
 * source-config content plus five text children, and reads those values back. Export builds its
 * own element with createPersistentElement and CURRENT_VERSION instead of calling super.doExport.
 * Import lets super.doImport create and fill the object, then sets each string from the first
 * child with the matching name. The shared name constants keep export and import in agreement.
 */
package com.torrotix.anthill3.domain.source.dimensions;

import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * Configuration importer/exporter for {@link DimensionsSourceConfig}.
 */
public class DimensionsSourceConfigXMLImporterExporter extends SourceConfigXMLImporterExporter {
    /**
     * Our version.
     */
    private static int CURRENT_VERSION = 1;
    private static final String PRODUCT_ID = "product-id";
    private static final String WORKSET_NAME = "workset-name";
    private static final String BASELINE_NAME = "baseline-name";
    private static final String PART_NAME = "part-name";    
    private static final String TEMPLATE_ID = "template-id";    
    

    /**
     * Override doExport method to add dimensions specific information
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        DimensionsSourceConfig sourceConfig = (DimensionsSourceConfig) obj;
        // The element records this class's CURRENT_VERSION, which is 1, next to the persisted
        // object.
        Element element = createPersistentElement(sourceConfig, context, name, CURRENT_VERSION);
        
        // The shared source-config content is added before any Dimensions-specific child.
        doBaseExport(element, sourceConfig, context);
        
        // Children are written in the order baseline, workset, part, template, product; import
        // finds each one by name, so this order is not relied on when reading.
        element.appendChild(createTextElement(context, BASELINE_NAME, sourceConfig.getBaselineName()));
        
        element.appendChild(createTextElement(context, WORKSET_NAME, sourceConfig.getWorksetName()));
        
        element.appendChild(createTextElement(context, PART_NAME, sourceConfig.getPartName()));
        
        element.appendChild(createTextElement(context, TEMPLATE_ID, sourceConfig.getTemplateId()));
        
        element.appendChild(createTextElement(context, PRODUCT_ID, sourceConfig.getProductId()));
        
        return element;
    }


    /**
     * Override doImport method to add dimensions specific information
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // The parent builds the object and sets its common fields; the cast throws
        // ClassCastException if the element describes another source config class.
        DimensionsSourceConfig sourceConfig = (DimensionsSourceConfig) super.doImport(element, context);
        
        // Each value is taken from the first child with the matching constant name, which must
        // equal the name used in doExport.
        sourceConfig.setBaselineName( DOMUtils.getFirstChildText(element, BASELINE_NAME));
        
        sourceConfig.setWorksetName( DOMUtils.getFirstChildText(element, WORKSET_NAME));

        sourceConfig.setPartName( DOMUtils.getFirstChildText(element, PART_NAME));

        sourceConfig.setTemplateId( DOMUtils.getFirstChildText(element, TEMPLATE_ID));
        
        sourceConfig.setProductId( DOMUtils.getFirstChildText(element, PRODUCT_ID));
                
        // Returns the same instance the parent created, now holding all five Dimensions values.
        return sourceConfig;
    }
}
