/*
 * Exports a Harvest promote-package step config to XML and imports it back. It adds package-names
 * and process-name child elements to the common step-config element that the superclass produces
 * and reads.
 */
package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * This class is the Harvest promote package step config xml importer exporter.
 * 
 */
public class HarvestPromotePackageStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {
    
    private static int CURRENT_VERSION = 1;

    @Override
    public Element doExport(Object obj, String elementName, XMLExportContext context) {
        HarvestPromotePackageStepConfig stepConfig = (HarvestPromotePackageStepConfig)obj;
        
        Element element = super.doExport(stepConfig, elementName, context);
        
        // Both children are created and appended every time, even when a value is null; how a null
        // is written depends on createTextElement.
        Element packageNames = createTextElement(context, "package-names", stepConfig.getPackageNames());
        element.appendChild(packageNames);
        
        Element processElement = createTextElement(context, "process-name", stepConfig.getProcessName());
        element.appendChild(processElement);

        return element;
    }
    
    @Override
    public Object doImport(Element rootElement, XMLImportContext context) {
        getPersistentClass(rootElement);
        getPersistentVersion(rootElement);
        
        HarvestPromotePackageStepConfig stepConfig = (HarvestPromotePackageStepConfig) super.doImport(rootElement, context);
        
        // The values are applied through the setters after the superclass import, so each call
        // also goes through setDirty.
        stepConfig.setPackageNames(DOMUtils.getFirstChildText(rootElement, "package-names"));
        stepConfig.setProcessName(DOMUtils.getFirstChildText(rootElement, "process-name"));
        
        return stepConfig;
    }
}
